package com.quaveno.helios_sdk.streamingota

/**
 * Errors returned by [StreamingOTAClient].
 */
public sealed class StreamingOTAError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The firmware image failed validation. */
    public data class InvalidImage(public val reason: String) :
        StreamingOTAError("invalid image: $reason")

    /** Another streaming session is already in progress. */
    public data object AlreadyInProgress :
        StreamingOTAError("another streaming OTA session is already in progress")

    /** The transport failed; wraps the original error as the cause. */
    public data class TransportError(public val underlying: Throwable) :
        StreamingOTAError("transport error: ${underlying.message}", underlying)

    /** The reader is not connected. */
    public data object NotConnected : StreamingOTAError("reader not connected")

    /** Device didn't respond to BEGIN in time. */
    public data object BeginTimeout :
        StreamingOTAError("device did not respond to BEGIN in time")

    /** Device didn't respond to END in time. */
    public data object EndTimeout :
        StreamingOTAError("device did not respond to END in time")

    /** Device rejected a command with the given status. */
    public data class DeviceRejected(
        public val cmd: UByte,
        public val status: UByte,
        public val deviceMessage: String,
    ) : StreamingOTAError(
        "device rejected 0x%02X with status 0x%02X (%s)".format(cmd.toInt(), status.toInt(), deviceMessage),
    )
}
