package com.privinor.app

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.provider.Settings
import android.view.Choreographer
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

/** Reads and clicks what Compose shows in every window (activity, sheets, dialogs). */
object AppScreen {
    /** Hands state written outside composition to Compose first: its own global hand-off does not survive Robolectric's looper reset between tests. */
    fun idle() {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Call first in every test. Sets reduce-motion, which stops the app's endless pulses so the looper can be run to
     * rest, and revives Compose's main-thread dispatcher: it lives on across tests, and a dispatch still pending when
     * Robolectric resets the looper would otherwise leave it waiting forever (no frames, no recomposition).
     */
    fun prepare(context: Context) {
        Settings.Global.putFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // The shared view-model factory would otherwise keep an earlier test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val cls = AndroidUiDispatcher::class.java
        fun field(name: String) = cls.getDeclaredField(name).apply { isAccessible = true }
        val current = (field("currentThread").get(null) as ThreadLocal<*>).get() as CoroutineContext?
        for (context in listOfNotNull(current, AndroidUiDispatcher.Main)) {
            val d = context[ContinuationInterceptor] as AndroidUiDispatcher
            val callback = field("dispatchCallback").get(d)
            field("choreographer").set(d, Choreographer.getInstance())
            field("scheduledTrampolineDispatch").setBoolean(d, true)
            field("scheduledFrameDispatch").setBoolean(d, true)
            (field("handler").get(d) as Handler).post(callback as Runnable)
            Choreographer.getInstance().postFrameCallback(callback as Choreographer.FrameCallback)
        }
    }

    /** Runs the main looper's clock for [ms] and lays the screen out. */
    fun settle(ms: Long = 1000) {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        layout()
    }

    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        return (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).toList()
    }

    fun textsOf(root: View): List<String> = nodes(listOf(root)).flatMap { n -> labels(n).map(::plain) }

    fun nodes(roots: List<View> = windows()): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        fun walk(v: View) {
            if (v is ViewRootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        roots.forEach(::walk)
        return out
    }

    private fun labels(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Shown texts with the bidi isolate marks removed. */
    fun texts(): List<String> = nodes().flatMap { n -> labels(n).map(::plain) }

    fun plain(s: String) = s.filter { it !in "\u2066\u2067\u2068\u2069" }

    /** Clicks the nearest clickable holder of the last (topmost) text or description equal to [text]. */
    fun click(text: String) {
        layout()
        var n: SemanticsNode? = nodes().lastOrNull { n -> labels(n).any { plain(it) == text } } ?: error("no '$text' in ${texts()}")
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        // A disabled control ignores the tap, as on a screen.
        if (SemanticsProperties.Disabled !in n!!.config) n.config[SemanticsActions.OnClick].action!!.invoke()
        settle(500)
    }

    fun type(index: Int, value: String) {
        nodes().filter { SemanticsActions.SetText in it.config }[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** The Compose roots of every attached window. */
    fun roots(): List<ViewRootForTest> = windows().filter { it.isAttachedToWindow }.flatMap(::rootsUnder)

    private fun rootsUnder(v: View): List<ViewRootForTest> = listOfNotNull(v as? ViewRootForTest) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { rootsUnder(g.getChildAt(it)) } } ?: emptyList())

    /** Runs pending work and lays out every Compose root (Robolectric does not draw, and Compose lays out on draw). */
    fun layout() = repeat(3) {
        idle()
        roots().forEach { it.measureAndLayoutForTest() }
    }

    /** Waits in real time (up to 20 s): the app's work runs on its own threads too. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            layout()
            if (done()) return
            Thread.sleep(10)
        }
        error("timed out waiting for $what; screen: ${texts()}")
    }

    /** Texts of the editable fields on screen. */
    fun fields(): List<String> = nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }

    /** Nodes under [root], its Compose roots laid out first. */
    private fun laidOut(root: View): List<SemanticsNode> {
        rootsUnder(root).forEach { it.measureAndLayoutForTest() }
        return nodes(listOf(root))
    }

    /** Whether a text or description under [root] contains [text]. */
    fun shows(root: View, text: String) = laidOut(root).any { n -> labels(n).any { text in plain(it) } }

    /** Clicks the nearest clickable holder of the first text or description under [root] equal to [text] (with null, the first clickable node). */
    fun click(root: View, text: String?) {
        var n: SemanticsNode? = laidOut(root).firstOrNull { n -> if (text == null) SemanticsActions.OnClick in n.config else labels(n).any { plain(it) == text } }
            ?: error("no '$text' in ${textsOf(root)}")
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        frames()
    }

    /** Runs the main looper frame by frame for half a second of clock time, so transitions finish. */
    fun frames() = repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17)) }

    fun saveScreenshot(view: View, file: File): File {
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
