package com.evvelin.xcertplay.media

/** What the phone reports as now playing. */
data class CarPlayNowPlaying(
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val sourceApp: String? = null,
    val durationMillis: Long? = null,
    val elapsedMillis: Long? = null,
    val playing: Boolean = false,
    val artworkTransferId: Long? = null,
)
