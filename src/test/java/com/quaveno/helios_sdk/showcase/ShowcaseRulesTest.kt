/*
 * Checks app rules that need no reader. These cover which metadata an inventory asks for, how
 * favorites become launcher shortcuts and outlive their activity, how deep links open a program or
 * are ignored, and how remote config falls back to defaults and takes a fetched template. Tests
 * launch the app through ComposeScreen, and @After closes every screen. The remote-config test
 * runs an HttpServer on this machine and points FirebaseRemoteConfig.URL_PROPERTY at it for the
 * length of the test.
 */
package com.quaveno.helios_sdk.showcase

import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.quaveno.helios_sdk.RFIDReaderTagMetadata
import com.quaveno.helios_sdk.awaitMain
import com.quaveno.helios_sdk.showcase.viewmodel.SettingsState
import com.quaveno.helios_sdk.showcase.views.inventoryMetadata
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp")
class ShowcaseRulesTest {
    @After
    fun closeApp() = ComposeScreen.closeAll()

    @Test
    fun inventory_metadata_follows_the_return_flags() {
        val settings = SettingsState()
        // A default SettingsState asks for nothing, and the second argument alone adds
        // RETURN_RSSI.
        assertEquals(emptyList<RFIDReaderTagMetadata>(), inventoryMetadata(settings, false))
        assertEquals(listOf(RFIDReaderTagMetadata.RETURN_RSSI), inventoryMetadata(settings, true))
        settings.returnReadCount = true; settings.returnAntennaID = true; settings.returnFrequency = true
        settings.returnTimestamp = true; settings.returnPhaseValue = true; settings.returnDataLen = true
        // With all six return flags on and RSSI off, the list must equal entries minus NONE and
        // RETURN_RSSI in declaration order, so every other entry has to be requested by one of
        // these flags.
        assertEquals(RFIDReaderTagMetadata.entries - RFIDReaderTagMetadata.NONE - RFIDReaderTagMetadata.RETURN_RSSI,
            inventoryMetadata(settings, false))
    }

    @Test
    fun favorites_are_added_once_removed_and_kept_as_shortcuts() {
        val screen = ComposeScreen.launch()
        screen.click("Mini Programs", exact = true)
        // Adding the same favorite twice must leave one row and one shortcut.
        repeat(2) {
            screen.type("Name", "Stock")
            screen.type("URL", "https://stock.example/app")
            screen.click("Add favorite")
        }
        assertEquals(1, screen.texts().count { it == "https://stock.example/app" })
        val shortcuts = screen.activity.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts
        // The built-in EZ Controller stays first, and the new favorite follows it.
        assertEquals(listOf("EZ Controller", "Stock"), shortcuts.map { it.shortLabel.toString() })
        screen.click("Back", exact = true)
        screen.await("Stock")
        // Its shortcut's link reaches the running activity and opens that favorite.
        screen.controller!!.newIntent(shortcuts[1].intent)
        screen.settle()
        // Closing an opened favorite asks for confirmation by name before leaving.
        screen.click("Close")
        screen.await("Are you sure you want to leave \"Stock\"?")
        screen.click("Leave", exact = true)

        // A new activity reads the favorite back from storage.
        ComposeScreen.closeAll()
        val again = ComposeScreen.launch()
        again.await("Stock")
        again.click("Mini Programs", exact = true)
        again.click("Remove Stock")
        assertFalse(again.has("https://stock.example/app"))
        // Removing the favorite also removes its shortcut, leaving only EZ Controller.
        assertEquals(listOf("EZ Controller"), again.activity.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.map { it.shortLabel.toString() })
        again.click("Back", exact = true)
        assertFalse(again.has("Stock"))
    }

    @Test
    fun deep_link_opens_its_program_and_a_bad_one_is_ignored() {
        // The url parameter is percent-encoded. The screen must show the program's name and a
        // Close button.
        val link = Uri.parse("rfidreader://miniprogram?id=x&name=Counter&url=https%3A%2F%2Fcounter.example")
        val screen = ComposeScreen.launch(Intent(Intent.ACTION_VIEW, link))
        screen.await("Counter")
        assertTrue(screen.has("Close"))

        val home = ComposeScreen.launch()
        // A link with no name or url must leave Home as it was.
        home.controller!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("rfidreader://miniprogram?id=nothing")))
        home.settle()
        home.await("No reader connected")
    }

    @Test
    fun remote_config_reads_defaults_then_a_fetched_template() {
        // The test passes only if the app's start sets the defaults; without them getLong gives 0
        // and getBoolean false.
        ComposeScreen.launch()
        val config = FirebaseRemoteConfig.getInstance()
        assertEquals(1L, config.getLong("helios_config_schema_version"))
        assertTrue(config.getBoolean("helios_analytics_collection_enabled"))

        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/template") { exchange ->
            val body = """{"helios_analytics_collection_enabled": false}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, "http://127.0.0.1:${server.address.port}/template")
            var success: Boolean? = null
            config.fetchAndActivate().addOnCompleteListener { success = it.isSuccessful }
            // Task posts its listener to the main looper, so success stays null until awaitMain
            // lets that looper run.
            awaitMain { success != null }
            assertTrue(success!!)
            assertFalse(config.getBoolean("helios_analytics_collection_enabled"))
            // The template lacks the schema key, so getString falls back to the default and still
            // gives 1.
            assertEquals(1L, config.getLong("helios_config_schema_version"))

            System.clearProperty(FirebaseRemoteConfig.URL_PROPERTY)
            success = null
            config.fetchAndActivate().addOnCompleteListener { success = it.isSuccessful }
            awaitMain { success != null }
            // With the property cleared, fetchAndActivate fails at once as an offline fetch does,
            // so the task is not successful.
            assertFalse(success!!)
        } finally {
            // Cleared again in finally, so a failed assertion does not leave later tests fetching
            // from a stopped server.
            System.clearProperty(FirebaseRemoteConfig.URL_PROPERTY)
            server.stop(0)
        }
    }
}
