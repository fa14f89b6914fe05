/*
 * Decodes and validates remote-config JSON for the showcase and for reader feature-flag profiles,
 * then turns one matching profile into an ordered set of flag changes. Reader data flows through
 * parseReaderFeatures for validation, then selectProfile picks the one profile that fits the app
 * family and versions, changesFor compares it with the reader's live flags, and safeApplyOrder
 * sorts the result. All methods share read-only tables that map remote key names to
 * RFIDReaderFeatureFlag values.
 */
package com.quaveno.helios_sdk.showcase.firebase

import com.quaveno.helios_sdk.RFIDReaderFeatureFlag
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

object HeliosRemoteConfigParser {
    const val SCHEMA_VERSION = 1
    const val APP_FAMILY = "showcase-android"

    /**
     * Strict decoding makes unknown keys or relaxed syntax throw SerializationException, which
     * both parsers turn into null.
     */
    private val json = Json { ignoreUnknownKeys = false; isLenient = false }
    private val APP_FAMILIES = setOf(
        "ios", "android", "flutter",
        "showcase-ios", "showcase-android", "showcase-flutter",
    )
    /**
     * This holds the remote-name form of the recovery flags and is used to check the protected
     * list; RECOVERY_FLAGS holds the enum form that must appear in live state.
     */
    private val RECOVERY_KEYS = setOf("commBle", "commUsb")
    private val RECOVERY_FLAGS = setOf(
        RFIDReaderFeatureFlag.COMM_BLE,
        RFIDReaderFeatureFlag.COMM_USB,
    )
    /**
     * Profiles may only override keys present here, and parseReaderFeatures rejects any others, so
     * the getValue calls in changesFor and hasCompleteLiveState depend on that validation having
     * passed.
     */
    private val REMOTE_KEY_TO_FLAG = mapOf(
        "commBle" to RFIDReaderFeatureFlag.COMM_BLE,
        "commUsb" to RFIDReaderFeatureFlag.COMM_USB,
        "commWifiAp" to RFIDReaderFeatureFlag.COMM_WIFI_AP,
        "commWifiSta" to RFIDReaderFeatureFlag.COMM_WIFI_STA,
        "bleOta" to RFIDReaderFeatureFlag.BLE_OTA,
        "wifiOta" to RFIDReaderFeatureFlag.WIFI_OTA,
        "usbOta" to RFIDReaderFeatureFlag.USB_OTA,
        "sim7x00" to RFIDReaderFeatureFlag.SIM7X00,
        "sim5x00" to RFIDReaderFeatureFlag.SIM5X00,
        "sim3x00" to RFIDReaderFeatureFlag.SIM3X00,
        "mdns" to RFIDReaderFeatureFlag.MDNS,
        "httpCaptivePortal" to RFIDReaderFeatureFlag.HTTP_CAPTIVE_PORTAL,
        "tcpSocket" to RFIDReaderFeatureFlag.TCP_SOCKET,
        "udpSocket" to RFIDReaderFeatureFlag.UDP_SOCKET,
        "bms" to RFIDReaderFeatureFlag.BMS,
        "hardwareVibration" to RFIDReaderFeatureFlag.HW_VIBRATION,
        "hardwareBeep" to RFIDReaderFeatureFlag.HW_BEEP,
        "mark3Keypad" to RFIDReaderFeatureFlag.MARK3_KEYPAD,
        "bootIndicator" to RFIDReaderFeatureFlag.BOOT_INDICATOR,
        "wifiStaFallbackUsb" to RFIDReaderFeatureFlag.WIFI_STA_FALLBACK_USB,
    )

    fun parseShowcase(raw: String): ShowcaseConfig? = try {
        // A schema version mismatch returns null, the same as malformed input.
        json.decodeFromString<ShowcaseConfig>(raw).takeIf { it.schemaVersion == SCHEMA_VERSION }
    } catch (_: SerializationException) {
        null
    } catch (_: IllegalArgumentException) {
        null
    }

