package com.quaveno.helios_sdk

/**
 * Abstract reader configuration identifiers coming from the original RFID reader.
 */
@Suppress("MemberVisibilityCanBePrivate")
enum class RFIDReaderConfiguration(val rawValue : UByte) {
    USE_ANTENNA_PORT_AS_UNIQUE_IDENTIFIER(0x00.toUByte()),
    RECORD_MAXIMUM_RSSI_VALUE(0x06.toUByte()),
    USE_BANK_DATA_AS_UNIQUE_IDENTIFIER(0x08.toUByte());

    /**
     * Codes are not contiguous, so fromRaw returns null for 0x01–0x05, 0x07 and anything above
     * 0x08.
     */
    companion object {
        @JvmStatic
        fun fromRaw(value: UByte): RFIDReaderConfiguration? =
            entries.find { it.rawValue == value }
    }
}
