/*
 * Serializable top-level config carrying a schema version number alongside the ShowcaseFeatures
 * settings.
 */
package com.quaveno.helios_sdk.showcase.firebase

import kotlinx.serialization.Serializable

@Serializable
data class ShowcaseConfig(
    val schemaVersion: Int,
    val features: ShowcaseFeatures,
)
