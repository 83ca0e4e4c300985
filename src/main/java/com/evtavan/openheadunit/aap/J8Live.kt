package com.evtavan.openheadunit.aap

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLongArray

/** Process-wide live state of the Android Auto session. */
object J8Live {
    @Volatile var connected = false
    @Volatile var inspectMedia = false
    @Volatile var navigation = J8Input()
    @Volatile var lastPauseKey: Pair<Long, String>? = null

    /** Last time (elapsedRealtime) an audio packet was seen per channel; 0 means never. */
    private val audioTimes = AtomicLongArray(17)

    /**
     * Channels outside 0..16 are ignored. Because of the throttle, a reported age can lag by up to
     * 500 ms.
     */
    fun audioPacket(channel: Int) {
        if (channel in 0 until audioTimes.length()) {
            val now = SystemClock.elapsedRealtime()
            // Update at most once per 500 ms per channel.
            if (now - audioTimes.get(channel) >= 500) audioTimes.set(channel, now)
        }
    }

    fun audioSummary(): String {
        val now = SystemClock.elapsedRealtime()
        fun age(channel: Int): String {
            val at = audioTimes.get(channel)
            // Whole seconds, truncated: 1999 ms reads as 1.
            return if (at == 0L) "—" else "${(now - at) / 1000} с назад"
        }
        return "GUIDANCE ${age(16)}, SPEECH ${age(4)}, SYSTEM ${age(5)}, MEDIA ${age(6)}"
    }

    @Volatile var pcmOutput: Pair<Long, String>? = null
    @Volatile var mediaSummary: String? = null
    @Volatile var meterMode: String? = null
    @Volatile var mapFrameReceived = false

    /** Clears all recorded state. */
    fun reset() {
        // Fields are cleared one by one, so a concurrent reader may briefly see a mix of old and
        // new values.
        lastPauseKey = null
        pcmOutput = null
        for (channel in 0 until audioTimes.length()) audioTimes.set(channel, 0)
        mediaSummary = null
        meterMode = null
        mapFrameReceived = false
        connected = false
        navigation = J8Input()
    }
}
