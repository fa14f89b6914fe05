/*
 * Pairs string keys for three feature flags with Boolean defaults matched by name; every default
 * is false.
 */
package com.quaveno.helios_sdk.showcase.viewmodel

object FeatureFlag {
    object Default {
        const val SHOWCASE: Boolean = false
        const val INVENTORY_HEATMAP: Boolean = false
        const val DEVELOPER: Boolean = false
    }

    const val SHOWCASE: String = "featureFlag.showcase"
    /**
     * This key extends the showcase key's dotted prefix.
     */
    const val INVENTORY_HEATMAP: String = "featureFlag.showcase.inventory.heatmap"
    const val DEVELOPER: String = "featureFlag.developer"
}
