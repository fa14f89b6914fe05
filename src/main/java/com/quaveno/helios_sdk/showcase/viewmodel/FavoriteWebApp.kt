/*
 * Serializable favorite web-app record whose id defaults to a fresh random UUID string when
 * omitted.
 */
package com.quaveno.helios_sdk.showcase.viewmodel

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class FavoriteWebApp(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val shortName: String,
    val startUrl: String,
    val iconUrl: String,
)
