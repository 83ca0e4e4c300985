/*
 * Keeps one Snapshot of Now Playing info and artwork and shares it with observers. publish may be
 * called from any thread but posts to the main looper, so state and listeners are touched only
 * there. observe must run on the main thread and delivers the current snapshot at once. Each
 * snapshot records when the track last changed, a revision bumped once per track change, and when
 * the playback position was last anchored.
 */
package com.evvelin.xcertplay

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.evvelin.xcertplay.media.CarPlayNowPlaying

/** Shares the latest Now Playing state with its observers on the main thread. */
internal object ClusterMusicState {
    data class Snapshot(
        val info: CarPlayNowPlaying = CarPlayNowPlaying(),
        val artwork: Bitmap? = null,
        val changedAt: Long = 0L,
        val revision: Long = 0L,
        // Elapsed realtime at which [info]'s elapsedMillis was taken.
        val positionAt: Long = 0L,
    )

    private val main = Handler(Looper.getMainLooper())
    /**
     * Used only on the main thread, so no locking is needed.
     */
    private val listeners = mutableSetOf<(Snapshot) -> Unit>()
    private var state = Snapshot()

    fun publish(info: CarPlayNowPlaying, artwork: Bitmap?) {
        main.post {
            // Duration counts only when both sides know it, so a duration going from null to 5000
            // is not a new track.
            val changed = trackChanged(state.info, info)
            val hasTrack = !info.title.isNullOrBlank() || !info.artist.isNullOrBlank()
            // Without new artwork, the previous bitmap is reused unless recycled, and with neither
            // title nor artist it is dropped.
            val retainedArtwork = if (hasTrack) {
                artwork ?: state.artwork?.takeUnless(Bitmap::isRecycled)
            } else {
                null
            }
            // A new position or play state resets the reference time.
            val seeked = state.info.elapsedMillis != info.elapsedMillis ||
                state.info.playing != info.playing
            // An album-only change bumps revision and resets both times, while an
            // elapsedMillis-only change keeps revision and changedAt and resets positionAt.
            state = Snapshot(
                info = info,
                artwork = retainedArtwork,
                changedAt = if (changed) SystemClock.elapsedRealtime() else state.changedAt,
                revision = state.revision + if (changed) 1 else 0,
                positionAt = if (changed || seeked) SystemClock.elapsedRealtime()
                    else state.positionAt,
            )
            // Iterates over a copy, so a listener may unsubscribe during its own callback.
            listeners.toList().forEach { it(state) }
        }
    }

    fun observe(listener: (Snapshot) -> Unit): () -> Unit {
        // Throws IllegalStateException when called off the main thread.
        check(Looper.myLooper() == Looper.getMainLooper())
        listeners += listener
        listener(state)
        return { listeners -= listener }
    }

    // Whether next describes a different track from old.
    fun trackChanged(old: CarPlayNowPlaying, next: CarPlayNowPlaying): Boolean =
        old.title != next.title ||
            old.artist != next.artist ||
            old.album != next.album ||
            old.sourceApp != next.sourceApp ||
            (old.durationMillis != null &&
                next.durationMillis != null &&
                old.durationMillis != next.durationMillis)
}
