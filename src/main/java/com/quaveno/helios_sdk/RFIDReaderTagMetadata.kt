/*
 * Single-bit flags for optional tag fields, stored as 16-bit raw values.
 */
package com.quaveno.helios_sdk

enum class RFIDReaderTagMetadata(val rawValue: UShort) {
    NONE(0x0000u),
    RETURN_READ_COUNT(0x0001u),
    RETURN_RSSI(0x0002u),
    RETURN_ANTENNA_ID(0x0004u),
    RETURN_FREQUENCY(0x0008u),
    RETURN_TIMESTAMP(0x0010u),
    RETURN_PHASE_VALUE(0x0020u),
    RETURN_DATA_LEN(0x0080u);

    companion object {
        @JvmStatic
        fun fromRaw(value: UShort): RFIDReaderTagMetadata? = values().firstOrNull { it.rawValue == value }
    }
}
