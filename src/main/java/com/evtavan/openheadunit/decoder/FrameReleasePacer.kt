package com.evtavan.openheadunit.decoder

/**
 * Decides WHEN a decoded frame may be handed to the codec for DISPLAY.
 *
 * Frames are released on a fixed cadence derived from the display refresh rate (falling back
 * to 60 Hz when the given rate is outside 24..240 Hz), one frame per [schedule] call.
 */
class FrameReleasePacer(refreshRate: Float) {
    /**
     * Nanoseconds per frame: 60 Hz gives 16_666_666 and 120 Hz gives 8_333_333.
     */
    private val interval: Long = (1e9 / refreshRate.takeIf { it in 24f..240f }
        .let { it ?: 60f }).toLong()

    private var next = 0L

    /**
     * Planned present time for the next frame: the later of [now] and the next free slot on the
     * cadence. Returns null when that slot lies more than two intervals ahead of [now].
     */
    fun schedule(now: Long): Long? {
        // While next is still 0, the first call returns now unchanged.
        val t = maxOf(now, next)
        // Backlog deeper than two slots: drop this frame without advancing the schedule.
        if (t - now > interval * 2) {
            return null
        }
        next = t + interval
        return t
    }
}
