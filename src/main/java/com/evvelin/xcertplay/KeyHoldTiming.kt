package com.evvelin.xcertplay

import android.os.SystemClock
import android.view.KeyEvent
import java.util.Locale

/**
 * Times key presses per key. Call [pressed] when a press arrives and [after]
 * on each later event for that key (repeat or release). Each key is tracked
 * independently.
 *
 * On release the line reports the press length per the up event's own
 * downTime, how long after the press the release arrived by [now], the press
 * length carried by the down event (when at least [AT_ONCE_MILLIS]) and the
 * number of repeats seen. [after] only measures a key it has seen a press for,
 * so an "up" with no tracked press is ignored.
 */
class KeyHoldTiming<K : Any>(private val now: () -> Long = { SystemClock.uptimeMillis() }) {

    private class Press(val downEventMillis: Long?, val arrivedMillis: Long) {
        var repeats: Int = 0
    }

    // Insertion order is what lets eviction drop the oldest press first.
    private val presses = LinkedHashMap<K, Press>()

    /** Starts timing [key]'s press at its ACTION_DOWN [event]. */
    fun pressed(key: K, event: KeyEvent) {
        // Removing first makes a re-pressed key the newest entry, because putting an existing key
        // into a LinkedHashMap keeps its old position and it would be evicted first.
        presses.remove(key)
        presses[key] = Press(sinceDownTime(event), now())
        // Keeps timing state bounded regardless of what key codes arrive;
        // the oldest press is dropped first.
        while (presses.size > MAX_KEYS) presses.remove(presses.keys.first())
    }

    /**
     * Reports [event] for [key] — a repeat on ACTION_DOWN, a finished press on
     * ACTION_UP. Returns a full timing line on the first release that matches a
     * press we saw, and null otherwise: on a repeat, on an "up" with no tracked
     * press, and on any other action.
     */
    fun after(key: K, event: KeyEvent): String? {
        // A key with no tracked press yields null for every action, so a stray repeat is not
        // counted either.
        val press = presses[key] ?: return null
        return when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                press.repeats++
                null
            }
            KeyEvent.ACTION_UP -> {
                // Dropping the press here makes a second "up" for the same key return null.
                presses.remove(key)
                describe(
                    upMillis = sinceDownTime(event),
                    downMillis = press.downEventMillis,
                    arrivedMillis = now() - press.arrivedMillis,
                    repeats = press.repeats,
                )
            }
            else -> null
        }
    }

    companion object {
        private const val MAX_KEYS = 16

        /** Durations (ms) below this are reported as "0 s", and a down event's
         *  own press length below this is left out of the line. */
        const val AT_ONCE_MILLIS = 50L

        /** The press length per the input event, or null if it never carried
         *  a downTime. */
        private fun sinceDownTime(event: KeyEvent): Long? =
            if (event.downTime > 0) event.eventTime - event.downTime else null

        /**
         * The timing line for one finished press: how long it was held per the
         * up event (if it reported it), how long after the press the release
         * arrived, the down event's own press length and the repeat count.
         */
        internal fun describe(
            upMillis: Long?,
            downMillis: Long?,
            arrivedMillis: Long,
            repeats: Int,
        ): String = buildString {
            if (upMillis != null) append("; released at +").append(span(upMillis))
            else append("; released, no downTime")
            append(", arrived +").append(span(arrivedMillis)).append(" after the press")
            // A down-event length under AT_ONCE_MILLIS is left out rather than printed as "0 s".
            if (downMillis != null && downMillis >= AT_ONCE_MILLIS) {
                append(", down event at +").append(span(downMillis))
            }
            if (repeats > 0) append(", ").append(repeats).append(if (repeats == 1) " repeat" else " repeats")
        }

        /**
         * For example, 30 ms gives "0 s", 499 gives "<0.5 s" and 1234 gives "1.2 s".
         */
        private fun span(millis: Long): String = when {
            millis < AT_ONCE_MILLIS -> "0 s"
            millis < 500 -> "<0.5 s"
            else -> "%.1f s".format(Locale.US, millis / 1000.0)
        }
    }
}
