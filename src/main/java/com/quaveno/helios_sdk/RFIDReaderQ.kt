package com.quaveno.helios_sdk

/**
 * Sealed, so Q is either DynamicQ, chosen by the reader, or a StaticQ value.
 */
sealed class RFIDReaderQ {
    /**
     * Dynamic Q. Reader will choose Q
     */
    object DynamicQ : RFIDReaderQ()

    /**
     * Static Q
     */
    data class StaticQ(val value: UByte) : RFIDReaderQ()
}
