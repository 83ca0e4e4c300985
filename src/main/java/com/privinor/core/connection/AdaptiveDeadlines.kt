package com.privinor.core.connection

import com.privinor.core.core.Transport

/**
 * Adaptive per-stage connecting deadlines.
 *
 * - Each stage (or the time before the first stage, when the stage is unknown) has default,
 *   minimum and maximum bounds ([bounds]), depending on the transport for some stages.
 * - Given recent duration samples, the deadline is `clamp(median × FACTOR, MIN, MAX)`; with fewer
 *   than [MIN_SAMPLES] samples the stage default is used.
 */
internal object AdaptiveDeadlines {
    /** Deadline = this × the recent median (the "slack" over a healthy run). */
    const val FACTOR = 2.5

    const val HINT_MILLIS = 10_000L

    /** Samples required before the median is trusted over the stage default. */
    const val MIN_SAMPLES = 3

    data class Bounds(val default: Long, val min: Long, val max: Long)

    /** Per-stage deadline bounds (ms). */
    fun bounds(stage: ProgressStage?, transport: Transport): Bounds =
        when (stage) {
            // Before the first step.
            null -> if (transport == Transport.WIRELESS) Bounds(90_000, 60_000, 120_000) else Bounds(75_000, 60_000, 120_000)
            /**
             * Both waiting stages share bounds; wired gets a longer default and ceiling than
             * wireless.
             */
            ProgressStage.WAITING_FOR_PHONE,
            ProgressStage.PHONE_NOT_ANSWERING,
            ->
                if (transport == Transport.WIRELESS) Bounds(10_000, 8_000, 20_000) else Bounds(15_000, 8_000, 25_000)
            ProgressStage.HANDSHAKE -> Bounds(12_000, 6_000, 25_000)
            ProgressStage.JOINING_WIFI -> Bounds(20_000, 15_000, 30_000)
            ProgressStage.STARTING_PROJECTION -> Bounds(20_000, 15_000, 30_000)
        }

    /**
     * The deadline for the given [bounds]: the default while there are fewer than [MIN_SAMPLES]
     * [samples], otherwise the median times [FACTOR], clamped to the bounds.
     */
    fun deadline(
        samples: List<Long>,
        bounds: Bounds,
    ): Long {
        // An empty list returns the default here; fewer than MIN_SAMPLES also falls back. Example:
        // 4000, 6000, 8000 ms gives median 6000, times 2.5 is 15000, inside HANDSHAKE's
        // 6000–25000.
        val median = median(samples) ?: return bounds.default
        if (samples.size < MIN_SAMPLES) return bounds.default
        return (median * FACTOR).toLong().coerceIn(bounds.min, bounds.max)
    }

    /**
     * Sorts a copy, so the caller's list order is unchanged.
     */
    fun median(samples: List<Long>): Long? {
        if (samples.isEmpty()) return null
        val sorted = samples.sorted()
        return if (sorted.size % 2 == 1) {
            sorted[(sorted.size / 2)]
        } else {
            (sorted[(sorted.size / 2) - 1] + sorted[(sorted.size / 2)]) / 2
        }
    }
}
