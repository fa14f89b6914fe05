package com.quaveno.helios_sdk.showcase.views.miniprograms

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Exposes the observable navigation state of the mini-program WebView and
 * the hooks used to navigate it, so a screen can enable or disable its
 * back, forward and reload controls.
 *
 * [canGoBack]/[canGoForward]/[isLoading] are Compose state, so each control
 * observes only the flag it needs. The [goBack]/[goForward]/[reload] hooks
 * are set by whoever hosts the WebView.
 */
class MiniProgramWebController {
    /**
     * All flags start false until the WebView host updates them.
     */
    var canGoBack by mutableStateOf(false)
    var canGoForward by mutableStateOf(false)
    var isLoading by mutableStateOf(false)

    /** Invoked by [back]. */
    internal var goBack: (() -> Unit)? = null

    /** Invoked by [forward]. */
    internal var goForward: (() -> Unit)? = null

    /** Invoked by [reload]. */
    internal var reload: (() -> Unit)? = null

    /**
     * Returns null when no hook is set, so calls before a WebView is attached do nothing.
     */
    fun back(): Unit? {
        return goBack?.invoke()
    }

    fun forward(): Unit? {
        return goForward?.invoke()
    }

    /**
     * Bare reload here is the property hook, not this function, so this does not recurse.
     */
    fun reload(): Unit? {
        return reload?.invoke()
    }
}
