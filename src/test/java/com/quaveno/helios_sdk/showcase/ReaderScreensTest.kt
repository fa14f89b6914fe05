/*
 * Drives the Inventory, Location, Tag Memory and Terminal screens against a StandInReader holding
 * two tags, connected over Wi-Fi TCP. Each instance builds the reader, then the server, then opens
 * the connected app and moves to Home, so every test begins from Home with a live reader. Two
 * @After methods close the screens and the server. The reads helper takes a tag's read count from
 * the text just after its EPC. Tests compare those counts, and StandInReader fields such as
 * embeddedRead, tags and scanning, with what the UI triggered.
 */
package com.quaveno.helios_sdk.showcase

import com.quaveno.helios_sdk.standin.StandInReader
import com.quaveno.helios_sdk.standin.StandInServer
import com.quaveno.helios_sdk.standin.StandInTag
import com.quaveno.helios_sdk.toHex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The two EPCs differ only in their last hex digit.
 */
private const val TAG_A = "E28011700000020A1B2C3D4E"
private const val TAG_B = "E28011700000020A1B2C3D4F"

/** Inventory, Locate, Tag Memory and Terminal, with the stand-in reader connected over Wi-Fi. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp")
class ReaderScreensTest {
    @After
    fun closeApp() = ComposeScreen.closeAll()

    /**
     * EPC:RSSI pairs, so TAG_A reports -52 and TAG_B reports -61.
     */
    private val standIn = StandInReader(StandInTag.parseList("$TAG_A:-52,$TAG_B:-61").toMutableList())
    private val server = StandInServer(standIn)
    /**
     * Runs in the field initialiser after standIn and server, so connecting happens before each
     * test; the Back tap leaves the Device screen for Home.
     */
    private val screen = openConnectedApp(server.port).apply { click("Back", exact = true) }

    @After
    fun close() = server.close()

    /**
     * Finds the "Reads: " text right after the EPC's text and takes the number before the next
     * space. For example, "Reads: 7 ..." gives 7, and the result is 0 when the tag is not shown.
     */
    private fun reads(epc: String) = screen.texts().firstOrNull { it.startsWith("Reads: ") && screen.texts().indexOf(it) == screen.texts().indexOf(epc) + 1 }
        ?.removePrefix("Reads: ")?.substringBefore(" ")?.toInt() ?: 0

    @Test
    fun inventory_start_stop_clear_export_and_import() {
        // RSSI is asked for once its metadata switch is on.
        screen.click("Settings", exact = true)
        // Turns on the RSSI metadata switch.
        screen.click("RSSI", exact = true)
        screen.click("Back", exact = true)
        screen.click("Inventory", exact = true)
        screen.click("Start", exact = true)
        screen.await(TAG_B)
        screen.await("RSSI: -61 dBm")
        val first = reads(TAG_A)
        // Counts keep rising while inventory runs.
        screen.awaitThat("more reads") { reads(TAG_A) > first }
        screen.click("Stop", exact = true)
        screen.await("Start")
        // Stopping logs a session summary through analytics.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { "inventory_session_summary" in it.msg })
        val stopped = reads(TAG_A)
        // Waits 300 ms for any late reads; the count must not move after Stop.
        Thread.sleep(300)
        screen.settle()
        assertEquals(stopped, reads(TAG_A))

        screen.click("Export", exact = true)
        // Export shows the CSV as text, starting with its header row.
        val csv = screen.texts().first { it.startsWith("PC,EPC Len") }
        assertTrue(TAG_A in csv && TAG_B in csv)
        screen.click("Clear", exact = true)
        assertTrue(screen.has("Tags: 0"))
        assertTrue(screen.texts().none { it == TAG_A })
        screen.click("Import", exact = true)
        screen.await(TAG_A)
        assertTrue(screen.has("Tags: 2"))
        // A file in lower case names the same tags.
        screen.click("Clear", exact = true)
        // The lower-cased CSV is typed in before Import.
        screen.type("CSV", csv.lowercase())
        screen.click("Import", exact = true)
        screen.await(TAG_A)
    }

    @Test
    fun locate_reports_only_its_tag_and_sends_the_lighting_read() {
        screen.click("Location", exact = true)
        screen.type("EPC (hex)", "ABC")
        // Three hex digits is an odd count, so the error shows and Start stays disabled.
        assertTrue(screen.has("Enter an even number of hex characters"))
        assertFalse(screen.enabled("Start"))
        screen.type("EPC (hex)", TAG_B)
        screen.click("LED", exact = true)
        screen.click("Start", exact = true)
        // Only TAG_B's -61 dBm is shown, never TAG_A.
        screen.await("RSSI -61 dBm")
        assertFalse(screen.has(TAG_A))
        // Tag lighting params from Settings: bank Reserved, address 5, one word.
        assertEquals(Triple(0, 5, 1), standIn.embeddedRead)
        screen.click("Stop", exact = true)
        screen.await("Start")
        // scanning goes false once Stop reaches the reader.
        assertFalse(standIn.scanning)
    }

    @Test
    fun tag_memory_reads_writes_and_renames_a_tag() {
        screen.click("Tag Memory", exact = true)
        screen.type("Tag EPC (hex)", TAG_A)
        // Two words of four hex digits each.
        screen.type("Words to write (hex)", "BEEF0042")
        screen.click("Write words", exact = true)
        screen.await("Tag write updated")
        screen.click("Read", exact = true)
        screen.await("Read: BEEF0042")
        screen.type("New EPC (hex)", "30000001")
        screen.click("Write EPC", exact = true)
        // The reader's first tag, TAG_A, now carries the new EPC.
        screen.awaitThat("new EPC") { standIn.tags[0].epc.toHex() == "30000001" }
        screen.type("Tag EPC (hex)", "DEADBEEF")
        screen.click("Read", exact = true)
        screen.await("No tag found")
    }

    @Test
    fun terminal_sends_a_raw_frame_and_shows_the_answer() {
        screen.click("Terminal", exact = true)
        "FF0067".forEach { screen.click(it.toString(), exact = true, nth = -1) }
        // The keypad digits above were tapped one by one, taking the last match each time.
        screen.click("Send", exact = true)
        screen.await("> FF0067")
        // The expected reply is built by the same frame function. Its first and last bytes are
        // dropped for display, so an N-byte frame shows as N-2 spaced upper-case hex bytes.
        val answer = standIn.frame(0xFF, 0x67, byteArrayOf(1))
        val shown = answer.copyOfRange(1, answer.size - 1).joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
        screen.await("< $shown")
        // Back on the app's own delegate, the reader's answers reach the app again.
        screen.click("Back", exact = true)
        screen.click("Settings", exact = true)
        screen.click("Battery", exact = true)
        // The level shown is the one StandInReader answers, which shows that replies reach the app
        // again.
        screen.await("87")
    }
}
