/*
 * Turns media-key events into at most one held CarPlay button with a bounded lifetime. onKey
 * routes a first press to the car video player or to down. down holds the button, stores it in
 * held and arms a timeout. Repeats re-arm that timeout, and a release or the timeout reaches
 * finish, which clears held, cancels the timer and calls the stored release.
 */
package com.evvelin.xcertplay

import android.os.SystemClock
import android.view.KeyEvent
import com.evvelin.xcertplay.orchestration.CarPlayController

/** Maps an Android media keyboard's hardware seek buttons to the held CarPlay skip buttons. */
internal class MediaSeekHold(
    private val schedule: (Runnable, Long) -> Unit,
    private val cancel: (Runnable) -> Unit,
    private val note: (String) -> Unit,
    private val now: () -> Long = SystemClock::uptimeMillis,
) {
    private class Held(
        val index: Int,
        val source: String,
        val arrivedMillis: Long,
        val release: () -> Boolean,
    )
    private var held: Held? = null
    private val timeout = Runnable { finish("after $HOLD_MILLIS ms") }

    fun onKey(
        index: Int,
        source: String,
        event: KeyEvent,
        carVideo: (Int) -> Boolean,
        controller: () -> CarPlayController?,
    ) {
        // Skip code for the car video player: 4 for index 7, otherwise 5.
        val skip = if (index == 7) 4 else 5
        when {
            event.action == KeyEvent.ACTION_UP -> up(index, source)
            event.action == KeyEvent.ACTION_DOWN && event.repeatCount > 0 -> repeated(index)
            // When the car video player accepts the skip code, no CarPlay hold is made, so the
            // matching release later finds held empty and does nothing.
            event.action == KeyEvent.ACTION_DOWN -> if (carVideo(skip)) {
                note("media key $source -> car video player $skip")
            } else {
                val active = controller()
                if (active == null) {
                    note("media key $source not sent: no CarPlay session")
                } else if (!active.mediaSeekKeysDeclared()) {
                    note("media key $source not sent: long-press seek starts at the next connection")
                } else {
                    down(index, source, active::holdMediaButton, active::releaseMediaButton)
                }
            }
        }
    }

    fun down(index: Int, source: String, hold: (Int) -> Boolean, release: () -> Boolean) {
        // A new press first releases any current hold, so two buttons are never held at once by
        // this object.
        if (held != null) finish("for a new press")
        val sent = hold(index)
        note("media key $source -> CarPlay $index held sent=$sent")
        // A failed hold records nothing, so later repeats and the release for this index are
        // ignored.
        if (!sent) return
        held = Held(index, source, now(), release)
        restartTimer()
    }

    fun repeated(index: Int) {
        // Each repeat pushes the release back; a repeat 2,400 ms into a hold makes the timeout
        // fire 2,500 ms after that repeat.
        if (held?.index == index) restartTimer()
    }

    fun up(index: Int, source: String) {
        // A release for another index, or with nothing held, is dropped.
        val current = held?.takeIf { it.index == index } ?: return
        // For example, a press arriving at 1,000 ms and a release at 1,150 gives 150 and is
        // ignored; a release at 1,300 gives 300 and ends the hold.
        val afterPress = now() - current.arrivedMillis
        if (afterPress < MIN_RELEASE_MILLIS) {
            // A release this soon after the press is ignored; the hold then lasts until the
            // timeout or a later release.
            note("media key $source released $afterPress ms after its press arrived; " +
                "CarPlay $index stays held for $HOLD_MILLIS ms")
            return
        }
        finish("at the key's release, $afterPress ms after its press arrived")
    }

    private fun restartTimer() {
        // Cancelling first leaves a single pending timeout rather than stacking callbacks.
        cancel(timeout)
        schedule(timeout, HOLD_MILLIS)
    }

    private fun finish(reason: String) {
        val current = held ?: return
        // held is cleared before release runs, so a second finish call returns at once.
        held = null
        cancel(timeout)
        note("media key ${current.source} -> CarPlay ${current.index} released $reason sent=${current.release()}")
    }

    companion object {
        const val HOLD_MILLIS = 2_500L
        // Releases arriving sooner than this after their press are ignored.
        const val MIN_RELEASE_MILLIS = 200L
    }
}
