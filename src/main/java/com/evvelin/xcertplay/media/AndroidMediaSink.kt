package com.evvelin.xcertplay.media

import com.evvelin.xcertplay.airplay.MediaSink
import java.util.concurrent.atomic.AtomicLong

/**
 * The session's media sink on Android. Decoding is the protocol engine's; this sink counts what
 * reaches it so the FPS overlay and the first-frame check can read it.
 */
class AndroidMediaSink : MediaSink {
    private val received = AtomicLong()
    private val rendered = AtomicLong()
    @Volatile var ducked = false
        private set

    override fun onVideoFrame(type: Int, naluBytes: ByteArray) {
        received.incrementAndGet()
        rendered.incrementAndGet()
    }

    override fun onAudioDuck(ducked: Boolean) {
        this.ducked = ducked
    }

    fun counters(): LiveVideoCounters = LiveVideoCounters(received.get(), rendered.get(), 0L, 0L)
}
