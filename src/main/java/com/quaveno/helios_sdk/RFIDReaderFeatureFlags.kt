/*
 * Holds feature flag states, at most one per raw code, and looks them up by flag.
 */
package com.quaveno.helios_sdk

data class RFIDReaderFeatureFlags(
    val values: List<RFIDReaderFeatureFlagState>
) {
    init {
        // Throws IllegalArgumentException when two states share a raw code.
        require(values.map { it.rawCode }.distinct().size == values.size) { "Duplicate feature flag codes" }
    }

    fun get(featureFlag: RFIDReaderFeatureFlag): Boolean? {
        // Returns null when no state has this flag's code.
        return values.firstOrNull { it.rawCode == featureFlag.rawValue }?.enabled
    }
}
