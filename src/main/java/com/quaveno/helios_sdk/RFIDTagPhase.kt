package com.quaveno.helios_sdk

/**
 * Represents the phase value of an RFID tag.
 *
 * This class stores the raw 16-bit phase value from a tag's response and
 * provides a method to convert it to degrees. The interpretation of the
 * phase depends on whether a single tag or multiple tags were identified.
 *
 * @property value The raw phase value as a 16-bit unsigned integer.
 */
class RFIDTagPhase(val value: UShort) {
    /**
     * Converts the phase value to degrees.
     *
     * The conversion logic changes based on the `isSingleTagInventory` flag,
     * reflecting how the module provides phase data in different scenarios.
     *
     * @param isSingleTagInventory A boolean indicating if the inventory mode was
     *                             single-tag (true) or multiple-tag (false).
     * @return A `Pair<Int, Int>` where:
     *         - In single-tag mode, the pair contains (startPhaseDegrees, endPhaseDegrees).
     *         - In multiple-tag mode, the first part is always -1, and the second
     *           part is the phase in degrees.
     */
    @JvmOverloads
    fun inDegrees(isSingleTagInventory: Boolean = false): Pair<Int, Int> {
        val uintValue = value.toInt()
        // Multi-tag mode reads only the low 12 bits; bits 12-15 are dropped.
        val validPhaseValue = uintValue and 0xfff
        val endPhaseDegrees: Int
        // Stays -1 in multi-tag mode, where there is no start phase.
        var startPhaseDegrees = -1

        if (isSingleTagInventory) {
            // Single-tag mode packs start phase in the high byte and end phase in the low byte,
            // each over 256 steps; e.g. 0x80 gives 128*360/256 = 180.
            val startPhase = uintValue.shr(8) and 0xFF
            val endPhase = uintValue and 0xFF
            startPhaseDegrees = (startPhase * 360).toDouble().div(256).toInt()
            endPhaseDegrees = (endPhase * 360).toDouble().div(256).toInt()
        } else {
            // Uses 4096 steps with truncation: 0x800 (2048) gives 180, 0xFFF gives 359, so 360 is
            // never reached.
            endPhaseDegrees = (validPhaseValue * 360).toDouble().div(4096).toInt()
        }

        return Pair(startPhaseDegrees, endPhaseDegrees)
    }
}
