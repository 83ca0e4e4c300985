package com.evvelin.xcertplay.hud

import android.util.Log

/**
 * The human layer of the Navigation Output column.
 *
 * [note] keeps the current value per key. The attached sink gets at most
 * [MAX_LINES_PER_KEY] lines per key, then one cap notice; later changes go to
 * logcat only. On attach, the current values are replayed with [CURRENT_PREFIX].
 */
object NavigationOutputLog {

    /** Prefixed to the current values replayed on attach. */
    const val CURRENT_PREFIX = "Navigation output (current): "

    /** Prefixed to the lines delivered by [note]. */
    const val PREFIX = "Navigation output: "

    /** Lines delivered per key before the cap notice. */
    const val MAX_LINES_PER_KEY = 12

    /**
     * Guards the sink, the owner and both maps; sinks are always called after the lock is
     * released.
     */
    private val lock = Any()

    /** Current observation per key. */
    private val current = LinkedHashMap<String, String>()
    /** Changes counted per key since the sink was attached. */
    private val written = HashMap<String, Int>()

    private var sink: ((String) -> Unit)? = null
    private var owner: Any? = null

    /**
     * The replay runs outside the lock, so a sink never runs while the lock is held.
     */
    fun attach(owner: Any, sink: (String) -> Unit) {
        val replay = synchronized(lock) {
            this.owner = owner
            this.sink = sink
            // Only the current values are replayed, not the appended lines.
            written.clear()
            current.values.toList()
        }
        for (line in replay) {
            deliver(sink, CURRENT_PREFIX + line)
        }
    }

    fun detach(owner: Any) {
        synchronized(lock) {
            // Only the owner that attached the sink may detach it.
            if (this.owner === owner) {
                this.owner = null
                sink = null
            }
        }
    }

    internal fun note(tag: String, key: String, message: String, warn: Boolean = false, logcat: Boolean = true) {
        val delivery = synchronized(lock) {
            // A repeated message is neither logged nor counted.
            if (current[key] == message) return
            current[key] = message
            val target = sink
            var pending: Pair<(String) -> Unit, String>? = null
            if (target != null) {
                // Changes are counted only while a sink is attached.
                val count = (written[key] ?: 0) + 1
                written[key] = count
                if (count <= MAX_LINES_PER_KEY) {
                    pending = target to PREFIX + message
                } else if (count == MAX_LINES_PER_KEY + 1) {
                    pending = target to PREFIX + NavigationOutputLines.capped(key)
                }
            }
            pending
        }
        if (logcat) {
            // Log calls can throw where android.util.Log is not implemented, as in plain JVM
            // tests.
            runCatching { if (warn) Log.w(tag, message) else Log.i(tag, message) }
        }
        if (delivery != null) {
            val (target, line) = delivery
            deliver(target, line)
        }
    }

    private fun deliver(target: (String) -> Unit, line: String) {
        // A sink that throws is ignored, so it cannot break the caller of note or attach.
        runCatching { target(line) }
    }

    internal fun resetForTest() {
        synchronized(lock) {
            sink = null
            owner = null
            current.clear()
            written.clear()
        }
    }
}
