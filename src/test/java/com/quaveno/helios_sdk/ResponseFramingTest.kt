/*
 * Tests the SDK's frame parsing by playing the reader over a bare loopback socket. Each test
 * writes raw frames and waits until the RecordingDelegate shows the parsed result. The connection
 * is made lazily on the first use of peer, which connects the reader, accepts the socket and waits
 * for "connect". close() then disconnects the reader and closes the listener after each test.
 */
package com.quaveno.helios_sdk

import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Response frames written by hand to a loopback socket reach the delegate as parsed objects. */
@RunWith(RobolectricTestRunner::class)
class ResponseFramingTest {
    /**
     * Port 0 lets the system choose a free port. The socket listens only on loopback, with a
     * backlog of one.
     */
    private val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
    private val delegate = RecordingDelegate()
    private val reader = wifiReader(server.localPort, delegate)
    private val peer by lazy {
        reader.connect()
        // accept blocks until the reader's connect reaches the socket. Waiting for "connect"
        // ensures the SDK has reported the link before any frame is written.
        server.accept().also { awaitMain(what = "connect") { "connect" in delegate.events } }
    }

    /**
     * Each frame is converted with hex and written in order, then flushed once, so several frames
     * can arrive in a single read.
     */
    private fun write(vararg frames: String) = peer.getOutputStream().apply {
        frames.forEach { write(hex(it)) }
        flush()
    }

    @After
    fun close() {
        reader.disconnect()
        server.close()
    }

    @Test
    fun enciphered_region_reply_is_delivered_as_region() {
        write("FF 5A EF 89 FF FF EF B4 F7")
        awaitMain { RFIDReaderRegion.FCC in delegate.messages }
    }

    @Test
    fun module_status_reaches_error_with_its_text() {
        write("FF 00 00 28 04 00 25 AA")
        awaitMain { delegate.errors.isNotEmpty() }
        // single() also asserts that exactly one error was reported.
        val error = delegate.errors.single() as RFIDReaderError.ReaderError
        assertEquals("No tag found", error.message)
        assertEquals("READ_TAG_DATA", error.cmd)
    }

    @Test
    fun async_tag_report_reaches_read_tag_with_epc_and_rssi() {
        write("FF 00 15 AA 00 00 00 06 C4 01 10 30 00 E2 80 11 70 00 00 02 0A 1B 2C 3D 4E 12 34 41 63")
        awaitMain { delegate.tags.isNotEmpty() }
        val tag = delegate.tags.single()
        assertEquals("E28011700000020A1B2C3D4E", tag.epc.toHex())
        assertEquals(-60, tag.rssi)
        assertEquals(1, tag.antennaID?.toInt())
    }

    @Test
    fun frame_with_bad_crc_is_dropped_and_next_is_read() {
        // A temperature frame (key 0x04) whose CRC is broken; the SoC frame after it still arrives.
        write("FF 04 05 76 04 04 27 4C 21", "00 00 01 BA 00 00 57")
        // Seeing the SoC message shows the parser resynchronised after dropping the bad frame.
        awaitMain { delegate.messages.any { it == mapOf("soc" to 87) } }
        assertTrue(delegate.messages.none { it is Map<*, *> && "temperature" in it })
    }

    @Test
    fun split_and_concatenated_frames_are_each_delivered() {
        val both = hex("00 00 05 03 00 00 4D 79 4E 65 74" + "00 00 01 BA 00 00 57")
        // The first four bytes are written alone, then the rest after a pause. The first read
        // therefore holds part of a frame, and the second holds the rest of it plus the whole next
        // frame.
        peer.getOutputStream().apply { write(both, 0, 4); flush() }
        Thread.sleep(50)
        peer.getOutputStream().apply { write(both, 4, both.size - 4); flush() }
        // The wait needs exactly two messages, so any extra or duplicate delivery makes it time
        // out.
        awaitMain { delegate.messages.size == 2 }
        assertEquals(listOf(mapOf("network_ssid" to "MyNet"), mapOf("soc" to 87)), delegate.messages)
    }
}
