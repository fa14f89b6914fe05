/*
 * Connects the app to Firebase Analytics, Crashlytics and Remote Config, and writes remotely
 * configured feature flags to a connected RFID reader. initialize sets up the services, then runs
 * activate twice: once after the Remote Config defaults are set and again after a fetch. Each
 * activation checks the schema version, switches data collection on or off, applies the showcase
 * toggles and stores the reader profile config. Reader state comes in separately through
 * applyReaderFeatureFlags, and both paths end in evaluateReaderFeatureFlags, which writes flags
 * only when config, reader state and the showcase switch are all present. The logging methods do
 * nothing when Firebase did not initialize.
 */
package com.quaveno.helios_sdk.showcase.firebase

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.util.Log
import androidx.core.content.edit
import com.quaveno.helios_sdk.RFIDReader
import com.quaveno.helios_sdk.RFIDReaderFeatureFlag
import com.quaveno.helios_sdk.RFIDReaderVersion
import com.quaveno.helios_sdk.showcase.R
import com.quaveno.helios_sdk.showcase.viewmodel.FeatureFlag
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

object FirebaseRuntime {
    private const val TAG = "FirebaseRuntime"
    private const val CACHE_PREFS = "helios_remote_config"
    private const val SHOWCASE_KEY = "helios_showcase_config_json"
    private const val READER_FLAGS_KEY = "helios_reader_feature_flags_json"

    /**
     * Assigned before the Firebase check, so sendDebugCrashlyticsTest can read it even when
     * Firebase configuration is missing.
     */
    private lateinit var application: Application
    private lateinit var analytics: FirebaseAnalytics
    private lateinit var crashlytics: FirebaseCrashlytics
    private var appVersion = "unknown"
    /**
     * Stays false until a valid showcase config is applied, so no reader flags are written before
     * that.
     */
    private var remoteReaderFlagsEnabled = false
    private var readerConfig: ReaderFeatureConfig? = null
    /**
     * The last reader, version and live flags passed in are kept so that evaluation can run again
     * when Remote Config activates later.
     */
    private var activeReader: RFIDReader? = null
    private var activeReaderVersion: RFIDReaderVersion? = null
    private var activeReaderFlags = emptyMap<RFIDReaderFeatureFlag, Boolean>()
    /**
     * Holds the fingerprints already handled in this reader session; clearReaderSession empties
     * it.
     */
    private val appliedSnapshots = mutableSetOf<String>()

    fun initialize(app: Application) {
        application = app
        // A null versionName becomes "unknown", and this string is also used for profile
        // selection.
        appVersion = app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "unknown"
        // When initializeApp returns null, analytics and crashlytics stay uninitialized, and every
        // later isInitialized check turns logging into a no-op.
        if (FirebaseApp.initializeApp(app) == null) {
            Log.e(TAG, "Firebase configuration is missing")
            return
        }

        analytics = FirebaseAnalytics.getInstance(app).apply {
            setUserProperty("app_family", HeliosRemoteConfigParser.APP_FAMILY)
            setUserProperty("app_version", appVersion)
        }
        crashlytics = FirebaseCrashlytics.getInstance().apply {
            setCustomKey("app_family", HeliosRemoteConfigParser.APP_FAMILY)
            setCustomKey("app_version", appVersion)
        }

        val remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.setConfigSettingsAsync(
            FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(if (isDebuggable(app)) 0L else 3_600L)
                .build()
        )
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
            .addOnCompleteListener {
                // The first activation applies default or cached values right away; the second
                // runs after the fetch, whether it succeeded or failed.
                activate(remoteConfig)
                remoteConfig.fetchAndActivate().addOnCompleteListener { fetch ->
                    activate(remoteConfig)
                    logEvent("remote_config_fetch", mapOf("success" to fetch.isSuccessful.toString()))
                    if (!fetch.isSuccessful) fetch.exception?.let(::recordNonFatal)
                }
            }
        // Logged at once, without waiting for the asynchronous Remote Config tasks.
        logEvent(
            "helios_sdk_initialized",
            mapOf("app_family" to HeliosRemoteConfigParser.APP_FAMILY, "platform" to "android", "app_version" to appVersion),
        )
    }

    fun logReaderConnectionResult(transport: String, result: String, durationMs: Long) {
        logEvent(
            "reader_connection_result",
            mapOf("transport" to transport, "result" to result, "duration_bucket" to durationBucket(durationMs)),
        )
        if (::crashlytics.isInitialized) crashlytics.setCustomKey("reader_connection_state", result.take(24))
    }

    fun logReaderSessionEnded(transport: String, durationMs: Long, reason: String) {
        logEvent(
            "reader_session_ended",
            mapOf("transport" to transport, "duration_bucket" to durationBucket(durationMs), "reason" to reason),
        )
        // Ending a session clears the fingerprints, so a later connection can apply the same
        // profile again.
        clearReaderSession()
    }

