/*
 * Serializable profile of string-keyed boolean overrides for a firmware range; app families and
 * app version range default to null when absent.
 */
package com.quaveno.helios_sdk.showcase.firebase

import kotlinx.serialization.Serializable

@Serializable
data class ReaderFeatureProfile(
    val id: String,
    val firmwareRange: String,
    val appFamilies: List<String>? = null,
    val appVersionRange: String? = null,
    val overrides: Map<String, Boolean>
)
