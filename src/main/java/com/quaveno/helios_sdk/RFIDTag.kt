/*
 * Holds one tag read: the EPC and its length are always present, and every other field is
 * nullable.
 */
package com.quaveno.helios_sdk

@Suppress("unused")
class RFIDTag(
    val rssi: Int?,
    val antennaID: UByte?,
    val frequency: ByteArray?,
    val timestamp: ByteArray?,
    val phase: RFIDTagPhase?,
    @Suppress("MemberVisibilityCanBePrivate") val tagDataLen: UShort?,
    @Suppress("MemberVisibilityCanBePrivate") val epcLen: UByte,
    val pc: UShort?,
    val epc: ByteArray
) {
    override fun toString(): String {
        // Null fields print as "null"; frequency and timestamp skip dataAsHex when null, and phase
        // prints its value as an unsigned short.
        return "<RFIDTag> rssi: $rssi, antennaID: $antennaID, frequency: ${frequency?.let { dataAsHex(it) }}, timestamp: ${timestamp?.let { dataAsHex(it) }}, phase: ${phase?.value?.toUShort()}, tagDataLen: $tagDataLen, epcLen: $epcLen, pc: $pc, epc: ${dataAsHex(epc)}"
    }
}
