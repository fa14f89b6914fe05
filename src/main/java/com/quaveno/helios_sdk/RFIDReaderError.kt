/*
 * Sealed Exception hierarchy for reader failures; each subtype passes its description as the
 * message, and ReaderError may also carry a command string.
 */
package com.quaveno.helios_sdk

sealed class RFIDReaderError(message: String) : Exception(message) {
    class ReaderError(
        val cmd: String? = null,
        description: String,
    ) : RFIDReaderError(description)

    class TransportNotReady(description: String) : RFIDReaderError(description)

    class Unimplemented(description: String) : RFIDReaderError(description)
}
