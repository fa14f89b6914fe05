/*
 * Maps singulation filter options to raw bytes; fromRaw requires an exact match.
 */
package com.quaveno.helios_sdk

enum class RFIDReaderTagSingulationFlag(val rawValue: UByte) {
    NONE(0x00u),
    FILTER_EPC(0x01u),
    FILTER_TID(0x02u),
    FILTER_USER_BANK(0x03u),
    FILTER_EPC_CONTENT(0x04u),
    FILTER_MULTIPLE_TAGS(0x07u),
    SET_INVERSION_FLAG(0x08u),
    FILTER_MORE_TAGS(0x20u);

    companion object {
        @JvmStatic
        fun fromRaw(value: UByte): RFIDReaderTagSingulationFlag? = values().firstOrNull { it.rawValue == value }
    }
}
