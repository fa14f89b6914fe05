/*
 * Serializable record of one firmware version, its URL and optional descriptions.
 */
package com.quaveno.helios_sdk.showcase.views.settings

import kotlinx.serialization.Serializable

/**
 * Defaults let decoded input omit shortDesc and changelog.
 */
@Serializable
data class FirmwareVersion(
    val version: String,
    val url: String,
    val shortDesc: String = "",
    val changelog: String = "",
)
