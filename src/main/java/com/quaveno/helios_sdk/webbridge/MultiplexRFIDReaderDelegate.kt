/*
 * Lets one reader drive several RFIDReaderDelegate listeners at once by wrapping a fixed list and
 * forwarding each callback, with the same argument object, to every entry. Delivery is synchronous
 * on the calling thread. If one delegate throws, the loop stops, so delegates later in the list
 * miss that callback. An empty list turns every callback into a no-op.
 */
package com.quaveno.helios_sdk.webbridge

import com.quaveno.helios_sdk.RFIDReaderDelegate
import com.quaveno.helios_sdk.RFIDTag

// Broadcasts every RFIDReaderDelegate callback to multiple delegates, in list order.
class MultiplexRFIDReaderDelegate(
    private val delegates: List<RFIDReaderDelegate>
) : RFIDReaderDelegate {

    override fun rfidReaderDidConnect() { delegates.forEach { it.rfidReaderDidConnect() } }
    override fun rfidReaderDidBecomeReady() { delegates.forEach { it.rfidReaderDidBecomeReady() } }
    override fun rfidReaderDidDisconnect() { delegates.forEach { it.rfidReaderDidDisconnect() } }
    override fun rfidReaderDidReceiveMessage(message: Any) {
        delegates.forEach { it.rfidReaderDidReceiveMessage(message) }
    }
    override fun rfidReaderDidStartScanning() { delegates.forEach { it.rfidReaderDidStartScanning() } }
    override fun rfidReaderDidStopScanning() { delegates.forEach { it.rfidReaderDidStopScanning() } }
    override fun rfidReaderDidReadTag(tag: RFIDTag) { delegates.forEach { it.rfidReaderDidReadTag(tag) } }
    override fun rfidReaderDidEncounteredError(error: Throwable) {
        delegates.forEach { it.rfidReaderDidEncounteredError(error) }
    }
    override fun rfidReaderDidReceiveRawData(data: ByteArray) {
        delegates.forEach { it.rfidReaderDidReceiveRawData(data) }
    }
}
