/*
 * Maps each reader transport mode to its one-byte wire code.
 */
package com.quaveno.helios_sdk

@Suppress("MemberVisibilityCanBePrivate")
enum class RFIDReaderCommMode(val rawValue: UByte) {
    BLE(0x00u),
    WIFI_AP(0x01u),
    WIFI_STA(0x02u),
    USB(0x03u);

    companion object {
        /**
         * Returns null for any byte that no entry uses.
         */
        @JvmStatic
        fun fromRaw(value: UByte): RFIDReaderCommMode? =
            entries.find { it.rawValue == value }
    }
}
