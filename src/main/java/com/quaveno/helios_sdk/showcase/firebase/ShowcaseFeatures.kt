/*
 * Holds three serializable on/off feature flags, of which only the inventory heatmap defaults to
 * on.
 */
package com.quaveno.helios_sdk.showcase.firebase

import kotlinx.serialization.Serializable

@Serializable
data class ShowcaseFeatures(
    val developerTools: Boolean = false,
    val inventoryHeatmap: Boolean = true,
    val remoteReaderFlags: Boolean = false
)
