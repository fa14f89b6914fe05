/*
 * Tests the firmware upgrade flow: the Settings screen against FirmwareFeedServer, and
 * FirmwareUpgradeRunner driving a StandInReader over Wi-Fi or BLE. Each instance writes a
 * temporary feed directory holding a 40,000-byte image and a versions.json that lists it. Tests
 * start FirmwareFeedServer on that directory only when they need the feed, and add it to closing
 * so close() stops it before deleting the directory. Over Wi-Fi the reader is asked to fetch the
 * version itself. Over BLE the runner streams the image, and cancelling before or during the
 * stream decides whether the reader ever sees an OTA begin.
 */
package com.quaveno.helios_sdk.showcase

import com.quaveno.helios_sdk.BlePeer
import com.quaveno.helios_sdk.RFIDReader
import com.quaveno.helios_sdk.RFIDReaderModel
import com.quaveno.helios_sdk.RecordingDelegate
import com.quaveno.helios_sdk.awaitMain
import com.quaveno.helios_sdk.showcase.views.settings.FirmwareUpgradeRunner
import com.quaveno.helios_sdk.showcase.views.settings.FirmwareVersion
import com.quaveno.helios_sdk.showcase.views.settings.UpgradePath
import com.quaveno.helios_sdk.showcase.views.settings.UpgradeStage
import com.quaveno.helios_sdk.standin.FirmwareFeedServer
import com.quaveno.helios_sdk.standin.StandInReader
import com.quaveno.helios_sdk.standin.StandInServer
import com.quaveno.helios_sdk.transport.TransportType
import com.quaveno.helios_sdk.wifiReader
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Firmware upgrade from the published feed's stand-in, through the runner and the reader. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp")
class FirmwareUpgradeTest {
    /**
     * Files sit under firmware/ so that the file name matches the path in the listed URL.
     */
    private val root: File = Files.createTempDirectory("feed").toFile().apply {
        File(this, "firmware").mkdirs()
        // Each byte is its index times 31, truncated to a byte, so the content varies with
        // position; for example, index 9 gives 279, which is stored as 23.
        File(this, "firmware/1.3.0.bin").writeBytes(ByteArray(40_000) { (it * 31).toByte() })
        File(this, "firmware/versions.json").writeText(
            """[{"version":"1.3.0","url":"https://updates.example/firmware/1.3.0.bin","shortDesc":"Faster inventory"}]"""
        )
    }
    /**
     * Has the same fields as the JSON entry, so the runner can be started without going through
     * the feed list.
     */
    private val version = FirmwareVersion("1.3.0", "https://updates.example/firmware/1.3.0.bin", "Faster inventory")
    /**
     * No tags are needed; only the reader's OTA fields are checked.
     */
    private val standIn = StandInReader(mutableListOf())
    private val closing = mutableListOf<AutoCloseable>()

    @After
    fun close() {
        // Screens close first, then the servers, and the feed directory is removed last.
        ComposeScreen.closeAll()
        closing.forEach { it.close() }
        root.deleteRecursively()
    }

    /** A reader over BLE, its peer played by Robolectric's shadows and the stand-in. */
    private fun bleReader(): RFIDReader {
        val peer = BlePeer(standIn)
        val delegate = RecordingDelegate()
        // A BLE transport aimed at the peer's device address, with the delegate recording the
        // reader's events.
        val reader = RFIDReader(RFIDReaderModel.MARK3_HH7, "BLE reader", TransportType.Ble(RuntimeEnvironment.getApplication(), peer.device.address), delegate)
        reader.connect()
        peer.accept()
        // Tests wait for "ready" among the recorded events before starting an upgrade.
        awaitMain(what = "ready") { "ready" in delegate.events }
        return reader
    }

    @Test
    fun feed_down_then_retry_lists_the_versions() {
        val screen = ComposeScreen.launch()
        screen.click("Settings", exact = true)
        screen.click("Firmware Upgrade", exact = true)
        // No feed server runs yet, so the first load fails.
        screen.await("Couldn’t load firmware versions")
        // Started only after the failure, so the list can only come from Retry.
        closing += FirmwareFeedServer(root)
        screen.click("Retry", exact = true)
        screen.await("1.3.0 - Faster inventory")
    }

    @Test
    fun wifi_reader_fetches_the_version_itself() {
        val server = StandInServer(standIn).also { closing += it }
        val delegate = RecordingDelegate()
        val reader = wifiReader(server.port, delegate).apply { connect() }
        awaitMain(what = "ready") { "ready" in delegate.events }
        val runner = FirmwareUpgradeRunner()
        runner.start(version, UpgradePath.from(reader), reader)
        // Checked right after start(), so the Wi-Fi path has to set this message before start()
        // returns.
        assertEquals("Reader is fetching 1.3.0 over Wi-Fi. Watch the device.", runner.lastMessage)
        // No feed server runs in this test; the reader only receives the version to fetch.
        awaitMain(what = "OTA asked") { standIn.otaVersion == "1.3.0" }
        reader.disconnect()
    }

    @Test
    fun ble_reader_streams_the_downloaded_image_to_completion() {
        closing += FirmwareFeedServer(root)
        val reader = bleReader()
        val runner = FirmwareUpgradeRunner()
        runner.start(version, UpgradePath.from(reader), reader)
        // Waits for either end state with 20_000 as the limit, so a failed upgrade shows up as a
        // wrong message instead of a timeout.
        awaitMain(20_000, "upgrade done") { runner.stage == UpgradeStage.DONE || runner.stage == UpgradeStage.FAILED }
        assertEquals("Upgrade complete. Reader is rebooting.", runner.lastMessage)
        assertTrue(standIn.otaCompleted)
        // All 40,000 bytes of the image reached the reader.
        assertEquals(40_000u, runner.bytesWritten)
    }

    @Test
    fun cancel_while_downloading_never_begins_on_the_reader() {
        closing += FirmwareFeedServer(root)
        val reader = bleReader()
        val runner = FirmwareUpgradeRunner()
        runner.start(version, UpgradePath.from(reader), reader)
        // Cancelled immediately after start, while the image is still downloading.
        runner.cancel()
        // Two seconds pass on the main loop, giving a download that ignored the cancel time to
        // begin an OTA.
        val later = System.currentTimeMillis() + 2_000
        awaitMain(what = "time to download") { System.currentTimeMillis() > later }
        assertEquals("Cancelled by user", runner.lastMessage)
        // A null otaVersion means no OTA was ever begun.
        assertEquals(null, standIn.otaVersion)
    }

    @Test
    fun cancel_mid_way_aborts_on_the_reader() {
        closing += FirmwareFeedServer(root)
        // With at most 16 bytes per chunk, the 40,000-byte image needs at least 2,500 chunks,
        // which leaves room to cancel mid-stream.
        standIn.otaMaxChunk = 16
        val reader = bleReader()
        val runner = FirmwareUpgradeRunner()
        runner.start(version, UpgradePath.from(reader), reader)
        // Cancels only after some bytes are written, so the OTA is already under way on the
        // reader.
        awaitMain(what = "streaming") { (runner.bytesWritten ?: 0u) > 0u }
        runner.cancel()
        awaitMain(what = "abort seen") { standIn.otaAborted }
        assertEquals("Cancelled by user", runner.lastMessage)
        // The reader saw an abort and never reached completion.
        assertTrue(!standIn.otaCompleted)
    }
}
