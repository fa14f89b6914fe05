/*
 * Turns reader delegate callbacks into updates of the shared app, settings and inventory state,
 * and logs connection and session analytics. The usual path is connect, then ready (which requests
 * the version and feature flags), then typed messages that the big dispatch sorts into settings
 * fields. readyAtMs and connectionResultLogged are shared by the connect, ready, disconnect and
 * error callbacks, so each instance logs at most one connection result. Most UI-facing writes are
 * posted to the main looper, but several settings writes happen directly on whatever thread
 * delivers the message.
 */
package com.quaveno.helios_sdk.showcase.core

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.quaveno.helios_sdk.RFIDReaderAntennaPort
import com.quaveno.helios_sdk.RFIDReaderCommandAcknowledgement
import com.quaveno.helios_sdk.RFIDReaderConfiguration
import com.quaveno.helios_sdk.RFIDReaderDelegate
import com.quaveno.helios_sdk.RFIDReaderFeatureFlag
import com.quaveno.helios_sdk.RFIDReaderFeatureFlagState
import com.quaveno.helios_sdk.RFIDReaderFeatureFlags
import com.quaveno.helios_sdk.RFIDReaderNotificationType
import com.quaveno.helios_sdk.RFIDReaderQ
import com.quaveno.helios_sdk.RFIDReaderRFMode
import com.quaveno.helios_sdk.RFIDReaderRegion
import com.quaveno.helios_sdk.RFIDReaderSerialNumber
import com.quaveno.helios_sdk.RFIDReaderSession
import com.quaveno.helios_sdk.RFIDReaderTarget
import com.quaveno.helios_sdk.RFIDReaderVersion
import com.quaveno.helios_sdk.RFIDTag
import com.quaveno.helios_sdk.showcase.firebase.FirebaseRuntime
import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import com.quaveno.helios_sdk.showcase.viewmodel.InventoryState
import com.quaveno.helios_sdk.showcase.viewmodel.SettingsState
import com.quaveno.helios_sdk.transport.TransportType

