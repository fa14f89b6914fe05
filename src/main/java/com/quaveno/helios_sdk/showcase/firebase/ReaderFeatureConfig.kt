/*
 * Serializable feature configuration combining a schema version, an enabled flag, profiles and
 * safety settings.
 */
package com.quaveno.helios_sdk.showcase.firebase

import kotlinx.serialization.Serializable

@Serializable
data class ReaderFeatureConfig(
    val schemaVersion: Int,
    val enabled: Boolean,
    val profiles: List<ReaderFeatureProfile>,
    val safety: ReaderFeatureSafety
)
