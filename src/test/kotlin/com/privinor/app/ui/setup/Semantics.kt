package com.privinor.app.ui.setup

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper frame by frame for half a second of clock time, so transitions finish. */
fun idle() = repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17)) }

/** Every semantics node shown under [root]. */
fun nodes(root: View): List<SemanticsNode> {
    val out = mutableListOf<SemanticsNode>()
    fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
    fun walkView(v: View) {
        if (v is ViewRootForTest) {
            // Robolectric draws nothing, so Compose's measure pass (done on draw) is run here.
            v.measureAndLayoutForTest()
            walk(v.semanticsOwner.unmergedRootSemanticsNode)
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) walkView(v.getChildAt(i))
    }
    walkView(root)
    return out
}

private fun SemanticsNode.says(text: String, exact: Boolean = false): Boolean {
    val said = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    return said.any { if (exact) it == text else it.contains(text) }
}

/** Whether a text or content description under [root] contains [text]. */
fun shows(root: View, text: String) = nodes(root).any { it.says(text) }

/** Clicks the clickable node holding [text] (or its clickable ancestor; the first clickable one
 *  when [text] is null), then idles. */
fun click(root: View, text: String? = null) {
    var node: SemanticsNode? = nodes(root).firstOrNull { if (text == null) SemanticsActions.OnClick in it.config else it.says(text, exact = true) }
        ?: error("no \"$text\" in ${texts(root)}")
    while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
    node!!.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

fun texts(root: View) = nodes(root).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
