package com.quaveno.helios_sdk

/**
 * Baud rates supported by the reader connection.
 */
@Suppress("MemberVisibilityCanBePrivate")
enum class RFIDReaderBaudRate(val rawValue : Int) {
    /**
     * rawValue is the numeric rate; MAX is eight times BASE.
     */
    BASE(115200), MAX(921600)
}
