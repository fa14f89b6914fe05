/*
 * Opens each destination from Home and waits for texts its screen shows. No reader is connected,
 * so every screen is checked in its idle state.
 */
package com.quaveno.helios_sdk.showcase

import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Each screen opens from Home through AppShell's navigation and shows its main content. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp")
class ShowcaseScreensTest {
    @After
    fun closeApp() = ComposeScreen.closeAll()

    private val screen = ComposeScreen.launch()

    /**
     * Clicks the exact label, then waits for each expected text in turn.
     */
    private fun open(entry: String, vararg shows: String) {
        screen.click(entry, exact = true)
        shows.forEach(screen::await)
    }

    @Test
    fun home_lists_every_destination() {
        // No server is started, so Home must report no reader before the destination list is
        // checked.
        screen.await("No reader connected")
        listOf("Device", "Inventory", "Location", "Tag Memory", "Terminal", "Mini Programs", "Settings", "Help")
            .forEach { assertTrue(it, screen.has(it)) }
    }

    @Test fun device() = open("Device", "BLE", "WiFi", "USB", "Not connected")
    @Test fun inventory() = open("Inventory", "Start", "Tags: 0", "Export")
    @Test fun location() = open("Location", "Start")
    @Test fun tag_memory() = open("Tag Memory", "Tag EPC (hex)", "Write EPC")
    @Test fun terminal() = open("Terminal", "Send")
    @Test fun mini_programs() = open("Mini Programs", "EZ Controller", "Add favorite")
    @Test fun help() = open("Help", "Email Support")

    @Test
    fun settings_and_each_detail() {
        open("Settings", "Protocol", "Reader Config", "System", "Tag Lighting Params", "Inventory Metadata")
        mapOf(
            "Battery" to "Waiting for battery data",
            "Firmware Upgrade" to "Firmware",
            "About Reader" to "Identity",
            "Legal & Regulatory" to "Regulatory Certification",
            "Feature Flags" to "Developer tools",
            "Network" to "Save to reader",
        ).forEach { (row, shows) ->
            screen.click(row, exact = true)
            screen.await(shows)
            screen.click("Back", exact = true)
            // Back must return to the Settings list, and this wait confirms it before the next row
            // is clicked.
            screen.await("Inventory Metadata")
        }
    }
}
