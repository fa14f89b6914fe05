package com.quaveno.helios_sdk.streamingota

/**
 * Observer interface for [StreamingOTAClient].
 *
 * [streamingOTADidSendBytes] and the deprecated [streamingOTADidQueueBytes]
 * have default implementations; the remaining callbacks must be implemented.
 */
public interface StreamingOTAClientDelegate {
    /** Called once the session has begun. */
    fun streamingOTADidBegin(maxChunk: UShort, partitionSize: UInt)

    /**
     * Called after bytes have been written to the transport. By default
     * forwards to [streamingOTADidQueueBytes] for older implementations.
     */
    @Suppress("DEPRECATION")
    fun streamingOTADidSendBytes(sent: UInt, totalBytes: UInt) {
        // Forwarding keeps implementations that override only the deprecated callback receiving
        // send counts. An implementation that overrides this method no longer reaches
        // streamingOTADidQueueBytes unless it calls super, so overriding both without that call
        // fires only the new one.
        streamingOTADidQueueBytes(sent, totalBytes)
    }

    /**
     * Back-compat alias for [streamingOTADidSendBytes]. Values now
     * represent bytes actually written to the transport.
     */
    @Deprecated("Use streamingOTADidSendBytes; values now represent completed transport writes")
    fun streamingOTADidQueueBytes(queued: UInt, totalBytes: UInt) {
    }

    /**
     * Called when the device acknowledges forward progress. `seqAck` is
     * the wire-level acknowledgement and [bytesWritten] the matching total.
     */
    fun streamingOTADidProgress(bytesWritten: UInt, totalBytes: UInt, seqAck: UShort)

    /** Called when the session has completed. */
    fun streamingOTADidComplete()

    /** Any non-recoverable failure mid-session. */
    fun streamingOTADidFail(error: StreamingOTAError)
}
