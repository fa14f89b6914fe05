package com.quaveno.helios_sdk.showcase

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock

/** Reads and drives what an activity's Compose content shows, through its semantics. */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
class ComposeScreen(val activity: Activity, val controller: ActivityController<MainActivity>? = null) {
    /** Lets the main looper run, frames and delayed work included, and lays the content out. */
    fun settle(rounds: Int = 4) = repeat(rounds) {
        // A bounded number of tasks: an endless animation (a spinner) posts frames for ever.
        val looper = shadowOf(Looper.getMainLooper())
        ShadowSystemClock.advanceBy(Duration.ofMillis(50))
        var tasks = 0
        while (!looper.isIdle && tasks++ < 500) looper.runOneTask()
        roots().forEach { it.measureAndLayoutForTest() }
    }

    /** Compose roots of every window (menus and dialogs first), else of the activity. */
    private fun roots(): List<ViewRootForTest> {
        val global = WindowManagerGlobal.getInstance()
        val windows = global.viewRootNames.mapNotNull { global.getRootView(it) }.reversed()
        return (windows.ifEmpty { listOf(activity.window.decorView) }).flatMap(::rootsIn)
    }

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

    /** The [nth] node showing [text] (counted from the end when negative). */
    private fun find(text: String, exact: Boolean, nth: Int = 0): SemanticsNode {
        val shown = nodes().filter { node ->
            val value = node.text() ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
            value != null && (if (exact) value == text else text in value)
        }
        return shown.getOrNull(if (nth < 0) shown.size + nth else nth) ?: throw AssertionError("No \"$text\" on screen: ${texts()}")
    }

    /** The node with [key] nearest to the one showing [text]: itself, an ancestor, or beside it in a row. */
    private fun near(text: String, exact: Boolean, nth: Int, key: SemanticsPropertyKey<*>): SemanticsNode {
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        val label = find(text, exact, nth)
        var node: SemanticsNode? = label
        while (node != null) {
            // Within a row, the control after the label is the one it names.
            val around = node.all()
            val at = around.indexOfFirst { it.id == label.id }
            (around.drop(at).firstOrNull { key in it.config } ?: around.firstOrNull { key in it.config })?.let { return it }
            node = node.parent
        }
        throw AssertionError("Nothing to act on at \"$text\"")
    }

    /** Clicks what shows [text] (its [nth] showing), or the control beside it (a switch, a field). */
    fun click(text: String, exact: Boolean = false, nth: Int = 0) {
        near(text, exact, nth, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!()
        settle()
    }

    /** Flips the switch beside [label]. */
    fun toggle(label: String) {
        near(label, false, 0, SemanticsProperties.ToggleableState).config[SemanticsActions.OnClick].action!!()
        settle()
    }

    /** Whether the clickable node holding [text] is enabled. */
    fun enabled(text: String): Boolean = SemanticsProperties.Disabled !in near(text, false, 0, SemanticsActions.OnClick).config

    /** Waits until [condition] holds, letting the app run. */
    fun awaitThat(what: String, timeoutMs: Long = 8_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what; screen: ${texts()}")
            settle(1)
            Thread.sleep(10)
        }
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        near(label, false, 0, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        settle()
    }

    companion object {
        private val open = mutableListOf<ComposeScreen>()

        /** Launches MainActivity as Android would, with [intent] if given. */
        fun launch(intent: Intent? = null): ComposeScreen {
            val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            return ComposeScreen(controller.get(), controller).apply { settle(); open += this }
        }

        /**
         * Destroys every activity launched, and lets the looper finish what they left, so that no
         * frame or animation of one test is pending in the next.
         */
        fun closeAll() {
            open.forEach { it.controller?.pause()?.stop()?.destroy(); it.settle() }
            open.clear()
        }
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
