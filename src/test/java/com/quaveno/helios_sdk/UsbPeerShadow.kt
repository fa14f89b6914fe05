package com.quaveno.helios_sdk

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import com.quaveno.helios_sdk.standin.StandInReader
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

/**
 * Robolectric's USB connection shadow, with the reader's end of the bulk pipe: OUT transfers go to
 * the stand-in reader, and IN transfers return what it answers (or time out, as a quiet line does).
 */
@Implements(UsbDeviceConnection::class)
class UsbPeerShadow : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            peer?.receive(buffer.copyOfRange(offset, offset + length))
            return length
        }
        val answer = incoming.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        // An answer larger than the read is split over several reads.
        val n = minOf(answer.size, length)
        answer.copyInto(buffer, offset, 0, n)
        if (n < answer.size) incoming.put(answer.copyOfRange(n, answer.size))
        return n
    }

    companion object {
        private val incoming = LinkedBlockingQueue<ByteArray>()

        /** The reader at the other end of the cable. */
        var peer: StandInReader? = null
            set(value) {
                field = value
                incoming.clear()
                value?.send = { incoming.put(it) }
            }
    }
}
