package com.evvelin.xcertplay

import com.evvelin.xcertplay.media.CarPlayNowPlaying

/**
 * A different artwork id always counts as a new track. With the same artwork,
 * a source app, artist, album or duration that was known before and now
 * differs counts as well; a value that was missing before does not.
 */
internal fun albumTrackChanged(
    previous: CarPlayNowPlaying,
    next: CarPlayNowPlaying,
): Boolean {
    // A null earlier value never counts as a change, so a field filling in later keeps the track.
    // For example, null to "X" is false, while "X" to null is true.
    fun Any?.changed(next: Any?): Boolean =
        this != null && this != next

    if (previous.artworkTransferId != next.artworkTransferId) return true
    if (previous.sourceApp.changed(next.sourceApp) ||
        previous.artist.changed(next.artist) ||
        previous.album.changed(next.album) ||
        previous.durationMillis.changed(next.durationMillis)) {
        return true
    }

    // A different title alone is not enough; the elapsed time must also have
    // restarted, from past 15 s to under 3 s.
    return previous.title != next.title &&
        previous.elapsedMillis?.let { it > 15_000 } == true &&
        next.elapsedMillis?.let { it < 3_000 } == true
}
