/*
 * Tests the mini-program container opened by a deep link, and the JavaScript bridge inside it,
 * without running any script. RecordingWebViewShadow keeps every evaluated script in one shared
 * list. post finds the WebView in the window and calls the rfidBridge interface's postMessage with
 * a JSON request. sent, answer and events parse the resolve and emit calls back out of that list.
 * Tests post a request and then poll the list until its requestId or event shows up. close()
 * clears the list after each test, so scripts from one test never satisfy another test's waits.
 */
package com.quaveno.helios_sdk.showcase

import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import com.quaveno.helios_sdk.BlePeer
import com.quaveno.helios_sdk.standin.StandInReader
import com.quaveno.helios_sdk.standin.StandInServer
import com.quaveno.helios_sdk.standin.StandInTag
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView shadow, keeping every script the page is given rather than the last. */
@Implements(WebView::class)
class RecordingWebViewShadow : ShadowWebView() {
    /**
     * Appends under the list's own lock, the same lock that sent() and close() take, then leaves
     * the usual shadow behaviour to super.
     */
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        synchronized(scripts) { scripts += script }
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /**
         * Static, so scripts from every shadowed WebView collect here until close() clears them.
         */
        val scripts = mutableListOf<String>()
    }
}

/**
 * The mini-program container and its bridge. There is no JavaScript engine here, so the test plays
 * the page: it posts {method, args, requestId} to the rfidBridge interface as the injected script
 * does, and reads what the bridge evaluates back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp")
class MiniProgramBridgeTest {
    private val standIn = StandInReader(StandInTag.parseList("E28011700000020A1B2C3D4E").toMutableList())
    private val server = StandInServer(standIn)
    /**
     * The link carries an id, a name and a percent-encoded page URL. The name is the title the
     * tests wait for, and the decoded URL is what the WebView is expected to load.
     */
    private val link = "rfidreader://miniprogram?id=x&name=Counter&url=https%3A%2F%2Fcounter.example%2F"

    @After
    fun close() {
        ComposeScreen.closeAll()
        server.close()
        // Cleared under the same lock the writers use.
        synchronized(RecordingWebViewShadow.scripts) { RecordingWebViewShadow.scripts.clear() }
    }

    /**
     * Searches the view tree depth first and returns the first WebView it finds, or null when none
     * is shown, as after the container closes.
     */
    private fun webView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
        else -> null
    }

    /**
     * requestId defaults to the method name, so answer(method) finds the reply. Tests pass their
     * own id to tell repeated calls to the same method apart.
     */
    private fun ComposeScreen.post(method: String, args: JSONObject = JSONObject(), requestId: String = method) {
        // Reflection is used because the interface object's class is known only at run time. The
        // !! fails the test if no WebView is on screen.
        val page = shadowOf(webView(activity.window.decorView)!!).getJavascriptInterface("rfidBridge")
        page.javaClass.getMethod("postMessage", String::class.java).invoke(page, JSONObject().put("method", method).put("args", args).put("requestId", requestId).toString())
        // Lets the main looper run the bridge's work before the caller checks the scripts.
        settle()
    }

    /** The payloads the bridge gave the page through [function], as JSON. */
    private fun sent(function: String): List<JSONObject> = synchronized(RecordingWebViewShadow.scripts) {
        // Each matching script has the form window.fn(payload); and the text between the opening
        // call and the trailing ");" is parsed as JSON. A script with anything else after the call
        // would not parse.
        RecordingWebViewShadow.scripts.filter { "window.$function(" in it }
            .map { JSONObject(it.substringAfter("window.$function(").removeSuffix(");")) }
    }

    /**
     * lastOrNull means the newest reply for an id wins, so a reused id yields its latest answer.
     */
    private fun answer(requestId: String) = sent("__rfidBridgeResolve").lastOrNull { it.getString("requestId") == requestId }
    /**
     * Emit payloads carry an event name and a data object, which the tests read below.
     */
    private fun events(name: String) = sent("__rfidBridgeEmit").filter { it.getString("event") == name }

    @Test
    fun container_loads_the_program_and_asks_before_leaving() {
        // The deep link is the activity's launch intent, so the container opens straight away.
        val screen = ComposeScreen.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        screen.await("Counter")
        assertEquals("https://counter.example/", shadowOf(webView(screen.activity.window.decorView)!!).lastLoadedUrl)
        // Close asks before leaving: Stay keeps the program open, and Leave goes back Home.
        screen.click("Close")
        screen.await("Are you sure you want to leave \"Counter\"?")
        screen.click("Stay", exact = true)
        screen.await("Counter")
        screen.click("Close")
        screen.click("Leave", exact = true)
        screen.await("No reader connected")
        // Turning the device afterwards does not open the program again.
        val turned = ComposeScreen(screen.controller!!.recreate().get(), screen.controller).apply { settle() }
        turned.await("No reader connected")
        // The recreated window holds no WebView at all.
        assertEquals(null, webView(turned.activity.window.decorView))
    }

    @Test
    fun bridge_connects_streams_tags_and_rejects_bad_calls() {
        // Joined first, because the page connects over Wi-Fi later in this test.
        joinWifi()
        val screen = ComposeScreen.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        screen.await("Counter")
        screen.post("getState")
        screen.awaitThat("state") { answer("getState") != null }
        // Before connect, the result reports isConnected as false.
        assertEquals(false, answer("getState")!!.getJSONObject("result").getBoolean("isConnected"))
        screen.post("startAsyncInventory")
        screen.awaitThat("rejection") { answer("startAsyncInventory") != null }
        // Failures come back as an error string instead of a result.
        assertEquals("No active reader. Call connect() first.", answer("startAsyncInventory")!!.getString("error"))

        // tcpPort is passed as a string, and the bridge has to accept it for the ready event to
        // come.
        val transport = JSONObject().put("type", "wifi").put("host", "127.0.0.1").put("tcpPort", server.port.toString())
        screen.post("connect", JSONObject().put("model", "MARK3-HH7").put("name", "Bridge reader").put("transport", transport))
        // The connection is confirmed by the ready event, not by the reply to connect.
        screen.awaitThat("ready") { events("ready").isNotEmpty() }
        screen.post("nosuch")
        screen.awaitThat("unknown") { answer("nosuch") != null }
        assertEquals("Unknown method: nosuch", answer("nosuch")!!.getString("error"))

        screen.post("startAsyncInventory")
        screen.awaitThat("tag event") { events("tag").isNotEmpty() }
        // The tag event's data.epc is the single tag's EPC in upper-case hex.
        assertEquals("E28011700000020A1B2C3D4E", events("tag").first().getJSONObject("data").getString("epc"))
        screen.post("stopAsyncInventory")
        // Reads the EPC bank from word 2 for 6 words. In EPC Gen2, words 0 and 1 hold CRC and PC,
        // and 6 words are 12 bytes, which is the 24 hex digits of the EPC.
        val read = JSONObject().put("timeout", 1000).put("memoryBank", "epc").put("readAddress", 2).put("wordCount", 6)
        screen.post("readTagMemoryBank", read)
        screen.awaitThat("tag read") { answer("readTagMemoryBank") != null }
        assertEquals("E28011700000020A1B2C3D4E", answer("readTagMemoryBank")!!.getJSONObject("result").getString("epc"))
        // This selectData matches no tag's EPC, so the filtered read finds nothing.
        val absent = JSONObject().put("selectDataLength", "20").put("selectData", "DEADBEEF")
        // read.put changes read itself, so later requests built from read carry these filter
        // fields.
        screen.post("readTagMemoryBank", read.put("tagSingulationFlag", "filterEPC").put("tagSingulationData", absent), "missing")
        screen.awaitThat("read error") { answer("missing") != null }
        assertEquals("No tag found", answer("missing")!!.getString("error"))
        // A flag may come as its raw value; words where numbers or names belong are refused.
        screen.post("readTagMemoryBank", read.put("tagSingulationFlag", 1), "raw flag")
        screen.awaitThat("raw flag read") { answer("raw flag") != null }
        assertEquals("No tag found", answer("raw flag")!!.getString("error"))
        // Copied through toString, so the bad bank does not stay in read.
        screen.post("readTagMemoryBank", JSONObject(read.toString()).put("memoryBank", "EPCX"), "misspelt bank")
        screen.awaitThat("bank refused") { answer("misspelt bank") != null }
        assertEquals("Missing or invalid 'memoryBank'.", answer("misspelt bank")!!.getString("error"))
        // A word where the UInt32 address belongs is refused before any read is sent.
        screen.post("readTagMemoryBank", JSONObject(read.toString()).put("readAddress", "two"), "word address")
        screen.awaitThat("address refused") { answer("word address") != null }
        assertEquals("Missing or out-of-range UInt32 argument 'readAddress'.", answer("word address")!!.getString("error"))
        screen.post("setRegion", JSONObject().put("region", "CE_LOW"))
        // Each send is its own coroutine, so the read waits for the set's ack to keep their order.
        screen.awaitThat("region set") { events("message").any { "command=Region" in it.toString() } }
        screen.post("getRegion")
        screen.awaitThat("region message") {
            // Looks for a region message with a non-empty name that mentions CE, which is the
            // region just set.
            events("message").any { it.getJSONObject("data").optString("type") == "region" && it.getJSONObject("data").optString("name") != "" && "CE" in it.toString() }
        }

        // The reader the page made is the app's reader: leaving, Home shows it connected.
        screen.click("Close")
        screen.click("Leave", exact = true)
        screen.await("Connected to Bridge reader")
    }

    @Test
    fun device_scan_reports_found_readers() {
        val peer = BlePeer(standIn)
        val screen = ComposeScreen.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        screen.await("Counter")
        // Granted up front; this test answers no permission request.
        shadowOf(screen.activity.application).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
        screen.post("startDeviceScan")
        // Posted twice, and the single registered callback shows that a repeated start does not
        // open a second scan.
        screen.post("startDeviceScan")
        assertEquals(1, shadowOf(peer.adapter.bluetoothLeScanner).scanCallbacks.size)
        shadowOf(peer.adapter.bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(peer.device, null, -50, 0L))
        }
        screen.awaitThat("device found") { events("deviceFound").isNotEmpty() }
        val found = events("deviceFound").first().getJSONObject("data")
        // identifier is the peer's Bluetooth device address.
        assertEquals("C0:FF:EE:00:00:01", found.getString("identifier"))
        assertTrue(found.getString("name") == "Helios BLE")
        screen.post("stopDeviceScan")
        // Stopping unregisters the scan callback.
        assertEquals(0, shadowOf(peer.adapter.bluetoothLeScanner).scanCallbacks.size)
    }
}