    fun clearReaderSession() {
        appliedSnapshots.clear()
        activeReader = null
        activeReaderVersion = null
        activeReaderFlags = emptyMap()
    }

    fun logInventorySessionSummary(durationMs: Long, totalReads: Int, mode: String) {
        logEvent(
            "inventory_session_summary",
            mapOf(
                "duration_bucket" to durationBucket(durationMs),
                "tag_count_bucket" to countBucket(totalReads),
                "mode" to mode,
            ),
        )
    }

    fun recordReaderError(error: Throwable) {
        if (::crashlytics.isInitialized) crashlytics.recordException(error)
        logEvent("reader_error", mapOf("error_type" to error::class.java.simpleName.take(40)))
    }

    fun sendDebugCrashlyticsTest(): Boolean {
        // Returns false outside debuggable builds, and true only when Crashlytics exists and the
        // test exception was recorded.
        if (!::application.isInitialized || !isDebuggable(application)) return false
        if (::crashlytics.isInitialized) {
            crashlytics.log("Manual showcase Crashlytics verification")
            crashlytics.recordException(IllegalStateException("Helios Android showcase non-fatal test"))
        }
        return ::crashlytics.isInitialized
    }

    /**
     * Nulls are stored as given; evaluation then stops early until a later call supplies a reader
     * and version.
     */
    fun applyReaderFeatureFlags(reader: RFIDReader?, version: RFIDReaderVersion?, live: Map<RFIDReaderFeatureFlag, Boolean>) {
        activeReader = reader
        activeReaderVersion = version
        activeReaderFlags = live
        evaluateReaderFeatureFlags()
    }

    private fun evaluateReaderFeatureFlags() {
        // Each guard returns without logging. The method runs again whenever reader state or
        // reader config changes.
        if (!remoteReaderFlagsEnabled) return
        val reader = activeReader ?: return
        val version = activeReaderVersion ?: return
        val live = activeReaderFlags
        val config = readerConfig ?: return
        val firmware = firmwareVersion(version)
        val profile = HeliosRemoteConfigParser.selectProfile(config, firmware, appVersion) ?: return
        // The fingerprint has not been recorded yet at this point, so a later call with complete
        // live state can still apply this profile.
        if (!HeliosRemoteConfigParser.hasCompleteLiveState(profile, live)) return
        // Each firmware/profile/overrides combination is applied at most once per reader session
        val fingerprint = "$firmware|${profile.id}|${profile.overrides.toSortedMap()}"
        // add returns false for a fingerprint already in the set, so repeated calls with the same
        // combination do nothing.
        if (!appliedSnapshots.add(fingerprint)) return
        val changes = HeliosRemoteConfigParser.changesFor(profile, live)
        // The fingerprint is already recorded, so a rejected profile is not tried again during
        // this session.
        if (changes == null) {
            if (::crashlytics.isInitialized) crashlytics.log("Rejected incomplete or recovery-breaking reader profile ${profile.id}")
            logReaderFeatureProfileResult(profile, "rejected", 0)
            return
        }
        // Flags are written in the order given by safeApplyOrder, not in map iteration order.
        HeliosRemoteConfigParser.safeApplyOrder(changes).forEach { (flag, enabled) ->
            reader.setFeatureFlag(flag, enabled)
        }
        // An empty change map is reported as "no_change" with a count of 0.
        logReaderFeatureProfileResult(profile, if (changes.isEmpty()) "no_change" else "applied", changes.size)
    }

