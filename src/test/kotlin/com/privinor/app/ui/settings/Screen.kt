package com.privinor.app.ui.settings

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf

/** Reads and clicks what Compose shows in every window (the activity, sheets, dialogs). */
internal object Screen {
    /** Runs pending work and lays out every Compose root (Robolectric does not draw, and Compose lays out on draw). */
    fun idle() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            roots().forEach { it.measureAndLayoutForTest() }
        }
    }

    fun roots(): List<ViewRootForTest> {
        val out = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        windows().filter { it.isAttachedToWindow }.forEach(::walk)
        return out
    }

    @Suppress("UNCHECKED_CAST")
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
        return (views.get(global) as List<View>).toList()
    }

    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    fun texts(): List<String> = nodes().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    /** Lets animations and delayed work run for [ms] of the main looper's clock. */
    fun settle(ms: Long = 1000) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))
        idle()
    }

    /** Clicks the nearest clickable holder of [text] (by default the last, topmost one). */
    fun click(text: String, index: Int = -1) {
        val found = nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
        var n: SemanticsNode? = (if (index < 0) found.lastOrNull() else found.getOrNull(index)) ?: error("no '$text' in ${texts()}")
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the [index]th text field on screen. */
    fun type(index: Int, value: String) {
        nodes().filter { SemanticsActions.SetText in it.config }[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    fun waitFor(what: String, done: () -> Boolean) {
        repeat(300) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        error("timed out waiting for $what; screen: ${texts()}")
    }
}
