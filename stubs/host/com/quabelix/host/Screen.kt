// Host part: reads and drives what the host shows, in every window (the activity's, its dialogs'
// and sheets'): the views' texts and the Compose semantics nodes, merged as a screen reader sees them.
package com.quabelix.host

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf

object Screen {
    /** The root view of each window on screen, oldest first. */
    fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global)
        return (views as List<*>).filterIsInstance<View>().filter { it.isAttachedToWindow }
    }

    private fun View.descendants(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).descendants() } else emptyList()

    fun nodes(): List<SemanticsNode> = roots().flatMap { it.descendants() }.filterIsInstance<RootForTest>()
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** The views shown in every window. */
    fun views(): List<View> = roots().flatMap { it.descendants() }.filter { it.isShown }

    private fun shownTextViews() = views().filterIsInstance<TextView>()

    /** Every text on screen: shown views' texts and Compose nodes' texts. */
    fun texts(): List<String> =
        shownTextViews().map { it.text.toString() }.filter { it.isNotEmpty() } + nodes().flatMap { it.texts() }

    fun shows(text: String) = texts().any { text in it }

    /** Clicks the shown view or Compose node whose text is [text], then lets the main thread run. */
    fun click(text: String) {
        val node = nodes().lastOrNull { text in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null }
        if (node != null) {
            node.config[SemanticsActions.OnClick].action!!.invoke()
        } else {
            val view = shownTextViews().lastOrNull { it.text.toString() == text } ?: error("Nothing shows \"$text\": ${texts()}")
            check(view.performClick()) { "\"$text\" is not clickable" }
        }
        idle()
    }

    /** Types into the Compose text field labelled [label], as a keyboard would. */
    fun type(label: String, input: String) {
        val field = nodes().first { label in it.texts() && it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(input))
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main thread until [condition] holds, while background work (network, IO) finishes. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out; the screen shows ${texts()}" }
            Thread.sleep(20)
        }
    }
}
