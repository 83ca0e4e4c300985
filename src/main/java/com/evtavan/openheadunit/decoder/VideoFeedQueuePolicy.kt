package com.evtavan.openheadunit.decoder

/**
 * Sizing for the bounded video feed queue.
 *
 * capacity = fps × [FRAME_QUEUE_MS] / 1000, clamped to [MIN_CAPACITY]–[MAX_CAPACITY].
 */
object VideoFeedQueuePolicy {
    /** Lower clamp on the queue capacity. */
    const val MIN_CAPACITY = 15

    /** Upper clamp on the queue capacity. */
    const val MAX_CAPACITY = 40

    /** Per-frame patience for one input-buffer dequeue. */
    const val INPUT_DEQUEUE_PATIENCE_MS = 300L

    /**
     * Capacity for [fpsLimit]-rate video — [FRAME_QUEUE_MS] worth of frames,
     * clamped. A non-positive value falls back to 15 so capacity stays sane
     * rather than dividing by zero.
     */
    fun capacityFor(fpsLimit: Int): Int {
        // Examples: 60 fps gives 30; 20 fps gives 10, raised to 15; 120 fps gives 60, capped at
        // 40.
        return (safeRate(fpsLimit) * FRAME_QUEUE_MS / 1000).coerceIn(MIN_CAPACITY, MAX_CAPACITY)
    }

    /**
     * How long a FULL queue holds at the given rate, in milliseconds.
     *
     * Between 30 and 80 fps this is [FRAME_QUEUE_MS] (500 ms); below that the
     * [MIN_CAPACITY] floor makes it longer, above that the [MAX_CAPACITY] cap
     * makes it shorter.
     */
    fun heldMsAt(fpsLimit: Int): Long {
        // Integer division truncates. Examples: 60 fps gives 500 ms, 10 fps gives 1500 ms, 120 fps
        // gives 333 ms, and 45 fps gives 488 ms.
        return capacityFor(fpsLimit) * 1000L / safeRate(fpsLimit)
    }

    /**
     * Both functions use this fallback, so 0 fps yields capacity 15 and 1000 ms.
     */
    private fun safeRate(fpsLimit: Int): Int = if (fpsLimit > 0) fpsLimit else 15

    /** Target time span of frames the queue should hold. */
    const val FRAME_QUEUE_MS = 500
}