class ReaderManager(
    private val appState: AppState,
    private val settingsState: SettingsState,
    private val inventoryState: InventoryState
) : RFIDReaderDelegate {
    private val tag = "ReaderManager"
    private val main = Handler(Looper.getMainLooper())
    /**
     * Taken at construction, so connection durations run from when this manager was created, not
     * from rfidReaderDidConnect; elapsedRealtime keeps counting through deep sleep and ignores
     * wall-clock changes.
     */
    private val connectionStartedAtMs = SystemClock.elapsedRealtime()

    /**
     * Stays null until the reader becomes ready; disconnect uses it to choose between logging a
     * finished session and logging a failed connection.
     */
    private var readyAtMs: Long? = null
    /**
     * Set once and never reset, so a second ready, disconnect or error on the same instance does
     * not log another connection result.
     */
    private var connectionResultLogged = false
    private var latestVersion: RFIDReaderVersion? = null
    /**
     * Snapshot of the last full flag list from the reader, passed with latestVersion when remote
     * flags are applied.
     */
    private var latestFeatureFlags: Map<RFIDReaderFeatureFlag, Boolean> = emptyMap()

    override fun rfidReaderDidReceiveRawData(data: ByteArray) {
        super.rfidReaderDidReceiveRawData(data)
    }

    override fun rfidReaderDidConnect() {
        Log.d(tag, "~c")
        // A transport connection alone is not "connected": the UI shows connecting until
        // rfidReaderDidBecomeReady flips the flags.
        main.post {
            appState.isConnected = false
            appState.isConnecting = true
            appState.connectionError = null
        }
    }

    override fun rfidReaderDidBecomeReady() {
        Log.d(tag, "~r")
        val now = SystemClock.elapsedRealtime()
        readyAtMs = now
        if (!connectionResultLogged) {
            connectionResultLogged = true
            // Example: created at 1000 ms and ready at 3500 ms gives a logged success duration of
            // 2500 ms.
            FirebaseRuntime.logReaderConnectionResult(
                transport = transportLabel(),
                result = "success",
                durationMs = now - connectionStartedAtMs
            )
        }
        // The replies come back through rfidReaderDidReceiveMessage as RFIDReaderVersion and
        // RFIDReaderFeatureFlags, and each one triggers applyRemoteReaderFlags.
        appState.reader?.getVersion()
        appState.reader?.getFeatureFlags()
        main.post {
            appState.isConnected = true
            appState.isConnecting = false
            appState.connectionError = null
        }
    }

    override fun rfidReaderDidDisconnect() {
        Log.d(tag, "~d")
        val now = SystemClock.elapsedRealtime()
        val readySession = readyAtMs
        // Ready was reached, so the session length runs from the ready time rather than from
        // construction.
        if (readySession != null) {
            FirebaseRuntime.logReaderSessionEnded(
                transport = transportLabel(),
                durationMs = now - readySession,
                reason = "disconnect"
            )
        } else {
            // The reader was never ready, so this disconnect counts as a failed connection unless
            // ready or an earlier error already logged a result.
            if (!connectionResultLogged) {
                connectionResultLogged = true
                FirebaseRuntime.logReaderConnectionResult(
                    transport = transportLabel(),
                    result = "failure",
                    durationMs = now - connectionStartedAtMs
                )
            }
            FirebaseRuntime.clearReaderSession()
        }
        // Clearing these stops a later applyRemoteReaderFlags from mixing this reader's version
        // and flags with the next connection's.
        latestVersion = null
        latestFeatureFlags = emptyMap()
        main.post {
            appState.isConnected = false
            appState.isConnecting = false
        }
    }

    override fun rfidReaderDidReceiveMessage(message: Any) {
        // Keep the network password out of the log
        val loggedMessage =
            if (message is Map<*, *> && message.containsKey("network_password")) "{network_password=<redacted>}" else message
        Log.d(tag, "~m $loggedMessage")
        // Typed SDK messages are matched before the generic List, Pair and Map shapes, and an
        // unknown type falls through to the final log line.
        when (message) {
            is RFIDReaderCommandAcknowledgement -> {
                main.post {
                    appState.reportReaderMessage("${message.command} updated")
                }
            }

            is RFIDReaderRegion -> {
                settingsState.selectedRegion = message
            }

            is List<*> -> {
                // Lists holding no antenna ports are ignored. Example: two ports with read powers
                // 27 and 30 give maxAntennas 2 and readPowers [27.0, 30.0].
                val ap = message.filterIsInstance<RFIDReaderAntennaPort>()
                if (ap.isNotEmpty()) {
                    settingsState.maxAntennas = ap.size
                    val read =
                        ap.map { it.readPower.toDouble() }
                    val write =
                        ap.map { it.writePower.toDouble() }
                    settingsState.readPowers.clear()
                    settingsState.readPowers.addAll(read)
                    settingsState.writePowers.clear()
                    settingsState.writePowers.addAll(write)
                }
            }

            is RFIDReaderSession -> {
                settingsState.selectedSession = message
            }

            is RFIDReaderTarget -> {
                settingsState.selectedTarget = message
            }

            is RFIDReaderQ -> {
                when (message) {
                    is RFIDReaderQ.DynamicQ -> {
                        settingsState.selectedQMode = "Dynamic"
                    }

                    is RFIDReaderQ.StaticQ -> {
                        settingsState.selectedQMode = "Static"
                        // Only the static mode carries a Q value; a dynamic Q leaves the previous
                        // selectedQ untouched.
                        settingsState.selectedQ =
                            message.value.toInt()
                    }
                }
            }

            is RFIDReaderRFMode -> {
                settingsState.selectedRfMode = message
            }

            is RFIDReaderNotificationType -> {
                settingsState.alertMode = message
            }

            is Pair<*, *> -> {
                // Both parts are cast safely, and a pair of any other shape returns from the whole
                // method without changing anything.
                val key = message.first as? RFIDReaderConfiguration
                val value = message.second as? Boolean
                if (key == null || value == null) return
                // Configuration keys not listed here are silently ignored.
                when (key) {
                    RFIDReaderConfiguration.RECORD_MAXIMUM_RSSI_VALUE -> {
                        settingsState.recordMaxRSSI = value
                    }

                    RFIDReaderConfiguration.USE_ANTENNA_PORT_AS_UNIQUE_IDENTIFIER -> {
                        settingsState.useAntennaAsUniqueID = value
                    }

                    RFIDReaderConfiguration.USE_BANK_DATA_AS_UNIQUE_IDENTIFIER -> {
                        settingsState.useBankDataAsUniqueID = value
                    }
                }
            }

            is RFIDReaderVersion -> {
                // The version is stored before the flags are applied, so whichever of the version
                // and flag replies arrives second sees both values.
                latestVersion = message
                settingsState.version = message
                applyRemoteReaderFlags()
            }

            is RFIDReaderSerialNumber -> {
                settingsState.serialNumber = message
            }

            is RFIDReaderFeatureFlags -> {
                main.post {
                    settingsState.readerFeatureFlags.clear()
                    for (flag in message.values) {
                        flag.featureFlag?.let { settingsState.readerFeatureFlags[it] = flag.enabled }
                    }
                    // An immutable copy is taken, so later single-flag edits to readerFeatureFlags
                    // do not change the snapshot.
                    latestFeatureFlags = settingsState.readerFeatureFlags.toMap()
                    applyRemoteReaderFlags()
                }
            }

            is RFIDReaderFeatureFlagState -> {
                main.post {
                    // A single flag change updates only the UI map; latestFeatureFlags and the
                    // remote flag application are not refreshed here.
                    message.featureFlag?.let { settingsState.readerFeatureFlags[it] = message.enabled }
                }
            }

            is Map<*, *> -> {
                // The cast is unchecked, so a map with non-String keys only fails later if
                // handleDict relies on those keys as strings.
                handleDict(message as Map<String, Any>)
            }

            is RFIDTag -> {
                main.post {
                    inventoryState.singleTagRead = message
                    inventoryState.recordTagRead(message)
                }
            }

            else -> {
                Log.d(tag, "unhandled message: ${message::class.java.simpleName}")
            }
        }
    }

    // Only the first key of a configuration dictionary is inspected
    private fun handleDict(dict: Map<String, Any>) {
        // Only one field is handled per message. Example: {"soc": 80, "cycles": 12} sets
        // batterySoc to 80, and the cycle count is skipped.
        val firstKey = dict.keys.firstOrNull()
        when (firstKey) {
            "serial_number", "version", "time" -> return

            "ipv4" -> {
                (dict["ipv4"] as? String)?.let { settingsState.ipv4 = it }
            }

            "mac" -> {
                (dict["mac"] as? String)?.let { settingsState.mac = it }
            }

            "name" -> {
                (dict["name"] as? String)?.let { settingsState.name = it }
            }

            "soc" -> {
                (dict["soc"] as? Number)?.let {
                    // toInt truncates fractional values, so 87.9 becomes 87.
                    settingsState.batterySoc = it.toInt()
                    // Any one of soc, cycles or soh is enough to mark battery data as present.
                    settingsState.hasBatteryData = true
                }
            }

            "cycles" -> {
                (dict["cycles"] as? Number)?.let {
                    settingsState.batteryCycles = it.toInt()
                    settingsState.hasBatteryData = true
                }
            }

            "soh" -> {
                (dict["soh"] as? Number)?.let {
                    settingsState.batterySoh = it.toInt()
                    settingsState.hasBatteryData = true
                }
            }

            "network_ssid" -> {
                (dict["network_ssid"] as? String)?.let { settingsState.networkSSID = it }
            }

            "network_password" -> {
                (dict["network_password"] as? String)?.let { settingsState.networkPassword = it }
            }

            "temperature" -> {
                (dict["temperature"] as? Number)?.let { settingsState.temperature = it.toInt() }
            }
            else -> Log.d(tag, "unhandled config ${dict.keys}")
        }
    }

    override fun rfidReaderDidStartScanning() {
        main.post {
            inventoryState.isScanning = true
            // The throughput and elapsed-time timers start together here and are stopped together
            // in rfidReaderDidStopScanning.
            inventoryState.startTpsCalculation()
            inventoryState.startElapsedTimeCalculation()
        }
    }

    override fun rfidReaderDidStopScanning() {
        main.post {
            inventoryState.isScanning = false
            // The summary is logged before the timers stop, and it reads the elapsed time and read
            // total at that moment.
            FirebaseRuntime.logInventorySessionSummary(
                durationMs = inventoryState.scanElapsedTimeMs,
                totalReads = inventoryState.totalReads,
                mode = "continuous"
            )
            inventoryState.stopTpsCalculation()
            inventoryState.stopElapsedTimeCalculation()
        }
    }

    override fun rfidReaderDidReadTag(tag: RFIDTag) {
        main.post {
            // A read that arrives before any start callback starts scanning state here, so the
            // timers still run.
            if (!inventoryState.isScanning) {
                inventoryState.isScanning = true
                inventoryState.startTpsCalculation()
                inventoryState.startElapsedTimeCalculation()
            }
            inventoryState.recordTagRead(tag)
        }
    }

    override fun rfidReaderDidEncounteredError(error: Throwable) {
        Log.e(tag, "~e", error)
        FirebaseRuntime.recordReaderError(error)
        // A failure is logged only if nothing was logged before and the reader never became ready;
        // errors after ready count as reader errors only.
        if (!connectionResultLogged && readyAtMs == null) {
            connectionResultLogged = true
            FirebaseRuntime.logReaderConnectionResult(
                transport = transportLabel(),
                result = "failure",
                durationMs = SystemClock.elapsedRealtime() - connectionStartedAtMs
            )
        }
        main.post {
            appState.isConnecting = false
            // Fallback text for throwables that carry no message.
            val displayMessage = error.message ?: "The reader could not complete that request."
            // Once connected, an error is reported as a reader message and the connection stays
            // up; before that, it becomes the connection error shown on the connect screen.
            if (appState.isConnected) {
                appState.reportReaderError(displayMessage)
            } else {
                appState.connectionError = displayMessage
            }
        }
    }

    private fun applyRemoteReaderFlags() {
        // Called after either the version or the flag list changes, with null or empty values
        // until both replies have arrived.
        FirebaseRuntime.applyReaderFeatureFlags(
            reader = appState.reader,
            version = latestVersion,
            live = latestFeatureFlags
        )
    }

    private fun transportLabel(): String {
        // Without a reader the transport reads as "unknown", so analytics events are still
        // labelled.
        return when (appState.reader?.transportType) {
            is TransportType.Ble -> "ble"
            is TransportType.Usb -> "usb"
            is TransportType.WiFi -> "wifi"
            null -> "unknown"
        }
    }
}
