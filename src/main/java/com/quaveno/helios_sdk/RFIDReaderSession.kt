/*
 * Maps sessions zero to three onto raw bytes 0x00 to 0x03; fromRaw returns null for any other
 * byte.
 */
package com.quaveno.helios_sdk

enum class RFIDReaderSession(val rawValue: UByte) {
    ZERO(0x00u),
    ONE(0x01u),
    TWO(0x02u),
    THREE(0x03u);

    companion object {
        @JvmStatic
        fun fromRaw(value: UByte): RFIDReaderSession? = values().firstOrNull { it.rawValue == value }
    }
}
