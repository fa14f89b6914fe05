/*
 * Callback interface for reader events; every method has an empty default body, so implementers
 * override only the events they need.
 */
package com.quaveno.helios_sdk

@Suppress("MemberVisibilityCanBePrivate")
interface RFIDReaderDelegate {
    fun rfidReaderDidConnect() {}
    fun rfidReaderDidBecomeReady() {}
    fun rfidReaderDidDisconnect() {}
    fun rfidReaderDidReceiveMessage(message: Any) {}
    fun rfidReaderDidStartScanning() {}
    fun rfidReaderDidStopScanning() {}
    fun rfidReaderDidReadTag(tag: RFIDTag) {}
    fun rfidReaderDidEncounteredError(error: Throwable) {}
    fun rfidReaderDidReceiveRawData(data: ByteArray) {}
}
