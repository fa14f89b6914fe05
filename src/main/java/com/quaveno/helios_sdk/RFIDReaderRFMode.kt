/*
 * Maps each RF mode to the single byte exchanged with the reader; fromRaw reverses this.
 */
package com.quaveno.helios_sdk

enum class RFIDReaderRFMode(val rawValue: UByte) {
    ONE(0x65u),
    THREE(0x67u),
    FIVE(0x69u),
    SEVEN(0x6Bu),
    ELEVEN(0x6Fu),
    TWELVE(0x70u),
    THIRTEEN(0x71u),
    FIFTEEN(0x73u),
    ONE_ZERO_THREE(0xCBu),
    ONE_TWO_ZERO(0xDCu),
    THREE_FOUR_FIVE(0x2Du);

    companion object {
        @JvmStatic
        fun fromRaw(value: UByte): RFIDReaderRFMode? = values().firstOrNull { it.rawValue == value }
    }
}
