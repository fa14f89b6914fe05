/*
 * Hosts a web page inside Compose and links it to the RFID reader through a JavaScript bridge. A
 * ReaderManager, an RFIDReaderWebBridge and a configured WebView are remembered, so recomposition
 * reuses them. Page start and finish events update the controller's loading and history flags. The
 * controller's navigation callbacks drive that same WebView. The URL loads when the effect first
 * runs, and on dispose the bridge is removed before the WebView is stopped and destroyed.
 */
package com.quaveno.helios_sdk.showcase.views.miniprograms

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.quaveno.helios_sdk.showcase.core.ReaderManager
import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import com.quaveno.helios_sdk.showcase.viewmodel.InventoryState
import com.quaveno.helios_sdk.showcase.viewmodel.SettingsState
import com.quaveno.helios_sdk.webbridge.BLEDeviceScanner
import com.quaveno.helios_sdk.webbridge.RFIDReaderWebBridge

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun BridgedWebView(
    url: String,
    controller: MiniProgramWebController,
    appState: AppState,
    settingsState: SettingsState,
    inventoryState: InventoryState,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val readerManager = remember { ReaderManager(appState, settingsState, inventoryState) }
    // The bridge reads the reader lazily through appState, and stores any reader it creates back
    // into appState.reader, so readerProvider returns that reader afterwards.
    val bridge = remember {
        RFIDReaderWebBridge(
            context = context,
            readerProvider = { appState.reader },
            additionalDelegates = listOf(readerManager),
            onReaderCreated = { appState.reader = it },
            deviceScanner = BLEDeviceScanner(context),
        )
    }

    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            // Keeps the default user agent and appends a marker token that page scripts can read.
            settings.userAgentString = settings.userAgentString + " RFIDReaderConnectAndroid"
            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    controller.isLoading = true
                    // History flags are read here and again in onPageFinished, so the controller
                    // reflects the state at both points of a navigation.
                    controller.canGoBack = view?.canGoBack() == true
                    controller.canGoForward = view?.canGoForward() == true
                    // Runs on every page start, so each newly loaded page gets the bridge script
                    // again.
                    bridge.injectScript()
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    controller.isLoading = false
                    controller.canGoBack = view?.canGoBack() == true
                    controller.canGoForward = view?.canGoForward() == true
                }
            }
            bridge.installOn(this)
        }
    }

    // These lambdas are reassigned on each recomposition; the canGo checks make back and forward
    // do nothing at either end of the history.
    controller.goBack = { if (webView.canGoBack()) webView.goBack() }
    controller.goForward = { if (webView.canGoForward()) webView.goForward() }
    controller.reload = { webView.reload() }

    // The page is loaded once per WebView instance; the WebView is torn down on dispose.
    DisposableEffect(webView) {
        webView.loadUrl(url)
        // Teardown order: detach the bridge first, then halt loading, then destroy the WebView.
        onDispose {
            bridge.uninstall()
            webView.stopLoading()
            webView.destroy()
        }
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The factory returns the remembered WebView instead of building a new one.
        AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
    }
}
