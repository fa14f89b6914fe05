/*
 * Serializable data pairing a recovery-transport requirement flag with a list of protected flag
 * names.
 */
package com.quaveno.helios_sdk.showcase.firebase

import kotlinx.serialization.Serializable

@Serializable
data class ReaderFeatureSafety(
    val requireRecoveryTransport: Boolean,
    val protectedFlags: List<String>,
)
