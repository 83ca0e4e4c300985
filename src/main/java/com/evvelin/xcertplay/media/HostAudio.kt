package com.evvelin.xcertplay.media

/**
 * Host audio settings and PCM callbacks; audio callbacks read volatile snapshots.
 */
object HostAudio {
    /**
     * Replace the whole map rather than mutating it, so audio callbacks reading this volatile
     * field see one consistent snapshot.
     */
    @JvmStatic
    @Volatile
    var legacyStreamTypes: Map<String, Int> = emptyMap()

    @JvmStatic
    @Volatile
    var callsAsMedia: Boolean = false

    /** Duck-mode flag for playback. */
    @JvmStatic
    @Volatile
    var duckMediaForPrompts: Boolean = false

    /** Replacement sink for microphone PCM. */
    @JvmStatic
    @Volatile
    var microphonePcm: ((ByteArray, Int, Int) -> Unit)? = null

    /** Playback PCM observer. */
    @JvmStatic
    @Volatile
    var playbackPcm: ((String, ByteArray, Int, Int) -> Unit)? = null
}
