package com.evvelin.xcertplay.media

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong

class MediaClockTrim(
    private val sampleRate: Int,
    private var targetFrames: Long,
    integral: Double = learnedTrim,
    private val measuresTarget: Boolean = false,
) {
    companion object {
        /** Integral trim learned by the most recent controller; seeds the next one. */
        @Volatile
        var learnedTrim = 0.0

        const val UPDATE_NS = 1_000_000_000L
        const val STALE_NS = 1_000_000_000L
        const val MAX_STEP_SECONDS = 2.0
        const val MAX_TRIM = 0.015

        const val KP = 0.03
        const val KI = 0.001
        const val AVERAGE_NS = 5_000_000_000.0
        const val MEASURE_HALF_NS = 1_500_000_000L
        const val HALVES_AGREE_SECONDS = 0.2
        const val MAX_TARGET_OF_CEILING = 0.75
    }

    private var level: Double? = null
    private var lastUpdateNs: Long? = null
    private var overflowRecovery = false
    /**
     * A non-finite seed is discarded, so the controller starts from zero trim.
     */
    private var integral = if (integral.isFinite()) integral.coerceIn(-MAX_TRIM, MAX_TRIM) else 0.0
    private var measuring = if (measuresTarget) Measuring() else null

    var rate = sampleRate
        private set
    // Highest buffered depth seen on overflow; the target is kept below a fraction of it.
    private var ceilingFrames = 0L
    private val startTargetFrames = targetFrames
    var lastSampleNs = 0L
        private set
    private var lastBuffered = 0L
    private var compressedBacklog = false

    /** Mean buffered level while `drained` frames leave a buffer that held `start` frames. */
    private fun drainedMean(start: Double, drained: Double): Double = when {
        // Worked example: start 4800, drained 2400 gives a mean of 3600. Once the drain exceeds
        // start, the buffer empties part-way. For start 1000 and drained 4000 the mean is
        // 1000*1000/8000 = 125.
        drained <= 0.0 -> start
        drained <= start -> start - drained / 2.0
        else -> start * start / (2.0 * drained)
    }

    /** Averages the buffered level over two consecutive halves, weighted by elapsed time.
     *  When the half means agree, the earlier one becomes the target. */
    private fun addToMeasurement(
        measure: Measuring, now: Long, elapsed: Long, meanSinceLastWrite: Double,
    ) {
        val start = measure.halfStartNs
        if (start == null) {
            measuring = Measuring(halfStartNs = now)
            return
        }
        measure.levelFrameNs += elapsed * meanSinceLastWrite
        if (now - start < MEASURE_HALF_NS) return
        val halfMean = measure.levelFrameNs / (now - start)
        val firstHalf = measure.earlierHalfMean
        // At 48000 Hz the halves must agree within 9600 frames.
        if (firstHalf != null && abs(halfMean - firstHalf) <= sampleRate * HALVES_AGREE_SECONDS) {
            val median = firstHalf.roundToLong()
            targetFrames = min(median, maxTargetFrames())
            // The measured depth is above the ceiling cap, so the integral must keep learning even
            // with a compressed backlog.
            if (median > targetFrames) overflowRecovery = true
            // The level starts from the first half mean, measured against the new target.
            level = error(firstHalf)  // second half is discarded
            measuring = null
        } else {
            // Halves disagree: keep this half as the comparison for the next one.
            measuring = Measuring(halfStartNs = now, earlierHalfMean = halfMean)
        }
    }

    /** Normalized error: positive means the buffered frames are above the target. */
    private fun error(frames: Double) = (frames - targetFrames) / targetFrames

    private fun maxTargetFrames(): Long =
        if (ceilingFrames <= 0L) Long.MAX_VALUE
        else max((ceilingFrames * MAX_TARGET_OF_CEILING).roundToLong(), startTargetFrames)

    /** Records the depth at which the sink overflowed and lowers the target below the new
     *  ceiling, rescaling the current error to that target. */
    fun overflowed(bufferedFrames: Long) {
        ceilingFrames = max(ceilingFrames, bufferedFrames)
        val maximum = maxTargetFrames()
        if (targetFrames <= maximum) return
        // Converts the error back to frames and re-expresses it against the new target. Target
        // 8000 with level 0.1 is 8800 frames. Against 6000 that is about 0.467.
        level = level?.let { (targetFrames * (1.0 + it) - maximum) / maximum }
        targetFrames = maximum
        overflowRecovery = true
    }

    fun measureAgain() {
        overflowRecovery = false
        if (measuresTarget) measuring = Measuring()
    }

    /** Feeds one buffer-depth observation, counting both queued and compressed frames. */
    fun sample(
        queuedFrames: Long,
        nowNs: Long,
        compressedFrames: Long = 0L,
        headMoving: Boolean = true,
        // Frame-nanoseconds handed over since the previous sample.
        arrivedFrameNs: Double = 0.0,
    ) {
        // error() divides by targetFrames, so a non-positive target skips the sample.
        if (targetFrames <= 0L) return
        // A compressed backlog above the target holds the integral still, except during overflow recovery.
        compressedBacklog = compressedFrames > targetFrames && !overflowRecovery
        // Compressed frames are capped at 16 seconds of audio.
        val buffered = queuedFrames.coerceAtLeast(0L) +
            compressedFrames.coerceIn(0L, sampleRate.toLong() * 16L)
        // A clock that moves backwards counts as no time rather than a negative drain.
        val elapsed = (nowNs - lastSampleNs).coerceAtLeast(0L)
        // Arrived frame-nanoseconds divided by elapsed time add the average depth the arrivals
        // contributed. With no elapsed time they are ignored.
        val meanSinceLastWrite = drainedMean(lastBuffered.toDouble(), rate * elapsed / 1e9) +
            if (elapsed > 0L) arrivedFrameNs / elapsed else 0.0
        val measure = measuring
        if (measure != null) {
            // Do not measure while the playback head is stalled.
            if (!headMoving) return
            addToMeasurement(measure, nowNs, elapsed, meanSinceLastWrite)
        } else {
            level = when (val previous = level) {
                null -> error(buffered.toDouble())
                // Exponential average of the mean level; a stale gap restarts it.
                else -> if (elapsed <= STALE_NS) {
                    previous + (error(meanSinceLastWrite) - previous) *
                        (1.0 - exp(-elapsed / AVERAGE_NS))
                } else {
                    error(buffered.toDouble())
                }
            }
        }
        lastBuffered = buffered
        lastSampleNs = nowNs
    }

    /** @return the new playback rate, or null when it is unchanged or not yet due. */
    fun rateDue(nowNs: Long): Int? {
        // While measuring, run at the learned trim only.
        measuring?.let {
            val corrected = (sampleRate * (1.0 + integral)).roundToInt()
            if (corrected == rate) return null
            rate = corrected
            return corrected
        }
        val trim = level ?: return null
        // Without a sample in the last second, the current rate is kept.
        if (nowNs - lastSampleNs > STALE_NS) return null
        if (lastUpdateNs != null && nowNs - lastUpdateNs!! < UPDATE_NS) return null
        // The first update uses zero elapsed time, so the integral does not move. Later steps
        // count at most 2 s.
        val elapsed = lastUpdateNs?.let { ((nowNs - it) / 1e9).coerceAtMost(MAX_STEP_SECONDS) } ?: 0.0
        lastUpdateNs = nowNs
        if (trim <= 0.0) {
            // Depth is no longer above the target, so overflow recovery is over.
            overflowRecovery = false
        }
        if (!compressedBacklog) {
            integral = (integral + KI * trim * elapsed).coerceIn(-MAX_TRIM, MAX_TRIM)
            learnedTrim = integral
        }
        // The rate stays within 1.5%: at 48000 Hz, between 47280 and 48720.
        val correction = (KP * trim + integral).coerceIn(-MAX_TRIM, MAX_TRIM)
        val corrected = (sampleRate * (1.0 + correction)).roundToInt()
        if (corrected == rate) return null
        rate = corrected
        return corrected
    }
    private class Measuring(val halfStartNs: Long? = null, val earlierHalfMean: Double? = null) {
        var levelFrameNs = 0.0
    }
}
