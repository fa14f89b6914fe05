/*
 * Holds the year and serial number byte arrays, printing both via dataAsHex in toString.
 */
package com.quaveno.helios_sdk

/**
 * Reader serial number
 */
class RFIDReaderSerialNumber(
    val year: ByteArray,
    val serialNumber: ByteArray
) {
    override fun toString(): String {
        return "<RFIDReaderSerialNumber> year: ${dataAsHex(year)}, serialNumber: ${dataAsHex(serialNumber)}"
    }
}
