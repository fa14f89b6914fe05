/*
 * Holds one feature flag's raw byte code and whether it is enabled.
 */
package com.quaveno.helios_sdk

data class RFIDReaderFeatureFlagState(
    val rawCode: UByte,
    val enabled: Boolean
) {
    constructor(featureFlag: RFIDReaderFeatureFlag, enabled: Boolean) : this(
        rawCode = featureFlag.rawValue,
        enabled = enabled
    )
    /**
     * Resolved from rawCode on every access, so it can be null.
     */
    val featureFlag: RFIDReaderFeatureFlag?
        get() = RFIDReaderFeatureFlag.fromRaw(rawCode)
}