    fun parseReaderFeatures(raw: String): ReaderFeatureConfig? = try {
        val config = json.decodeFromString<ReaderFeatureConfig>(raw)
        // The protected flags are compared as sets, so order and duplicates don't matter:
        // ["commUsb","commBle","commBle"] still passes.
        val valid = config.schemaVersion == SCHEMA_VERSION &&
            config.safety.requireRecoveryTransport &&
            config.safety.protectedFlags.toSet() == RECOVERY_KEYS &&
            config.profiles.isNotEmpty() &&
            config.profiles.all { profile ->
                profile.id.isNotBlank() && profile.id.length <= 64 &&
                    profile.firmwareRange.isNotBlank() &&
                    profile.overrides.keys.all { REMOTE_KEY_TO_FLAG.containsKey(it) } &&
                    (profile.appFamilies ?: emptyList()).all { APP_FAMILIES.contains(it) }
            }
        if (valid) config else null
    } catch (_: SerializationException) {
        null
    } catch (_: IllegalArgumentException) {
        null
    }

    fun selectProfile(
        config: ReaderFeatureConfig,
        firmwareVersion: String,
        appVersion: String,
        appFamily: String = APP_FAMILY,
    ): ReaderFeatureProfile? {
        // An unknown appFamily can never match, so it returns null before any profile is checked.
        if (!config.enabled || !APP_FAMILIES.contains(appFamily)) return null
        // A null appFamilies list matches every family. singleOrNull returns null for zero matches
        // and also for two or more, so overlapping profiles apply no overrides instead of choosing
        // one.
        return config.profiles.filter { profile ->
            (profile.appFamilies == null || profile.appFamilies.contains(appFamily)) &&
                VersionRange.matches(firmwareVersion, profile.firmwareRange) &&
                (profile.appVersionRange == null || VersionRange.matches(appVersion, profile.appVersionRange))
        }.singleOrNull()
    }

    fun changesFor(
        profile: ReaderFeatureProfile,
        live: Map<RFIDReaderFeatureFlag, Boolean>,
    ): Map<RFIDReaderFeatureFlag, Boolean>? {
        val desired = profile.overrides.mapKeys { REMOTE_KEY_TO_FLAG.getValue(it.key) }
        if (!hasCompleteLiveState(profile, live)) return null
        // The desired value takes precedence over the live one. For example, with override
        // commBle=false and live commUsb=true, keepsRecovery is false and usb is true, so the
        // change is allowed.
        val keepsRecovery = (desired[RFIDReaderFeatureFlag.COMM_BLE]
            ?: live[RFIDReaderFeatureFlag.COMM_BLE]) ?: return null
        val usb = (desired[RFIDReaderFeatureFlag.COMM_USB]
            ?: live[RFIDReaderFeatureFlag.COMM_USB]) ?: return null
        // At least one recovery transport must stay enabled.
        if (!keepsRecovery && !usb) return null
        // Only flags whose live value differs are kept. An empty map means nothing needs changing,
        // while null means the change was refused.
        return desired.filter { (flag, enabled) -> live[flag] != enabled }
    }

    fun hasCompleteLiveState(
        profile: ReaderFeatureProfile,
        live: Map<RFIDReaderFeatureFlag, Boolean>,
    ): Boolean {
        // The recovery flags are required even when the profile doesn't override them, because
        // changesFor reads their live values.
        val required = profile.overrides.keys.map { REMOTE_KEY_TO_FLAG.getValue(it) } + RECOVERY_FLAGS
        return live.keys.containsAll(required)
    }

    // Enabling changes come first, disabling ones last.
    fun safeApplyOrder(changes: Map<RFIDReaderFeatureFlag, Boolean>): List<Pair<RFIDReaderFeatureFlag, Boolean>> =
        changes.entries
            .sortedByDescending { it.value }
            .map { it.key to it.value }

}
