package com.evvelin.xcertplay.media

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A detach of a surface, handed to an output worker for one outcome. The worker reports it with
 * [complete]; the caller only waits, with [await].
 */
class SurfaceDetachRequest(
    val surface: Any,
    /** A live detach parks the session for re-adoption; a retiring one never resumes. */
    val park: Boolean,
) {
    /**
     * Still null after await if the deadline passed or the worker died without reporting.
     */
    @Volatile var outcome: DetachOutcome? = null
        private set
    private val done = CountDownLatch(1)

    /** First outcome wins; later ones only release the waiter. */
    fun complete(result: DetachOutcome) {
        if (outcome == null) outcome = result
        done.countDown()
    }

    /**
     * Waits for the outcome, up to [timeoutNanos] of [nanoTime] (a monotonic clock). Returns
     * false only when the deadline passes; returns true once the outcome arrived or the worker is
     * gone. An interrupt doesn't end the wait; the flag is restored when it returns.
     */
    fun await(
        timeoutNanos: Long,
        workerAlive: () -> Boolean,
        nanoTime: () -> Long = System::nanoTime,
    ): Boolean {
        var interrupted = false
        // Compared by subtraction, so a nanoTime that wraps still measures the remaining time.
        val deadline = nanoTime() + timeoutNanos
        try {
            while (true) {
                if (done.count == 0L) return true
                if (!workerAlive()) return true   // looks completed, or won't be
                val remaining = deadline - nanoTime()
                if (remaining <= 0) return false
                // Wakes periodically to notice a worker that died.
                try {
                    // Capped at POLL_NANOS, so a dead worker is seen within one poll.
                    if (done.await(minOf(remaining, POLL_NANOS), TimeUnit.NANOSECONDS)) return true
                } catch (_: InterruptedException) {
                    // The latch cleared the flag, so the next await waits normally instead of
                    // throwing at once.
                    interrupted = true
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    private companion object {
        const val POLL_NANOS = 50_000_000L   // worker death is noticed within 50ms
    }
}
