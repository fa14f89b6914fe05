package com.quaveno.helios_sdk.webbridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.quaveno.helios_sdk.RFIDReader
import com.quaveno.helios_sdk.RFIDReaderDelegate
import com.quaveno.helios_sdk.RFIDReaderError
import com.quaveno.helios_sdk.RFIDReaderModel
import com.quaveno.helios_sdk.RFIDTag
import com.quaveno.helios_sdk.constants.READ_TAG_DATA
import com.quaveno.helios_sdk.constants.commandCodeToName
import com.quaveno.helios_sdk.toHex
import com.quaveno.helios_sdk.transport.TransportType

import org.json.JSONException
import org.json.JSONObject

/**
 * Bridges a native [RFIDReader] to JavaScript code running inside a WebView.
 *
 * The bridge exposes a small two-way message channel between the page's JS
 * (which runs inside the WebView) and the native SDK hosted by the parent app.
 * Commands come in via the JS-added interface and are forwarded to the current
 * [RFIDReader]; events go back out by calling global functions defined by the
 * injected bridge script.
 *
 * @property context Used to build transports.
 */
class RFIDReaderWebBridge @JvmOverloads constructor(
    private val context: Context,
    /**
     * Name of the JS-exposed interface (`window.<handlerName>.postMessage`).
     */
    val handlerName: String = "rfidBridge",
    /** Queried on every command, so a swapped reader continues to be controlled. */
    private val readerProvider: () -> RFIDReader?,
    /**
     * Additional delegates to fan events to (in addition to the bridge itself).
     */
    private val additionalDelegates: List<RFIDReaderDelegate> = emptyList(),
    /**
     * Callback fired when a `connect` command constructs a new reader.
     */
    private val onReaderCreated: ((RFIDReader) -> Unit)? = null,
    /**
     * Optional scanner the bridge will use for `startDeviceScan` /
     * `stopDeviceScan`. Pass `null` to reject `startDeviceScan` with a
     * "not available" error.
     */
    private val deviceScanner: RFIDReaderDeviceScanner? = null,
) : RFIDReaderDelegate {

    private val tag = "[RFIDReaderWebBridge]"

    private var webView: WebView? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private var attachedReader: RFIDReader? = null
    private var originalDelegate: RFIDReaderDelegate? = null

    /** readTagMemoryBank requests waiting for the tag the reader reads, oldest first. */
    internal val pendingTagReads = ArrayDeque<String>()

    /** Currently active reader (may be null when JS hasn't sent `connect` yet). */
    val reader: RFIDReader?
        get() = readerProvider()

    /**
     * Attach the bridge to a WebView: registers the JS-side message handler
     * via `WebViewCompat.addDocumentStartJavaScript`, which WebView injects
     * at the start of every new document *before* the page's own JavaScript
     * runs.
     *
     * If the underlying WebView doesn't support `DOCUMENT_START_SCRIPT`,
     * the host must call [injectScript] from its own
     * `WebViewClient.onPageStarted` / `onPageFinished` callbacks.
     */
    fun installOn(webView: WebView) {
        this.webView = webView
        webView.settings.javaScriptEnabled = true
        // Ensure we don't accumulate stale interfaces from a prior install.
        webView.removeJavascriptInterface(handlerName)
        webView.addJavascriptInterface(nativeInterface, handlerName)
        // If the WebView supports DOCUMENT_START_SCRIPT, the script is installed
        // before any page JS runs. If not, the host must call `injectScript`
        // at lifecycle points (see the function doc).
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(
                webView,
                RFIDReaderBridgeScript.source(handlerName),
                setOf("*"),
            )
        } else {
            Log.w(tag,
                "DOCUMENT_START_SCRIPT unsupported on this WebView. " +
                "Call bridge.injectScript() from your WebViewClient.onPageStarted / onPageFinished.")
        }
    }

    /**
     * Detach the bridge from the WebView (removes the JS interface and the
     * reader's tracking registration). After this, calling [injectScript] is
     * a no-op.
     */
    fun uninstall() {
        webView?.removeJavascriptInterface(handlerName)
        detachFromReader()
        webView = null
    }

    /**
     * Re-injects the bridge JS. Call from your `WebViewClient.onPageFinished`
     * when navigating between origins (which replaces the JS context).
     */
    fun injectScript() {
        val view = webView ?: return
        mainHandler.post {
            view.evaluateJavascript(RFIDReaderBridgeScript.source(handlerName), null)
        }
    }

    /**
     * Attach the tracking delegate to the active reader so we can re-emit
     * connect / ready / disconnect / message / scan / tag events to JS.
     * Safe to call before every command — no-op if already attached.
     */
    fun attachIfNeeded() {
        val current = reader ?: return
        if (current === attachedReader) return
        detachFromReader()
        originalDelegate = current.delegate
        current.delegate = MultiplexRFIDReaderDelegate(listOfNotNull(originalDelegate, this))
        attachedReader = current
    }

    private fun detachFromReader() {
        val current = attachedReader
        if (current != null) {
            originalDelegate?.let { current.delegate = it }
        }
        attachedReader = null
        originalDelegate = null
    }

    // -------------------------------------------------------------------------
    // JS -> native plumbing
    //
    // The injected bridge script wraps every command as:
    //   window.<handlerName>.postMessage(JSON.stringify({method, args, requestId}))
    // That message lands in [nativeInterface.postMessage], which parses the
    // JSON and posts to the main thread, where RFIDReaderWebBridgeCommands.dispatch
    // handles it by `method`.
    // -------------------------------------------------------------------------

    private val nativeInterface = object {
        @JavascriptInterface
        fun postMessage(json: String) {
            val message: JSONObject
            try {
                message = JSONObject(json)
            } catch (e: JSONException) {
                Log.w(tag, "Bad JSON from JS: ${e.message}")
                return
            }
            val method = message.optString("method", "")
            val args = message.optJSONObject("args") ?: JSONObject()
            val requestId: String? = if (message.isNull("requestId")) null
                else message.optString("requestId", "").takeIf { it.isNotEmpty() }
            mainHandler.post {
                RFIDReaderWebBridgeCommands.dispatch(this@RFIDReaderWebBridge, method, args, requestId)
            }
        }
    }

    // -------------------------------------------------------------------------
    // Resolve / reject / emit — native -> JS
    //
    // The injected bridge script defines `window.__rfidBridgeResolve({...})`
    // and `window.__rfidBridgeEmit({...})`. We just evaluate JS that calls the
    // corresponding global with a matching JSON payload. See
    // [RFIDReaderBridgeScript.source] for the page-side definition.
    // -------------------------------------------------------------------------

    /** Resolve a JS promise (or callback) for `requestId`. Nothing is sent when it is null. */
    internal fun resolve(requestId: String?, result: Any?) {
        if (requestId == null) return
        val payload = JSONObject().apply {
            put("requestId", requestId)
            put("ok", true)
            put("result", result ?: JSONObject.NULL)
        }
        dispatchToJs("__rfidBridgeResolve", payload)
    }

    /** Reject a JS promise (or callback) for `requestId`. */
    internal fun reject(requestId: String?, message: String) {
        if (requestId == null) return
        val payload = JSONObject().apply {
            put("requestId", requestId)
            put("ok", false)
            put("error", message)
        }
        dispatchToJs("__rfidBridgeResolve", payload)
    }

    /** Emit an event to the JS-side listeners. */
    internal fun emit(event: String, data: Any?) {
        val payload = JSONObject().apply {
            put("event", event)
            put("data", data ?: JSONObject.NULL)
        }
        dispatchToJs("__rfidBridgeEmit", payload)
    }

    private fun dispatchToJs(function: String, payload: JSONObject) {
        val js = "window.$function && window.$function($payload);"
        mainHandler.post {
            webView?.evaluateJavascript(js, null)
        }
    }

    // -------------------------------------------------------------------------
    // Connection lifecycle (called by RFIDReaderWebBridgeCommands)
    // -------------------------------------------------------------------------

    /**
     * Connects a reader described by `args.model` / `args.transport`.
     * If a reader already exists, simply (re)connects it; otherwise constructs
     * a fresh one with the multiplexed delegate.
     */
    internal fun handleConnect(args: JSONObject, requestId: String?) {
        val existing = reader
        if (existing != null) {
            attachIfNeeded()
            if (existing.isConnected) {
                emit("connect", JSONObject.NULL)
                rfidReaderDidBecomeReady()
            } else {
                existing.connect()
            }
            resolve(requestId, null)
            return
        }

        val model: RFIDReaderModel = try {
            RFIDReaderWebBridgeCommands.parseModel(args)
        } catch (e: RFIDBridgeError) {
            reject(requestId, e.bridgeMessage)
            return
        }

        val name = Args.optString(args, "name")
        val transportArgs = args.optJSONObject("transport")
            ?: return reject(requestId, "Missing 'transport' configuration.")

        val transport: TransportType = try {
            RFIDReaderWebBridgeCommands.parseTransport(context, transportArgs)
        } catch (e: RFIDBridgeError) {
            reject(requestId, e.bridgeMessage)
            return
        } catch (t: Throwable) {
            reject(requestId, t.message ?: "Invalid transport configuration.")
            return
        }

        val delegate = MultiplexRFIDReaderDelegate(
            listOf<RFIDReaderDelegate>(this) + additionalDelegates
        )

        val newReader = RFIDReader(
            model = model,
            name = name,
            transport = transport,
            delegate = delegate,
        )
        // Track the new reader; the additional delegates stand in as its
        // original delegate when the bridge detaches.
        attachedReader = newReader
        originalDelegate = when {
            additionalDelegates.isEmpty() -> null
            additionalDelegates.size == 1 -> additionalDelegates.first()
            else -> MultiplexRFIDReaderDelegate(additionalDelegates)
        }

        mainHandler.post {
            onReaderCreated?.invoke(newReader)
            newReader.connect()
            resolve(requestId, null)
        }
    }

    internal fun handleDisconnect(requestId: String?) {
        attachIfNeeded()
        val current = reader ?: return resolve(requestId, null)
        mainHandler.post {
            current.disconnect()
        }
        resolve(requestId, null)
    }

    internal fun startDeviceScan(requestId: String?) {
        val scanner = deviceScanner
            ?: return reject(requestId, "Device scanning is not available on this host.")
        scanner.startScan { device ->
            emit("deviceFound", JSONObject().apply {
                put("identifier", device.identifier)
                put("name", device.name)
            })
        }
        resolve(requestId, null)
    }

    internal fun stopDeviceScan(requestId: String?) {
        deviceScanner?.stopScan()
        resolve(requestId, null)
    }

    // -------------------------------------------------------------------------
    // RFIDReaderDelegate — re-emit reader events to JS
    // -------------------------------------------------------------------------

    override fun rfidReaderDidConnect() {
        emit("connect", JSONObject.NULL)
    }

    override fun rfidReaderDidBecomeReady() {
        val r = reader
        emit("ready", JSONObject().apply {
            r?.model?.rawValue?.let { put("model", it) }
            r?.name?.let { put("name", it) }
            r?.serialNumber?.let { put("serialNumber", it) }
            r?.version?.let { put("version", it) }
        })
    }

    override fun rfidReaderDidDisconnect() {
        emit("disconnect", JSONObject.NULL)
    }

    override fun rfidReaderDidReceiveMessage(message: Any) {
        if (message is RFIDTag) pendingTagReads.removeFirstOrNull()?.let { resolve(it, RFIDReaderWebBridgeSerialization.serializeTag(message)) }
        emit("message", RFIDReaderWebBridgeSerialization.serializeMessage(message))
    }

    override fun rfidReaderDidStartScanning() {
        emit("scanStart", JSONObject.NULL)
    }

    override fun rfidReaderDidStopScanning() {
        emit("scanStop", JSONObject.NULL)
    }

    override fun rfidReaderDidReadTag(tag: RFIDTag) {
        emit("tag", RFIDReaderWebBridgeSerialization.serializeTag(tag))
    }

    override fun rfidReaderDidEncounteredError(error: Throwable) {
        if (error is RFIDReaderError.ReaderError && error.cmd == commandCodeToName[READ_TAG_DATA.toUByte()]) {
            pendingTagReads.removeFirstOrNull()?.let { reject(it, error.message ?: error.toString()) }
        }
        emit("error", JSONObject().apply { put("message", error.message ?: error.toString()) })
    }

    override fun rfidReaderDidReceiveRawData(data: ByteArray) {
        emit("raw", data.toHex())
    }
}
