/*
 * Lists the settings screens, each mapped to its display title.
 */
package com.quaveno.helios_sdk.showcase.views.settings

enum class SettingsDestination {
    NetworkConfig,
    Battery,
    FirmwareUpgrade,
    About,
    LegalAndRegulatory,
    FeatureFlags;

    val title: String
        get() = when (this) {
            NetworkConfig -> "Network"
            Battery -> "Battery"
            FirmwareUpgrade -> "Firmware Upgrade"
            About -> "About Reader"
            LegalAndRegulatory -> "Legal & Regulatory"
            FeatureFlags -> "Feature Flags"
        }
}
