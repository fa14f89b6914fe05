/*
 * Holds tag selection parameters and checks array sizes at construction, so an instance with wrong
 * sizes cannot be built.
 */
package com.quaveno.helios_sdk

class RFIDReaderTagSingulationData(
    /**
     * Length = 4
     */
    val selectAddress: ByteArray? = null,
    /**
     * Must be 2 or less length
     */
    val selectDataLength: ByteArray,
    val selectData: ByteArray
) {
    init {
        // A null address is allowed; a 3-byte address throws IllegalArgumentException, as does a
        // 3-byte length below.
        require(selectAddress == null || selectAddress.size == 4) { "selectAddress.size must be 4" }
        require(selectDataLength.size <= 2) { "selectDataLength.size must be <= 2" }
    }

    override fun toString(): String {
        // A null address prints as an empty array.
        return "<RFIDReaderTagSingulationData> selectAddress: ${dataAsHex(selectAddress ?: byteArrayOf())}, selectDataLength: ${dataAsHex(selectDataLength)}, selectData: ${dataAsHex(selectData)}"
    }
}
