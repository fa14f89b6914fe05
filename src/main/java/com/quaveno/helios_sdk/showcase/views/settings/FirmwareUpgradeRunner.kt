package com.quaveno.helios_sdk.showcase.views.settings

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quaveno.helios_sdk.RFIDReader
import com.quaveno.helios_sdk.streamingota.StreamingOTAClient
import com.quaveno.helios_sdk.streamingota.StreamingOTAClientDelegate
import com.quaveno.helios_sdk.streamingota.StreamingOTAError
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Firmware Upgrade can run two ways:
 *
 * - **Wi-Fi**: the bytes never touch the app — the reader fetches the firmware
 *   over Wi-Fi, and `performOTA(version)` is all there is to do.
 * - **App-side streaming**: the app downloads the image, hashes it, and
 *   streams it to the reader via the streaming-OTA session. This is the flow below.
 *
 * One-shot type exposed as live state for a view to observe: [isRunning], [stage], [progress],
 * [bytesWritten], [totalBytes], [sentBytes], [etaText], [lastMessage], [lastWasError].
 */
class FirmwareUpgradeRunner : StreamingOTAClientDelegate {

    // region Observable State

    var isRunning: Boolean by mutableStateOf(false)
        private set

    var stage: UpgradeStage by mutableStateOf(UpgradeStage.IDLE)
        private set

    var progress: Float by mutableStateOf(0f)
        private set

    var bytesWritten: UInt? by mutableStateOf(null)
        private set

    var totalBytes: UInt? by mutableStateOf(null)
        private set

    var sentBytes: UInt? by mutableStateOf(null)
        private set

    var etaText: String? by mutableStateOf(null)
        private set

    var lastMessage: String? by mutableStateOf(null)
        private set

    var lastWasError: Boolean by mutableStateOf(false)
        private set

    // endregion

    // region Private

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var otaClient: StreamingOTAClient? = null
    private var job: Job? = null // download, hash and begin, until the client takes over
    private var streamStartedAt: Long? = null // SystemClock.elapsedRealtime() when streaming began

    // endregion

    // region OTA

    /** Start an OTA for [firmware] using [path]. Fails if the reader is missing or not connected. */
    fun start(firmware: FirmwareVersion, path: UpgradePath, reader: RFIDReader?) {
        val reader = reader ?: run { fail("Reader not connected"); return }
        if (!reader.isConnected) { fail("Reader not connected"); return }

        isRunning = true
        stage = UpgradeStage.IDLE
        progress = 0f
        bytesWritten = null
        totalBytes = null
        sentBytes = null
        etaText = null
        lastMessage = null
        lastWasError = false
        streamStartedAt = null

        if (!path.streamsFromApp) {
            // The reader pulls the firmware itself: there are no bytes for the app
            // to download, hash, or stream, so all it can do is request the OTA.
            stage = UpgradeStage.BEGINNING
            reader.performOTA(firmware.version)
            lastMessage = "Reader is fetching ${firmware.version} over Wi-Fi. Watch the device."
            isRunning = false
            stage = UpgradeStage.DONE
            return
        }

        job = scope.launch {
            try {
                // 1) Download
                stage = UpgradeStage.DOWNLOADING
                val image = withContext(Dispatchers.IO) { downloadBytes(firmware.url) }
                if (image.isEmpty()) throw IllegalArgumentException("Downloaded image is empty")
                totalBytes = image.size.toUInt()

                // 2) Hash (SHA-256)
                stage = UpgradeStage.HASHING
                val hash = withContext(Dispatchers.Default) {
                    val md = MessageDigest.getInstance("SHA-256")
                    md.digest(image)
                }

                // 3) Begin + stream. The returned client is held until completion or failure.
                stage = UpgradeStage.BEGINNING
                otaClient = reader.performStreamingOTA(image, hash, firmware.version, this@FirmwareUpgradeRunner)
            } catch (t: Throwable) {
                // A cancel has already reported itself.
                if (t !is CancellationException) fail(t.message ?: "Firmware upgrade failed")
            }
        }
    }

    /** Cancel an in-progress OTA. */
    fun cancel() {
        job?.cancel()
        otaClient?.abort()
        fail("Cancelled by user")
    }

    // endregion

    // region StreamingOTAClientDelegate Conformance

    override fun streamingOTADidBegin(maxChunk: UShort, partitionSize: UInt) {
        stage = UpgradeStage.STREAMING
        progress = 0f
        streamStartedAt = SystemClock.elapsedRealtime()
        lastMessage = "Streaming (max chunk $maxChunk B)…"
    }

    override fun streamingOTADidSendBytes(sent: UInt, totalBytes: UInt) {
        this.sentBytes = sent
        this.totalBytes = totalBytes
        progress = if (totalBytes > 0u) sent.toFloat() / totalBytes.toFloat() else 0f

        // Rough ETA from write throughput so far. `u` comparisons compare unsigned magnitude.
        val start = streamStartedAt
        if (start != null && sent > 0u && totalBytes > sent) {
            val elapsed = (SystemClock.elapsedRealtime() - start) / 1000.0
            if (elapsed > 0.5) {
                val rate = sent.toDouble() / elapsed
                if (rate > 1.0) {
                    val remaining = (totalBytes - sent).toDouble()
                    etaText = formatMinutesSeconds(remaining / rate)
                }
            }
        } else if (sent >= totalBytes) {
            etaText = null
        }
    }

    override fun streamingOTADidProgress(bytesWritten: UInt, totalBytes: UInt, seqAck: UShort) {
        this.bytesWritten = bytesWritten
        this.totalBytes = totalBytes
        // Once all bytes are written, the upgrade moves on to finishing.
        if (bytesWritten >= totalBytes) {
            stage = UpgradeStage.FINISHING
            etaText = null
        }
    }

    override fun streamingOTADidComplete() {
        stage = UpgradeStage.DONE
        progress = 1f
        etaText = null
        lastMessage = "Upgrade complete. Reader is rebooting."
        lastWasError = false
        isRunning = false
        otaClient = null
    }

    override fun streamingOTADidFail(error: StreamingOTAError) {
        fail(error.message ?: "Firmware upgrade failed")
    }

    // endregion

    // region Private

    private fun fail(message: String) {
        lastMessage = message
        lastWasError = true
        stage = UpgradeStage.FAILED
        isRunning = false
        otaClient = null
    }

    // endregion
}
