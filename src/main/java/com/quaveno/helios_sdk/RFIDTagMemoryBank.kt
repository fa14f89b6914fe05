/*
 * Enumerates tag memory banks by raw byte; fromRaw returns null for any unlisted value.
 */
package com.quaveno.helios_sdk

enum class RFIDTagMemoryBank(val rawValue: UByte) {
    RESERVED(0u),
    EPC(1u),
    TID(2u),
    USER(3u);

    companion object {
        @JvmStatic
        fun fromRaw(value: UByte): RFIDTagMemoryBank? {
            return entries.find { it.rawValue == value }
        }
    }
}