    private fun activate(remoteConfig: FirebaseRemoteConfig) {
        // A schema mismatch stops the whole activation: collection switches, showcase toggles and
        // reader config all stay as they were.
        if (remoteConfig.getLong("helios_config_schema_version") != HeliosRemoteConfigParser.SCHEMA_VERSION.toLong()) {
            if (::crashlytics.isInitialized) crashlytics.log("Rejected unsupported Remote Config schema")
            return
        }
        if (::analytics.isInitialized) {
            analytics.setAnalyticsCollectionEnabled(remoteConfig.getBoolean("helios_analytics_collection_enabled"))
        }
        if (::crashlytics.isInitialized) {
            crashlytics.setCrashlyticsCollectionEnabled(remoteConfig.getBoolean("helios_crash_reporting_enabled"))
        }
        val prefs = application.getSharedPreferences(CACHE_PREFS, Application.MODE_PRIVATE)
        val showcaseJson = remoteConfig.getString(SHOWCASE_KEY)
        val remoteShowcase = HeliosRemoteConfigParser.parseShowcase(showcaseJson)
        // When the remote JSON does not parse, the last cached JSON is used instead. Only remote
        // JSON that parsed is written to the cache, so an invalid remote value never replaces a
        // good cached one.
        val showcase = remoteShowcase
            ?: prefs.getString(SHOWCASE_KEY, null)?.let(HeliosRemoteConfigParser::parseShowcase)
        if (showcase != null) {
            if (remoteShowcase != null) {
                prefs.edit {
                    putString(SHOWCASE_KEY, showcaseJson)
                }
            }
            applyShowcase(showcase)
        } else if (::crashlytics.isInitialized) {
            crashlytics.log("Rejected invalid showcase Remote Config")
        }

        val readerJson = remoteConfig.getString(READER_FLAGS_KEY)
        val remoteReaderConfig = HeliosRemoteConfigParser.parseReaderFeatures(readerJson)
        val parsedReaderConfig = remoteReaderConfig
            ?: prefs.getString(READER_FLAGS_KEY, null)?.let(HeliosRemoteConfigParser::parseReaderFeatures)
        if (parsedReaderConfig != null) {
            if (remoteReaderConfig != null) {
                prefs.edit {
                    putString(READER_FLAGS_KEY, readerJson)
                }
            }
            readerConfig = parsedReaderConfig
            // Evaluates again because a reader may already be connected when new config arrives.
            evaluateReaderFeatureFlags()
        } else if (::crashlytics.isInitialized) {
            crashlytics.log("Rejected invalid reader feature Remote Config")
        }
    }

    private fun applyShowcase(config: ShowcaseConfig) {
        // Every valid showcase config overwrites both stored toggles and the reader-flag switch.
        remoteReaderFlagsEnabled = config.features.remoteReaderFlags
        application.getSharedPreferences("feature_flags", Application.MODE_PRIVATE).edit {
            putBoolean(FeatureFlag.DEVELOPER, config.features.developerTools)
            putBoolean(FeatureFlag.INVENTORY_HEATMAP, config.features.inventoryHeatmap)
        }
    }

    private fun logEvent(name: String, parameters: Map<String, String> = emptyMap()) {
        val bundle = Bundle().apply {
            // Only the first 8 entries are kept, with keys cut to 40 characters and values to 100;
            // the event name is also cut to 40.
            parameters.entries.take(8).forEach { (key, value) -> putString(key.take(40), value.take(100)) }
        }
        if (::analytics.isInitialized) analytics.logEvent(name.take(40), bundle)
    }

    private fun logReaderFeatureProfileResult(profile: ReaderFeatureProfile, result: String, changedCount: Int) {
        logEvent(
            "reader_feature_profile_result",
            mapOf(
                "profile_id" to profile.id.take(40),
                "schema_version" to HeliosRemoteConfigParser.SCHEMA_VERSION.toString(),
                "result" to result,
                "changed_count" to changedCount.coerceIn(0, 99).toString(),
            ),
        )
    }

    /**
     * Each upper bound is exclusive: 9_999 gives "under_10s", 10_000 gives "10s_to_1m", and
     * negative durations fall into "under_10s".
     */
    private fun durationBucket(durationMs: Long): String = when {
        durationMs < 10_000 -> "under_10s"
        durationMs < 60_000 -> "10s_to_1m"
        durationMs < 300_000 -> "1m_to_5m"
        else -> "over_5m"
    }

    /**
     * Negative counts are treated as 0. For example, 11 gives "11_to_100" and 1001 gives
     * "over_1000".
     */
    private fun countBucket(count: Int): String = when (count.coerceAtLeast(0)) {
        0 -> "0"
        in 1..10 -> "1_to_10"
        in 11..100 -> "11_to_100"
        in 101..1000 -> "101_to_1000"
        else -> "over_1000"
    }

    private fun recordNonFatal(error: Throwable) {
        if (::crashlytics.isInitialized) crashlytics.recordException(error)
    }

    // Uses the ASCII text when it is a dotted version, otherwise the raw bytes joined with dots
    private fun firmwareVersion(version: RFIDReaderVersion): String {
        // NUL and space characters are trimmed from both ends, so zero-padded text such as "1.4.2"
        // followed by NULs becomes "1.4.2".
        val text = version.firmwareVersion.toString(Charsets.US_ASCII).trim { it.code == 0 || it == ' ' }
        // At least one dot is required, so text such as "12" fails the match and the byte form is
        // used instead.
        return if (Regex("[0-9]+(?:\\.[0-9]+)+").matches(text)) {
            text
        } else {
            // toUByte makes each byte print as 0..255, so a byte 0xFF prints as "255" and not
            // "-1".
            version.firmwareVersion.joinToString(".") { it.toUByte().toString() }
        }
    }

    /**
     * Checks the FLAG_DEBUGGABLE bit of the application's flags.
     */
    private fun isDebuggable(context: Context): Boolean = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
