/*
 * Uploads a firmware image to a device through the reader's Streaming OTA frames: a BEGIN request,
 * then DATA chunks under a small acknowledgement window, then END, with ABORT available on
 * request. Session fields are read and written on one executor thread, and transport callbacks and
 * timers come back through that executor, where they are dropped if the generation counter has
 * moved on. The device's replies drive the begin, data and end handlers, which call pumpWrites to
 * send the next chunk or the END frame. Delegate callbacks are posted to the main looper. Success
 * and failure both finish in cleanup, which resets the session and detaches the client from the
 * reader.
 */
package com.quaveno.helios_sdk.streamingota

import android.os.Handler
import android.os.Looper
import com.quaveno.helios_sdk.RFIDReader
import com.quaveno.helios_sdk.messages.Messenger
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Streaming OTA upload workflow.
 *
 * Every Streaming OTA frame is sent through the [RFIDReader].
 */
class StreamingOTAClient internal constructor(
    private val reader: RFIDReader,
) {
    /**
     * Set by start and cleared by cleanup; handlers copy it into a local before posting, so the
     * posted block still reaches the delegate that was current when the event happened.
     */
    private var delegate: StreamingOTAClientDelegate? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * With a single thread, every handler, callback and timer runs one at a time, so the mutable
     * fields below need no locking.
     */
    private val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "rfid-streaming-ota").apply { isDaemon = true }
        }
    /**
     * Fires BeginTimeout after 20 seconds unless handleBegin or cleanup cancels it first.
     */
    private var beginTimer: ScheduledFuture<*>? = null
    private var endTimer: ScheduledFuture<*>? = null

    private var imageData = ByteArray(0)
    private var expectedSha = ByteArray(0)
    private var version = ""
    /**
     * Stays zero until a BEGIN OK reply is accepted; the begin timer reads zero as "no reply yet".
     */
    private var maxChunk = 0
    /**
     * Wraps to 0 after 65535 because it is a UShort.
     */
    private var seq: UShort = 0u
    private var offset = 0
    private var completedOffset = 0
    /**
     * Counts transport writes not yet completed, while outstandingChunks counts chunks the device
     * has not yet acknowledged; a chunk leaves the first count before the second.
     */
    private var inFlightWrites = 0
    private var outstandingChunks = 0
    /**
     * -1 means no DATA acknowledgement has arrived in this session.
     */
    private var lastAckedSequence = -1
    /**
     * Lets only one DATA write be pending on the transport at a time.
     */
    private var transportWriteActive = false
    private var finalAckReceived = false
    private var endSent = false
    private var isActive = false
    /**
     * Incremented at start and in cleanup; callbacks compare it with the value they captured and
     * do nothing on a mismatch.
     */
    private var generation = 0L
    private var frameObserver: ((Int, UShort, ByteArray) -> Unit)? = null
    private var errorObserver: ((Throwable) -> Unit)? = null

    companion object {
        private const val SHA256_LENGTH: Int = 32
        /**
         * At most this many chunks may be sent but not yet acknowledged.
         */
        private const val DATA_ACK_WINDOW_CHUNKS: Int = 4
        private const val BEGIN_RESPONSE_LENGTH: Int = 6
        private const val DATA_RESPONSE_LENGTH: Int = 6
        private const val MAX_VERSION_BYTES: Int = 219
        private const val BEGIN_TIMEOUT_SECONDS: Long = 20L
        private const val END_TIMEOUT_SECONDS: Long = 600L

        /**
         * Keyed by the high byte of the device's 16-bit status.
         */
        internal val STATUS_NAMES: Map<UByte, String> = mapOf(
            0u.toUByte() to "OK",
            1u.toUByte() to "BUSY",
            2u.toUByte() to "NO_PARTITION",
            3u.toUByte() to "IMAGE_TOO_LARGE",
            4u.toUByte() to "FLASH_WRITE",
            5u.toUByte() to "BAD_SEQUENCE",
            6u.toUByte() to "BAD_STATE",
            7u.toUByte() to "SHA_MISMATCH",
            8u.toUByte() to "VALIDATE_FAILED",
            9u.toUByte() to "SET_BOOT_FAILED",
            10u.toUByte() to "ABORTED",
            11u.toUByte() to "TIMEOUT",
            12u.toUByte() to "OOM",
        )

        /** SHA-256 digest of [data]. */
        internal fun sha256(data: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(data)

        /**
         * Reads two bytes low first, so 0x34, 0x12 gives 0x1234.
         */
        private fun littleEndianUShort(data: ByteArray, offset: Int): UShort =
            (
                (data[offset].toInt() and 0xFF) or
                    ((data[offset + 1].toInt() and 0xFF) shl 8)
                ).toUShort()

        /**
         * Reads four bytes low first, so 0x01, 0x00, 0x00, 0x00 gives 1.
         */
        private fun littleEndianUInt(data: ByteArray, offset: Int): UInt =
            (
                (data[offset].toInt() and 0xFF) or
                    ((data[offset + 1].toInt() and 0xFF) shl 8) or
                    ((data[offset + 2].toInt() and 0xFF) shl 16) or
                    ((data[offset + 3].toInt() and 0xFF) shl 24)
                ).toUInt()
    }

    /**
     * Posts the failure to the delegate passed in, not the stored one, and touches no session
     * state.
     */
    internal fun reportStartFailure(error: StreamingOTAError, delegate: StreamingOTAClientDelegate) {
        report(error, delegate)
    }

    /** Start a new upload on the client's executor. */
    fun start(
        imageData: ByteArray,
        sha256: ByteArray,
        version: String,
        delegate: StreamingOTAClientDelegate,
    ) {
        executor.execute {
            // Stored before validation so rejectStart can report to this delegate.
            this.delegate = delegate

            // Failures here go through rejectStart instead of terminate, because no observers or
            // session fields have been set up yet.
            if (!reader.isConnected) {
                rejectStart(StreamingOTAError.NotConnected)
                return@execute
            }
            if (imageData.isEmpty()) {
                rejectStart(StreamingOTAError.InvalidImage("empty"))
                return@execute
            }
            if (sha256.size != SHA256_LENGTH) {
                rejectStart(StreamingOTAError.InvalidImage("sha256 must be 32 bytes"))
                return@execute
            }
            if (imageData.size.toLong() > UInt.MAX_VALUE.toLong()) {
                rejectStart(StreamingOTAError.InvalidImage("image exceeds 4 GiB protocol limit"))
                return@execute
            }
            val versionBytes = version.toByteArray(Charsets.UTF_8)
            if (versionBytes.size > MAX_VERSION_BYTES) {
                rejectStart(StreamingOTAError.InvalidImage("version tag exceeds 219 UTF-8 bytes"))
                return@execute
            }
            isActive = true
            // Copies are kept so that the caller changing its arrays does not alter the upload.
            this.imageData = imageData.copyOf()
            expectedSha = sha256.copyOf()
            this.version = version
            maxChunk = 0
            seq = 0u
            offset = 0
            completedOffset = 0
            inFlightWrites = 0
            outstandingChunks = 0
            lastAckedSequence = -1
            transportWriteActive = false
            finalAckReceived = false
            endSent = false

            // Callbacks from an earlier session are ignored once the generation moves on.
            generation += 1
            val sessionGeneration = generation
            // The reader may invoke these observers on another thread, so each one hops onto the
            // executor before touching session state.
            frameObserver = { cmd, status, data ->
                executor.execute {
                    if (generation == sessionGeneration) {
                        handleFrame(cmd, status, data)
                    }
                }
            }
            errorObserver = { error ->
                executor.execute {
                    if (generation == sessionGeneration) {
                        terminate(StreamingOTAError.TransportError(error))
                    }
                }
            }
            reader.streamingOTAFrameObserver = frameObserver
            reader.streamingOTAErrorObserver = errorObserver

            try {
                // The completion callback only acts on a send error; a successful BEGIN still
                // waits for the device's reply frame.
                reader.sendStreamingOTAFrame(
                    Messenger.streamingOTABegin(
                        imageData.size.toUInt(),
                        sha256,
                        version,
                    ),
                ) { error ->
                    if (error != null) {
                        executor.execute {
                            if (generation == sessionGeneration) {
                                terminate(StreamingOTAError.TransportError(error))
                            }
                        }
                    }
                }
            } catch (error: Throwable) {
                terminate(StreamingOTAError.TransportError(error))
                return@execute
            }
            // Checks maxChunk rather than generation; cleanup cancels this timer when a session
            // ends.
            beginTimer = executor.schedule(
                {
                    if (maxChunk == 0) terminate(StreamingOTAError.BeginTimeout)
                },
                BEGIN_TIMEOUT_SECONDS,
                TimeUnit.SECONDS,
            )
        }
    }

    /**
     * Send an abort request to the device.
     *
     * A failure to send the request terminates the session.
     */
    fun abort() {
        // Only sends the request; when the device answers, handleFrame routes the ABORT reply to
        // reject, which ends the session.
        executor.execute {
            try {
                reader.sendStreamingOTAFrame(Messenger.streamingOTAAbort)
            } catch (error: Throwable) {
                terminate(StreamingOTAError.TransportError(error))
            }
        }
    }

    private fun handleFrame(cmd: Int, status: UShort, data: ByteArray) {
        // The device status code is the high byte of the 16-bit status, so a status of 0x0700 gives
        // code 7, SHA_MISMATCH.
        val statusCode = (status.toInt() shr 8).toUByte()
        // Replies with any other command value are ignored.
        when (cmd) {
            Messenger.STREAMING_OTA_CMD_BEGIN -> handleBegin(statusCode, data)
            Messenger.STREAMING_OTA_CMD_DATA -> handleData(statusCode, data)
            Messenger.STREAMING_OTA_CMD_END -> handleEnd(statusCode)
            // An ABORT reply terminates the session whatever its status, so status 0 is still
            // reported as DeviceRejected with the name "OK".
            Messenger.STREAMING_OTA_CMD_ABORT -> reject(cmd, statusCode)
        }
    }

    private fun handleBegin(statusCode: UByte, data: ByteArray) {
        // Cancelled first so a rejected or malformed reply cannot also be reported as a timeout.
        beginTimer?.cancel(false)
        beginTimer = null
        if (statusCode.toInt() != 0) {
            reject(Messenger.STREAMING_OTA_CMD_BEGIN, statusCode)
            return
        }
        if (data.size < BEGIN_RESPONSE_LENGTH) {
            terminate(
                StreamingOTAError.DeviceRejected(
                    Messenger.STREAMING_OTA_CMD_BEGIN.toUByte(),
                    (-1).toUByte(),
                    "BEGIN OK reply missing payload",
                ),
            )
            return
        }
        // Payload layout: bytes 0 and 1 give the device's chunk limit, bytes 2 to 5 the partition
        // size.
        val maxChunk = littleEndianUShort(data, 0)
        val partitionSize = littleEndianUInt(data, 2)
        // Limit the device's chunk size to what the transport can carry, if it reports a limit.
        val effectiveChunk = minOf(
            maxChunk.toInt(),
            reader.getStreamingOTAMaxChunkLength() ?: maxChunk.toInt(),
        )
        // A zero chunk size would make sendOneChunk send empty chunks without advancing offset.
        if (effectiveChunk <= 0) {
            terminate(
                StreamingOTAError.DeviceRejected(
                    Messenger.STREAMING_OTA_CMD_BEGIN.toUByte(),
                    (-1).toUByte(),
                    "no valid DATA chunk fits this transport",
                ),
            )
            return
        }
        if (imageData.size.toUInt() > partitionSize) {
            terminate(
                StreamingOTAError.DeviceRejected(
                    Messenger.STREAMING_OTA_CMD_BEGIN.toUByte(),
                    (-1).toUByte(),
                    "image exceeds reported partition size",
                ),
            )
            return
        }
        this.maxChunk = effectiveChunk
        val target = delegate
        dispatchMain { target?.streamingOTADidBegin(effectiveChunk.toUShort(), partitionSize) }
        // Sends the first chunk; later chunks are sent from write completions and
        // acknowledgements.
        pumpWrites()
    }

    private fun handleData(statusCode: UByte, data: ByteArray) {
        if (statusCode.toInt() != 0) {
            reject(Messenger.STREAMING_OTA_CMD_DATA, statusCode)
            return
        }
        // A short OK reply is ignored without ending the session.
        if (data.size < DATA_RESPONSE_LENGTH) return
        // Payload layout: bytes 0 to 3 hold the total bytes received, bytes 4 and 5 the last
        // acknowledged sequence.
        val totalReceived = littleEndianUInt(data, 0)
        val acknowledged = littleEndianUShort(data, 4)
        val acknowledgedValue = acknowledged.toInt()
        // The first acknowledgement of sequence 2 frees 3 chunks; later, a last value of 65535 and
        // a new value of 1 give (1 - 65535) and 0xFFFF = 2. Stale or duplicate values fall outside
        // 1..outstandingChunks and leave the window unchanged.
        val newlyAcknowledged = if (lastAckedSequence < 0) {
            acknowledgedValue + 1
        } else {
            (acknowledgedValue - lastAckedSequence) and 0xFFFF
        }
        if (newlyAcknowledged in 1..outstandingChunks) {
            outstandingChunks -= newlyAcknowledged
            lastAckedSequence = acknowledgedValue
        }
        // Recomputed on every reply, so it is true only while the latest reported total equals the
        // image size.
        finalAckReceived = totalReceived == imageData.size.toUInt()
        val total = imageData.size.toUInt()
        val target = delegate
        dispatchMain {
            target?.streamingOTADidProgress(totalReceived, total, acknowledged)
        }
        pumpWrites()
    }

    private fun handleEnd(statusCode: UByte) {
        endTimer?.cancel(false)
        endTimer = null
        if (statusCode.toInt() != 0) {
            reject(Messenger.STREAMING_OTA_CMD_END, statusCode)
            return
        }
        val target = delegate
        dispatchMain { target?.streamingOTADidComplete() }
        // Completion is posted before cleanup clears the delegate, which is safe because the
        // target was copied into a local.
        cleanup()
    }

    private fun reject(cmd: Int, statusCode: UByte) {
        terminate(
            StreamingOTAError.DeviceRejected(
                cmd.toUByte(),
                statusCode,
                STATUS_NAMES[statusCode] ?: "unknown",
            ),
        )
    }

    /**
     * Sends at most one chunk per call; the next call comes from that chunk's write completion or
     * from the next acknowledgement.
     */
    private fun pumpWrites() {
        if (transportWriteActive) return
        if (outstandingChunks >= DATA_ACK_WINDOW_CHUNKS) return
        if (offset >= imageData.size) {
            // END goes out only when every byte has been sent, the device reports the full size,
            // and no chunk is unacknowledged or still being written.
            if (finalAckReceived && outstandingChunks == 0 && inFlightWrites == 0) sendEnd()
            return
        }
        sendOneChunk()
    }

    private fun sendOneChunk() {
        try {
            val end = minOf(offset + maxChunk, imageData.size)
            val sessionGeneration = generation
            // Counters change before the send; the completion callback always returns through the
            // executor, so it cannot run before this method finishes.
            inFlightWrites += 1
            outstandingChunks += 1
            transportWriteActive = true
            reader.sendStreamingOTAFrame(
                Messenger.streamingOTAData(seq, imageData.copyOfRange(offset, end)),
            ) { error ->
                executor.execute {
                    if (generation == sessionGeneration) {
                        handleDataWriteCompletion(end, error)
                    }
                }
            }
            // Advanced only after the send call returns; if it throws, the session terminates
            // instead.
            offset = end
            seq = (seq + 1u).toUShort()
        } catch (error: Throwable) {
            terminate(StreamingOTAError.TransportError(error))
        }
    }

    private fun handleDataWriteCompletion(endOffset: Int, error: Throwable?) {
        inFlightWrites = (inFlightWrites - 1).coerceAtLeast(0)
        transportWriteActive = false
        if (error != null) {
            terminate(StreamingOTAError.TransportError(error))
            return
        }
        // maxOf keeps the reported upload count from going backwards.
        completedOffset = maxOf(completedOffset, endOffset)
        val uploaded = completedOffset.toUInt()
        val total = imageData.size.toUInt()
        val target = delegate
        dispatchMain { target?.streamingOTADidSendBytes(uploaded, total) }
        pumpWrites()
    }

    private fun sendEnd() {
        // Acknowledgements that arrive after the final one can call pumpWrites again, and this
        // flag stops a second END from being sent.
        if (endSent) return
        endSent = true
        val sessionGeneration = generation
        try {
            reader.sendStreamingOTAFrame(Messenger.streamingOTAEnd) { error ->
                if (error != null) {
                    executor.execute {
                        if (generation == sessionGeneration) {
                            terminate(StreamingOTAError.TransportError(error))
                        }
                    }
                }
            }
        } catch (error: Throwable) {
            terminate(StreamingOTAError.TransportError(error))
            return
        }
        // Captures the generation so a timer left over from an ended session does nothing.
        endTimer = executor.schedule(
            {
                if (generation == sessionGeneration) {
                    terminate(StreamingOTAError.EndTimeout)
                }
            },
            END_TIMEOUT_SECONDS,
            TimeUnit.SECONDS,
        )
    }

    private fun terminate(error: StreamingOTAError) {
        report(error, delegate)
        cleanup()
    }

    /**
     * Detaches the client from the reader without running cleanup, since start had not yet changed
     * any session fields.
     */
    private fun rejectStart(error: StreamingOTAError) {
        report(error, delegate)
        reader.clearStreamingOTAClient(this)
    }

    private fun report(error: StreamingOTAError, target: StreamingOTAClientDelegate?) {
        dispatchMain { target?.streamingOTADidFail(error) }
    }

    private fun dispatchMain(block: () -> Unit) {
        mainHandler.post { block() }
    }

    /**
     * Can run more than once for a session; the later calls only cancel timers that are already
     * null and reset fields that are already reset.
     */
    private fun cleanup() {
        beginTimer?.cancel(false)
        endTimer?.cancel(false)
        beginTimer = null
        endTimer = null
        // The identity checks leave observers installed by some other session on the reader
        // untouched.
        if (reader.streamingOTAFrameObserver === frameObserver) {
            reader.streamingOTAFrameObserver = null
        }
        if (reader.streamingOTAErrorObserver === errorObserver) {
            reader.streamingOTAErrorObserver = null
        }
        frameObserver = null
        errorObserver = null
        imageData = ByteArray(0)
        expectedSha = ByteArray(0)
        version = ""
        maxChunk = 0
        seq = 0u
        offset = 0
        completedOffset = 0
        inFlightWrites = 0
        outstandingChunks = 0
        lastAckedSequence = -1
        transportWriteActive = false
        finalAckReceived = false
        endSent = false
        isActive = false
        // Invalidates callbacks and timers still queued for this session.
        generation += 1
        delegate = null
        reader.clearStreamingOTAClient(this)
    }
}
