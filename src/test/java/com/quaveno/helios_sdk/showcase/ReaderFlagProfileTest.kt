/*
 * Checks that a reader-flag profile from remote config is applied to a connected reader, and that
 * a profile switching off both recovery transports is rejected. A local HttpServer, started once
 * for the class, serves whatever template currently holds, and the Firebase Remote Config URL
 * property points at it. The test connects over Wi-Fi and waits for the quiet profile's overrides
 * and its analytics log. It then swaps template and initialises FirebaseRuntime again so the cut
 * profile is fetched. Results are read from the FirebaseAnalytics log tag, and the reader's
 * overrides have to stay those of the first profile.
 */
package com.quaveno.helios_sdk.showcase

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.quaveno.helios_sdk.showcase.firebase.FirebaseRuntime
import com.quaveno.helios_sdk.standin.StandInReader
import com.quaveno.helios_sdk.standin.StandInServer
import com.quaveno.helios_sdk.standin.StandInTag
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** Remote config's reader-flag profile reaches the reader once it is connected, unless unsafe. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp")
class ReaderFlagProfileTest {
    @Test
    fun profile_is_applied_and_one_cutting_both_recovery_transports_is_refused() {
        val standIn = StandInReader(StandInTag.parseList("E28011700000020A1B2C3D4E").toMutableList())
        StandInServer(standIn).use { server ->
            val screen = openConnectedApp(server.port)
            // The quiet profile's two overrides arrive at the reader as two flags, each set to
            // false.
            screen.awaitThat("profile applied") { standIn.flagOverrides == mapOf(0x0E to false, 0x10 to false) }
            screen.awaitThat("applied logged") { profileResults().any { "profile_id=quiet" in it && "result=applied" in it } }

            // Writes the @Volatile field that the server thread reads, so the next fetch serves
            // the cut profile.
            template = template(mapOf("commBle" to false, "commUsb" to false), "cut")
            // Initialised again so that remote config is fetched from the swapped template.
            FirebaseRuntime.initialize(RuntimeEnvironment.getApplication())
            screen.awaitThat("refusal logged") { profileResults().any { "profile_id=cut" in it && "result=rejected" in it } }
            // Unchanged, because the rejected profile wrote nothing to the reader.
            assertEquals(mapOf(0x0E to false, 0x10 to false), standIn.flagOverrides)
            // Closed inside use, so the screen goes before the server closes.
            ComposeScreen.closeAll()
        }
    }

    /**
     * Keeps only the analytics messages for the profile-result event.
     */
    private fun profileResults() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }.filter { "reader_feature_profile_result" in it }

    companion object {
        private lateinit var server: HttpServer

        @Volatile
        private var template = template(mapOf("bms" to false, "hardwareBeep" to false), "quiet")

        /** A remote-config template that turns remote reader flags on with one profile for this app and firmware 1.2. */
        private fun template(overrides: Map<String, Boolean>, id: String): String {
            // remoteReaderFlags true turns the remote flag feature on for the app.
            val showcase = JSONObject().put("schemaVersion", 1)
                .put("features", JSONObject().put("developerTools", false).put("inventoryHeatmap", true).put("remoteReaderFlags", true))
            // The firmware range and the app family name the connected reader and this app, as the
            // class comment describes.
            val profile = JSONObject().put("id", id).put("firmwareRange", ">=1.2 <2").put("appFamilies", JSONArray().put("showcase-android"))
                .put("overrides", JSONObject(overrides))
            val flags = JSONObject().put("schemaVersion", 1).put("enabled", true).put("profiles", JSONArray().put(profile))
                .put("safety", JSONObject().put("requireRecoveryTransport", true).put("protectedFlags", JSONArray().put("commBle").put("commUsb")))
            // Both keys hold JSON strings nested inside the outer JSON object.
            return JSONObject()
                .put("helios_showcase_config_json", showcase.toString())
                .put("helios_reader_feature_flags_json", flags.toString())
                .toString()
        }

        @BeforeClass
        @JvmStatic
        fun serveTemplate() {
            // Port 0 lets the system pick a free port, which is read back below.
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/template") { exchange ->
                val body = template.toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            server.start()
            // Set before any test runs, so each Remote Config fetch in the class goes to this
            // server.
            System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, "http://127.0.0.1:${server.address.port}/template")
        }

        @AfterClass
        @JvmStatic
        fun stopTemplate() {
            // Cleared before stopping, so later test classes do not fetch from a dead server.
            System.clearProperty(FirebaseRemoteConfig.URL_PROPERTY)
            server.stop(0)
        }
    }
}
