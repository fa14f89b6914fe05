/*
 * Holds four version byte arrays and formats each through dataAsHex in toString.
 */
package com.quaveno.helios_sdk

/**
 * Reader version
 */
class RFIDReaderVersion(
    /**
     * Bootloader version
     */
    val bootloaderVersion: ByteArray,
    val hardwareVersion: ByteArray,
    val firmwareDate: ByteArray,
    val firmwareVersion: ByteArray
) {
    override fun toString(): String {
        // Arrays print in constructor order; none of them is checked for length.
        return "<RFIDReaderVersion> bootloaderVersion: ${dataAsHex(bootloaderVersion)}, hardwareVersion: ${dataAsHex(
            hardwareVersion
        )}, firmwareDate: ${dataAsHex(firmwareDate)}, firmwareVersion: ${dataAsHex(firmwareVersion)}"
    }
}
