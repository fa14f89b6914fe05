/*
 * Shared scaffolding for the reader tests. Tests check outcomes by reading
 * RecordingDelegate.events. awaitMain idles Robolectric's main looper before each check, so
 * callbacks posted there are recorded before the condition is tested. StandInSession connects the
 * reader in its constructor, so code using one can assume a reader that has already reported
 * ready.
 */
package com.quaveno.helios_sdk

import android.os.Looper
import com.quaveno.helios_sdk.standin.StandInReader
import com.quaveno.helios_sdk.standin.StandInServer
import com.quaveno.helios_sdk.standin.StandInTag
import com.quaveno.helios_sdk.transport.TransportType
import com.quaveno.helios_sdk.transport.WiFiTransportMode
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Records every delegate callback, in order. */
class RecordingDelegate : RFIDReaderDelegate {
    /**
     * Lifecycle callbacks are stored as fixed strings such as "connect" and "scanStop". Messages,
     * tags and errors are stored as the objects themselves, in the order they arrive.
     */
    val events = java.util.Collections.synchronizedList(mutableListOf<Any>())
    /**
     * This is whatever remains once the lifecycle strings, tags and errors are removed. A message
     * that is itself a String is removed as well.
     */
    val messages get() = events.filterNot { it is String || it is RFIDTag || it is Throwable }
    val tags get() = events.filterIsInstance<RFIDTag>()
    val errors get() = events.filterIsInstance<Throwable>()

    override fun rfidReaderDidConnect() { events += "connect" }
    override fun rfidReaderDidBecomeReady() { events += "ready" }
    override fun rfidReaderDidDisconnect() { events += "disconnect" }
    override fun rfidReaderDidReceiveMessage(message: Any) { events += message }
    override fun rfidReaderDidStartScanning() { events += "scanStart" }
    override fun rfidReaderDidStopScanning() { events += "scanStop" }
    override fun rfidReaderDidReadTag(tag: RFIDTag) { events += tag }
    override fun rfidReaderDidEncounteredError(error: Throwable) { events += error }
}

/** Runs the main looper until [done] holds, failing after [timeoutMs]. */
fun awaitMain(timeoutMs: Long = 5_000, what: String = "condition", done: () -> Boolean) {
    // The deadline is wall-clock time. The condition is checked after each idle, so it can pass on
    // the first round without sleeping.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
        Thread.sleep(10)
    }
}

/** A reader over Wi-Fi (TCP, no context) to port [port] on this machine. */
fun wifiReader(port: Int, delegate: RFIDReaderDelegate, mode: WiFiTransportMode = WiFiTransportMode.TCP) = RFIDReader(
    RFIDReaderModel.MARK3_HH7,
    "Test reader",
    TransportType.WiFi("127.0.0.1", tcpPort = port.toString(), udpPort = port.toString(), mode = mode, maxRetries = 1, retryInterval = 1),
    delegate,
)

/** The stand-in reader served on a free port, and an SDK reader connected to it and ready. */
class StandInSession(tags: String = "E28011700000020A1B2C3D4E:-52,E28011700000020A1B2C3D4F:-61") : AutoCloseable {
    // The tags are comma-separated EPC:RSSI pairs. The jobs tests expect the first tag to report
    // RSSI -52 and the second to report -61.
    val standIn = StandInReader(StandInTag.parseList(tags).toMutableList())
    val server = StandInServer(standIn)
    val delegate = RecordingDelegate()
    val reader = wifiReader(server.port, delegate)

    init {
        reader.connect()
        // The constructor blocks until "ready" is recorded, or fails after the default 5 seconds.
        awaitMain(what = "ready") { "ready" in delegate.events }
    }

    /** Sends with [call] and waits for the first new message of type [T]. */
    inline fun <reified T> ask(call: RFIDReader.() -> Unit): T {
        // Only events recorded after this index are searched, so an older message of the same type
        // from an earlier call cannot satisfy the wait.
        val before = delegate.events.size
        reader.call()
        var found: T? = null
        awaitMain(what = T::class.java.simpleName) {
            // Because of type erasure, a type such as Map<*, *> matches any map message, so the
            // first new map is returned.
            found = delegate.events.drop(before).filterIsInstance<T>().firstOrNull()
            found != null
        }
        // This is never null here, because awaitMain returns only after found has been set.
        return found!!
    }

    override fun close() {
        reader.disconnect()
        server.close()
    }
}

/**
 * Spaces are removed and each pair of hex digits becomes one byte. For example, "CA FE" gives 0xCA
 * and 0xFE, and values above 0x7F wrap to negative bytes.
 */
fun hex(text: String): ByteArray = text.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
