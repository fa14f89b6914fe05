package com.quaveno.helios_sdk.transport

/**
 * Receives link events from a transport.
 */
interface TransportDelegate {

  /** Link connected. */
  fun transportDidConnect()

  /** Transport is ready to send data. */
  fun transportDidBecomeReady()

  /** Link went down. */
  fun transportDidDisconnect()

  /** Inbound byte payload received. */
  fun transportDidReceiveMessage(data: ByteArray)

  /** Outbound byte payload successfully sent. */
  fun transportDidWriteMessage()

  /** Transport-level error. */
  fun transportDidEncounteredError(error: Throwable)
}
