package com.quaveno.helios_sdk

/**
 * RFID Reader model
 */
enum class RFIDReaderModel(val rawValue: String) {
    /**
     * 2 Antennas and 4 U.FL male connectors
     */
    MARK3_HH7 ("MARK3-HH7"),
    /**
     * 2 Antennas and 3 U.FL male connectors
     */
    MARK3_HH5 ("MARK3-HH5"),
    /**
     * 2 Antennas and 4 U.FL male connectors
     */
    MARK3_TT7 ("MARK3-TT7"),
    /**
     * 2 Antennas and 3 U.FL male connectors
     */
    MARK3_TT5 ("MARK3-TT5"),
    /**
     * 1 Antenna and 2 U.FL male connectors
     */
    MARK3_TT3 ("MARK3-TT3");

    companion object {
        /**
         * Lets Java callers write RFIDReaderModel.fromRaw without going through Companion.
         */
        @JvmStatic
        fun fromRaw(value: String): RFIDReaderModel? {
            // Exact, case-sensitive match on rawValue, so "mark3-hh7" gives null, as does any
            // unlisted string.
            return entries.firstOrNull { it.rawValue == value }
        }
    }
}
