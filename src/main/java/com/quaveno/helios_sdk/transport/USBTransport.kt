/*
 * Carries bytes between the app and a USB CDC-ACM serial device through Android's USB host API.
 * connect locates the device, its control and data interfaces and bulk endpoints, opens and claims
 * them, sets the line coding and DTR, then stores the handles and sets ready before launching
 * readLoop on an IO coroutine scope. readLoop polls bulk IN and hands each chunk to the delegate,
 * while sendData writes under a lock through writeUsbPayload. disconnect clears ready to stop the
 * loop, drops DTR, releases everything and cancels the scope, which connect rebuilds on the next
 * call.
 */
package com.quaveno.helios_sdk.transport

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log
import com.quaveno.helios_sdk.RFIDReaderError
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * [TransportProtocol] over a USB CDC-ACM device, using an Android
 * [UsbDeviceConnection].
 *
 * The host application must already hold USB permission for the device;
 * [connect] only checks it and reports an error through the delegate when
 * it is missing.
 *
 * Reads run in a loop on [Dispatchers.IO] inside [scope]; [disconnect]
 * cancels the scope and a later [connect] starts a fresh one.
 */
class USBTransport @JvmOverloads constructor(
    private val context: Context,
    private var device: UsbDevice? = null,
    portName: String? = null,
    private val delegate: TransportDelegate,
    debug: Boolean = false
) : TransportProtocol {

    private val tag = "[USBTransport]"

    /**
     * Only created when debug is set, so every logger?.log call does nothing otherwise.
     */
    private val logger: TransportLogger? = if (debug) {
        TransportLogger(context, "USB", false)
    } else {
        null
    }

    /**
     * Uses the interface's default value unchanged.
     */
    override val maximumWriteValueLength: Int? get() = super.maximumWriteValueLength

    private val usbManager: UsbManager? =
        context.getSystemService(Context.USB_SERVICE) as? UsbManager

    private var connection: UsbDeviceConnection? = null
    private var controlInterface: UsbInterface? = null
    private var dataInterface: UsbInterface? = null
    private var bulkIn: UsbEndpoint? = null
    private var bulkOut: UsbEndpoint? = null
    /**
     * Serializes sendData calls so the chunks of two payloads never interleave on bulk OUT.
     */
    private val writeLock = Any()
    /**
     * Written by connect and disconnect on the caller's thread but read by readLoop on an IO
     * thread, so it must be volatile.
     */
    @Volatile
    private var ready = false

    /**
     * Both are vars because a cancelled scope cannot launch again; connect replaces them after
     * disconnect has cancelled them.
     */
    private var job: Job = SupervisorJob()
    private var scope: CoroutineScope = CoroutineScope(Dispatchers.IO + job)

    // ── TransportProtocol ───────────────────────────────────────────────────

    /**
     * Opens the device, claims the CDC control and data interfaces,
     * configures the line coding and asserts DTR, then starts the read loop.
     * Every failure is reported through the delegate instead of thrown.
     */
    override fun connect() {
        // A repeated connect while connected does nothing, so no second read loop is started.
        if (ready) return
        // disconnect cancels the scope, which leaves this job inactive; a fresh job and scope are
        // needed before launching readLoop again.
        if (!job.isActive) {
            job = SupervisorJob()
            scope = CoroutineScope(Dispatchers.IO + job)
        }

        val mgr = usbManager
        if (mgr == null) {
            delegate.transportDidEncounteredError(
                IllegalStateException("USB service unavailable.")
            )
            return
        }

        // Without a device from the caller, pick the first attached one
        // with the reader's vendor id.
        val target = device ?: mgr.deviceList.values.firstOrNull {
            // Takes whichever matching device the manager's map yields first.
            it.vendorId == USB_VENDOR_ID
        } ?: run {
            delegate.transportDidEncounteredError(
                IllegalStateException("No USB device with VID=0x303A attached.")
            )
            return
        }

        if (!mgr.hasPermission(target)) {
            delegate.transportDidEncounteredError(
                SecurityException(
                    "USB permission not granted for ${target.deviceName}. " +
                        "Request it from the host app first."
                )
            )
            return
        }
        // Remembered so later reconnects reuse this device even if other matching ones are
        // attached.
        device = target

        val ctrl = findCdcControlInterface(target)
        val data = findCdcDataInterface(target)
        if (ctrl == null || data == null) {
            delegate.transportDidEncounteredError(
                IllegalStateException(
                    "CDC-ACM control/data interfaces are missing on ${target.deviceName}."
                )
            )
            return
        }
        val (bIn, bOut) = findBulkEndpoints(data)
        if (bIn == null || bOut == null) {
            delegate.transportDidEncounteredError(
                IllegalStateException("Bulk IN / OUT endpoints missing on CDC interface.")
            )
            return
        }

        val conn = mgr.openDevice(target)
        if (conn == null) {
            delegate.transportDidEncounteredError(
                IllegalStateException("openDevice returned null.")
            )
            return
        }

        // Passing true asks Android to detach any kernel driver bound to the interface.
        if (!conn.claimInterface(ctrl, true)) {
            conn.close()
            delegate.transportDidEncounteredError(
                IllegalStateException("Unable to claim the CDC control interface.")
            )
            return
        }
        if (!conn.claimInterface(data, true)) {
            // Each failure path undoes only what has already been claimed, in reverse order,
            // before closing.
            conn.releaseInterface(ctrl)
            conn.close()
            delegate.transportDidEncounteredError(
                IllegalStateException("Unable to claim the CDC data interface.")
            )
            return
        }
        if (!configureCdcAcm(conn, ctrl)) {
            conn.releaseInterface(data)
            conn.releaseInterface(ctrl)
            conn.close()
            delegate.transportDidEncounteredError(
                IllegalStateException("Unable to configure CDC-ACM and assert DTR.")
            )
            return
        }

        // Fields are assigned only after every step has succeeded, so a failed connect leaves them
        // null and ready false.
        connection = conn
        controlInterface = ctrl
        dataInterface = data
        bulkIn = bIn
        bulkOut = bOut
        ready = true

        // Both callbacks run synchronously on the caller's thread before the read loop starts.
        delegate.transportDidConnect()
        delegate.transportDidBecomeReady()

        scope.launch { readLoop() }
    }

    private fun readLoop() {
        // If disconnect nulled the fields before this coroutine ran, the loop never starts.
        val conn = connection ?: return
        val endpoint = bulkIn ?: return
        // At least 64 bytes: a maxPacketSize of 512 gives 512, while 16 gives 64.
        val buffer = ByteArray(endpoint.maxPacketSize.coerceAtLeast(64))
        while (scope.isActive && ready) {
            val n = try {
                // The 100 ms timeout makes the loop recheck ready and isActive regularly; a
                // timeout returns a negative count, which is ignored below.
                conn.bulkTransfer(endpoint, buffer, buffer.size, 100)
            } catch (t: Throwable) {
                Log.w(tag, "bulkTransfer(IN) failed: ${t.message}")
                -1
            }
            if (n > 0) {
                // Copied because buffer is reused by the next transfer.
                val chunk = buffer.copyOfRange(0, n)
                logger?.log(chunk, TransportLogger.Action.RECEIVE)
                // Delivered on the IO thread, not the thread that called connect.
                delegate.transportDidReceiveMessage(chunk)
            }
        }
    }

    override fun disconnect() {
        // Cleared first so readLoop exits and sendData throws before the handles are released.
        ready = false
        val conn = connection
        val control = controlInterface
        val data = dataInterface
        if (conn != null) {
            // DTR is dropped before the interfaces are released, while the control interface is
            // still claimed.
            if (control != null) setControlLineState(conn, control, dtr = false)
            if (data != null) conn.releaseInterface(data)
            if (control != null) conn.releaseInterface(control)
            conn.close()
        }
        connection = null
        controlInterface = null
        dataInterface = null
        bulkIn = null
        bulkOut = null

        // Runs even when nothing was connected, so the delegate is notified either way.
        delegate.transportDidDisconnect()
        scope.cancel()
    }

    /**
     * Writes [data] over the USB bulk OUT endpoint, repeating `bulkTransfer`
     * until every byte has been sent. Always returns `null`; responses
     * arrive through the read loop.
     */
    @Throws(RFIDReaderError.TransportNotReady::class, IOException::class)
    override fun sendData(data: ByteArray): ByteArray? {
        // An empty payload returns at once, without checking ready and without a delegate
        // callback.
        if (data.isEmpty()) return null
        if (!ready) {
            throw RFIDReaderError.TransportNotReady("USB transport is not ready to send data.")
        }
        val conn = connection ?: throw RFIDReaderError.TransportNotReady("USB device connection is unavailable.")
        val endpoint = bulkOut ?: throw RFIDReaderError.TransportNotReady("USB bulk OUT endpoint is unavailable.")

        synchronized(writeLock) {
            logger?.log(data, TransportLogger.Action.SEND)
            // The offset-taking bulkTransfer overload lets writeUsbPayload resume partway through
            // data without copying.
            writeUsbPayload(data) { offset: Int, length: Int ->
                conn.bulkTransfer(endpoint, data, offset, length, USB_WRITE_TIMEOUT_MS)
            }
        }
        // Reached only after all bytes were written; an IOException skips this callback.
        delegate.transportDidWriteMessage()
        return null
    }

    @Throws(RFIDReaderError.TransportNotReady::class, IOException::class)
    override fun sendData(data: ByteArray, completion: ((Throwable?) -> Unit)?): ByteArray? {
        // The completion gets null on success or the throwable on failure, and the throwable is
        // still rethrown to the caller.
        return try {
            val response = sendData(data)
            completion?.invoke(null)
            response
        } catch (t: Throwable) {
            completion?.invoke(t)
            throw t
        }
    }

    private fun configureCdcAcm(conn: UsbDeviceConnection, control: UsbInterface): Boolean {
        val lineCoding = cdcLineCoding(USB_BAUD_RATE)
        // A class request to the control interface, with wValue 0, wIndex set to the interface id
        // and the 7-byte line coding as payload.
        val lineCodingResult = conn.controlTransfer(
            CDC_REQUEST_TYPE,
            CDC_SET_LINE_CODING,
            0,
            control.id,
            lineCoding,
            lineCoding.size,
            USB_CONTROL_TIMEOUT_MS
        )
        // Only a transfer of all 7 bytes counts as success.
        if (lineCodingResult != lineCoding.size) {
            Log.w(tag, "SET_LINE_CODING failed: $lineCodingResult")
            return false
        }
        return setControlLineState(conn, control, dtr = true)
    }

    private fun setControlLineState(conn: UsbDeviceConnection, control: UsbInterface, dtr: Boolean): Boolean {
        // Only bit 0 (DTR) is ever set; bit 1 (RTS) stays clear whether DTR is on or off.
        val value = if (dtr) CDC_CONTROL_DTR else 0
        val result = conn.controlTransfer(
            CDC_REQUEST_TYPE,
            CDC_SET_CONTROL_LINE_STATE,
            value,
            control.id,
            null,
            0,
            USB_CONTROL_TIMEOUT_MS
        )
        if (result < 0) Log.w(tag, "SET_CONTROL_LINE_STATE failed: $result")
        // Any non-negative result, including 0 for this zero-length request, counts as success.
        return result >= 0
    }

    private fun findCdcControlInterface(device: UsbDevice): UsbInterface? {
        for (i in 0 until device.interfaceCount) {
            val ui = device.getInterface(i)
            // The first match is used.
            if (ui.interfaceClass == UsbConstants.USB_CLASS_COMM) return ui
        }
        return null
    }

    private fun findCdcDataInterface(device: UsbDevice): UsbInterface? {
        for (i in 0 until device.interfaceCount) {
            val ui = device.getInterface(i)
            // The first match is used.
            if (ui.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) return ui
        }
        return null
    }

    private fun findBulkEndpoints(ui: UsbInterface): Pair<UsbEndpoint?, UsbEndpoint?> {
        var bIn: UsbEndpoint? = null
        var bOut: UsbEndpoint? = null
        for (i in 0 until ui.endpointCount) {
            val ep = ui.getEndpoint(i)
            // Skips interrupt and other non-bulk endpoints.
            if (ep.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
            // Any bulk endpoint that is not IN is taken as OUT; if several exist in one direction,
            // the last one wins.
            if (ep.direction == UsbConstants.USB_DIR_IN) bIn = ep else bOut = ep
        }
        return bIn to bOut
    }

    companion object {
        /**
         * Unlike the other constants, this one is visible outside the class.
         */
        const val USB_VENDOR_ID = 0x303A
        private const val USB_BAUD_RATE = 115_200
        private const val USB_CONTROL_TIMEOUT_MS = 1000
        private const val USB_WRITE_TIMEOUT_MS = 1000
        /**
         * bmRequestType for a host-to-device, class-specific request addressed to an interface.
         */
        private const val CDC_REQUEST_TYPE = 0x21
        private const val CDC_SET_LINE_CODING = 0x20
        private const val CDC_SET_CONTROL_LINE_STATE = 0x22
        private const val CDC_CONTROL_DTR = 0x01
    }
}

// CDC line coding: little-endian baud rate, 1 stop bit, no parity, 8 data bits.
internal fun cdcLineCoding(baudRate: Int): ByteArray {
    // A non-positive rate throws IllegalArgumentException.
    require(baudRate > 0) { "baudRate must be positive" }

    // For 115200 (0x0001C200), the first four bytes are 0x00, 0xC2, 0x01, 0x00, least significant
    // byte first.
    return byteArrayOf(
        (baudRate and 0xFF).toByte(),
        ((baudRate ushr 8) and 0xFF).toByte(),
        ((baudRate ushr 16) and 0xFF).toByte(),
        ((baudRate ushr 24) and 0xFF).toByte(),
        0x00,
        0x00,
        0x08
    )
}

/**
 * Repeats write until data is fully sent, for example 100 bytes where write(0, 100) returns 64 and
 * write(64, 36) returns 36, giving a return value of 100.
 */
@Throws(IOException::class)
internal fun writeUsbPayload(
    data: ByteArray,
    write: (offset: Int, length: Int) -> Int
): Int {
    var offset = 0
    while (offset < data.size) {
        val remaining = data.size - offset
        val written = write(offset, remaining)
        // A zero or negative result, or a claim of more bytes than remained, stops the write with
        // an IOException that reports how far it got.
        if (written <= 0 || written > remaining) {
            throw IOException(
                "USB bulk write failed after $offset/${data.size} bytes (result=$written)."
            )
        }
        offset += written
    }
    return offset
}
