/*
 * Drives the app's settings screens against a StandInReader that StandInServer serves on a local
 * port. A test sets the reader's fields directly, acts on the screen, then checks what the screen
 * saved into those fields or shows from them. JUnit builds a new instance for each test, so each
 * test gets its own reader holding one tag, its own server, and an app already on Settings after
 * the sections' first reads. Saves are checked by awaitThat polling reader fields. @After closes
 * the screens first and the server after them.
 */
package com.quaveno.helios_sdk.showcase

import android.content.Context
import com.quaveno.helios_sdk.standin.StandInReader
import com.quaveno.helios_sdk.standin.StandInServer
import com.quaveno.helios_sdk.standin.StandInTag
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Every settings screen reads from the stand-in reader, saves to it, and reads back. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2400dp")
class SettingsScreensTest {
    /**
     * parseList gets one EPC with no RSSI, so the tag takes the default -55. StandInReader takes a
     * MutableList, hence the copy.
     */
    private val standIn = StandInReader(StandInTag.parseList("E28011700000020A1B2C3D4E").toMutableList())
    private val server = StandInServer(standIn)
    private val screen = openConnectedApp(server.port).apply {
        click("Back", exact = true)
        click("Settings", exact = true)
        // The sections read the reader when they open; their answers land before the user acts.
        Thread.sleep(2_500)
        settle()
    }

    @After
    fun close() {
        ComposeScreen.closeAll()
        server.close()
    }

    /** Picks [option] in the picker row labelled [label]. */
    private fun pick(label: String, option: String) {
        screen.click(label, exact = true)
        screen.click(option, exact = true)
    }

    @Test
    fun protocol_refresh_save_and_read_back() {
        // The reader starts at session 1, so seeing Two proves that Refresh read this new value
        // rather than the first load's.
        standIn.session = 2
        screen.click("Refresh", exact = true)
        screen.await("Two")
        pick("Session", "Three")
        pick("Target", "BA")
        pick("Q Mode", "Static")
        // Each press raises the static Q value shown, and await fails unless it reaches 15, the
        // value the save below must write.
        repeat(12) { screen.click("Increase") }
        screen.await("15")
        pick("RF Mode", "345")
        screen.click("Save", exact = true)
        // Picking Three and 345 must reach the reader as session 3 and RF mode 0x2D; awaitThat
        // polls until both hold.
        screen.awaitThat("saved") { standIn.session == 3 && standIn.rfMode == 0x2D }
        assertEquals(listOf(0, 1), standIn.target.map { it.toInt() })
        // Q is stored as two bytes, a non-zero mode byte and then the value; a zero first byte
        // would make the reader store [0, 0] instead.
        assertEquals(listOf(1, 15), standIn.q.map { it.toInt() })
        // Read back: the reader's values show after a refresh.
        standIn.session = 0
        screen.click("Refresh", exact = true)
        screen.await("Zero")
    }

    @Test
    fun reader_config_save_and_refresh() {
        // The reader's entry 0x06 starts true, so toggling this row and saving must turn it false.
        screen.toggle("Record maximum RSSI")
        // nth chooses among the screen's Save buttons; the check below shows this is the one that
        // writes readerConfig.
        screen.click("Save", exact = true, nth = 1)
        screen.awaitThat("saved") { standIn.readerConfig[0x06] == false }
        // This change is made on the reader side. It must still be true after Refresh and Save, so
        // the screen has to have read it back rather than write its older false.
        standIn.readerConfig[0x08] = true
        screen.click("Refresh", exact = true, nth = 1)
        screen.click("Save", exact = true, nth = 1)
        screen.awaitThat("read back") { standIn.readerConfig[0x08] == true && standIn.readerConfig[0x06] == false }
    }

