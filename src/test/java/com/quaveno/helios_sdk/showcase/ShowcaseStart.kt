package com.quaveno.helios_sdk.showcase

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host here, as the README says: Robolectric creates the manifest's
 * application and launches MainActivity as Android would; the screen is drawn to
 * target/showcase-home.png and its texts are printed. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ShowcaseStart {
    @Test
    fun start() {
        val screen = ComposeScreen.launch()
        screen.settle()
        val png = File("target/showcase-home.png")
        screen.snapshot(png)
        println("Showcase started; screen drawn to ${png.absolutePath}")
        screen.texts().forEach { println("  $it") }
    }
}
