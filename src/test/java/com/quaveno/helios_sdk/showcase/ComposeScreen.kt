package com.quaveno.helios_sdk.showcase

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock

/** Reads and drives what an activity's Compose content shows, through its semantics. */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
class ComposeScreen(private val activity: Activity) {
    /** Lets the main looper run, frames and delayed work included, and lays the content out. */
    fun settle(rounds: Int = 4) = repeat(rounds) {
        // A bounded number of tasks: an endless animation (a spinner) posts frames for ever.
        val looper = shadowOf(Looper.getMainLooper())
        ShadowSystemClock.advanceBy(Duration.ofMillis(50))
        var tasks = 0
        while (!looper.isIdle && tasks++ < 500) looper.runOneTask()
        roots().forEach { it.measureAndLayoutForTest() }
    }

    /** Compose roots, those of open dialogs first. */
    private fun roots(): List<ViewRootForTest> =
        (ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView } + activity.window.decorView)
            .flatMap(::rootsIn)

    private fun rootsIn(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { rootsIn(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return roots().flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.text(): String? =
        (config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
            ?: config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text shown, in tree order. */
    fun texts(): List<String> = nodes().mapNotNull { it.text() ?: it.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ") }

    fun has(text: String) = texts().any { text in it }

    /** Waits until [text] shows. */
    fun await(text: String, timeoutMs: Long = 8_000) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!has(text)) {
            if (System.currentTimeMillis() > end) fail("\"$text\" never showed; screen: ${texts()}")
            settle(1)
            Thread.sleep(10)
        }
    }

    private fun find(text: String, exact: Boolean): SemanticsNode = nodes().firstOrNull { node ->
        val shown = node.text() ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        shown != null && (if (exact) shown == text else text in shown)
    } ?: throw AssertionError("No \"$text\" on screen: ${texts()}")

    /** Clicks the nearest clickable node that holds [text]. */
    fun click(text: String, exact: Boolean = false) {
        var node: SemanticsNode? = find(text, exact)
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        val action = node?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: throw AssertionError("\"$text\" is not clickable")
        action()
        settle()
    }

    /** Whether the clickable node holding [text] is enabled. */
    fun enabled(text: String): Boolean {
        var node: SemanticsNode? = find(text, false)
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        return node != null && SemanticsProperties.Disabled !in node.config
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        var node: SemanticsNode? = find(label, false)
        while (node != null && SemanticsActions.SetText !in node.config) node = node.parent
        val action = node?.config?.getOrNull(SemanticsActions.SetText)?.action ?: throw AssertionError("\"$label\" is not a text field")
        action(AnnotatedString(value))
        settle()
    }

    /** Draws the window into [file] as a PNG. */
    fun snapshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