    @Test
    fun system_alert_mode_and_network_credentials() {
        // The reader's password has twelve characters yet shows as eight dots, so the mask does
        // not follow the real length.
        screen.await("StandInNet • ••••••••")
        pick("Notifications", "Beep")
        screen.click("Save", exact = true, nth = -1)
        // alertMode starts at 1, so picking Beep and saving the System section must write 2.
        screen.awaitThat("alert mode") { standIn.alertMode == 2 }

        screen.click("Network", exact = true)
        // Its own read of the credentials lands before the user types.
        Thread.sleep(1_500)
        screen.settle()
        screen.type("Network SSID", "A".repeat(32))
        // A 32-character SSID must leave the save button disabled.
        assertFalse(screen.enabled("Save to reader"))
        screen.type("Network SSID", "Lab")
        screen.click("Save to reader")
        screen.awaitThat("ssid saved") { standIn.ssid == "Lab" }
        // This value is changed on the reader, not typed, so seeing Upstairs proves that Reload
        // read it.
        standIn.ssid = "Upstairs"
        screen.click("Reload from reader")
        screen.await("Upstairs")
        // A reload that reads the same values back still replaces what was typed.
        screen.type("Network SSID", "Typed")
        screen.click("Reload from reader")
        // Polls until the typed text is gone, then checks that the reader's value took its place.
        screen.awaitThat("typed SSID replaced") { !screen.has("Typed") }
        screen.await("Upstairs")
    }

    @Test
    fun tag_lighting_address_must_be_hex() {
        screen.type("Read Address", "12G")
        // G is outside 0-F, so the field must show this error.
        screen.await("Must be hex 0-F")
        // Typed a digit at a time, the first digit is not padded out to eight.
        screen.type("Read Address", "1")
        assertFalse(screen.has("00000001"))
    }

    @Test
    fun battery_about_and_legal() {
        screen.click("Battery", exact = true)
        // 87% and 95% are the reader's starting charge and health. Setting batterySoc to 40 and
        // pressing Refresh battery must then show 40%.
        screen.await("87%")
        screen.await("95%")
        screen.await("Peak Performance Capability")
        standIn.batterySoc = 40
        screen.click("Refresh battery")
        screen.await("40%")
        screen.click("Back", exact = true)

        screen.click("About Reader", exact = true)
        // Each text comes from the reader's fields. They are the device name, the model, the last
        // eight bytes of hardwareSerial in hex, and the fourth, third and second four-byte groups
        // of hardwareVersion in hex. The list ends with the IPv4 address, the all-zero MAC and
        // temperature 35.
        listOf("Helios Stand-in", "MARK3-HH7", "0000000000000123", "01020000", "20261101", "20000001", "127.0.0.1", "00:00:00:00:00:00", "35 °C")
            .forEach(screen::await)
        screen.click("Back", exact = true)
        screen.click("Legal & Regulatory", exact = true)
        screen.await("RF Exposure")
    }

    @Test
    fun feature_flags_switch_reset_and_developer_tools() {
        // Sets the developer flag in the feature_flags preferences before the screen opens, so the
        // Developer tools section asserted below is present.
        screen.activity.getSharedPreferences("feature_flags", Context.MODE_PRIVATE).edit().putBoolean("featureFlag.developer", true).commit()
        screen.click("Feature Flags", exact = true)
        screen.await("Battery management")
        screen.toggle("Battery management")
        // The check ties this row to flag 0x0E, which defaults to on, so one toggle must store an
        // override of false.
        screen.awaitThat("flag off") { standIn.flagOverrides[0x0E] == false }
        // The row's first control is its Reset.
        screen.click("Battery management")
        // Reset must remove the override entirely, leaving the default, rather than set it back to
        // true.
        screen.awaitThat("flag reset") { 0x0E !in standIn.flagOverrides }
        assertTrue(screen.has("Developer tools"))
        screen.click("Send test crash report")
        // Either message passes, so the test holds whether or not crash reporting is available in
        // the build.
        assertTrue(screen.has("Crash reporting is not available in this build") || screen.has("Test crash report recorded"))
    }
}
