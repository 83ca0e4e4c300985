package com.evvelin.xcertplay.orchestration

/**
 * schedule must return a canceller for the action it scheduled. Each wait ends once: onTimeout
 * fires, or sessionActive/terminate end it silently.
 */
class WiredStartWatchdog(
    private val schedule: (millis: Long, action: () -> Unit) -> (() -> Unit),
    private val onTimeout: () -> Unit,
    private val secondRequestCanStillGoOut: () -> Boolean = { false },
    private val onHold: () -> Unit = {},
    private val timeoutMillis: Long = TIMEOUT_MILLIS,
) {
    // generation discipline: each arm() increments `generation` and captures the resulting value
    // in its lambda; a fired lambda checks `armedGeneration != generation` first and exits.
    // stops an old timer from expiring a fresh timer armed by a later event.
    private var generation: Int = 0
    private var cancelTimer: (() -> Unit)? = null
    private var armed: Boolean = false
    private var rearmed: Boolean = false
    private var held: Boolean = false
    private var finished: Boolean = false

    @Synchronized
    fun startSessionSent() {
        // Only the first StartSession arms, and repeats are ignored. Nothing arms again after the
        // wait has finished.
        if (armed || finished) return
        armed = true
        arm(timeoutMillis)
    }

    // StartSession went out a second time: re-arm the timeout once from this later point.
    @Synchronized
    fun startSessionSentAgain() {
        // Re-arms at most once and only after a first arm. A re-armed wait is never held.
        if (!armed || finished || rearmed) return
        rearmed = true
        cancel()
        arm(timeoutMillis)
    }

    @Synchronized
    fun sessionActive() {
        finished = true
        cancel()
    }

    /** The wait will never count again: disarm so no held wait outlives it. */
    @Synchronized
    fun terminate() {
        finished = true
        cancel()
    }

    private fun arm(delayMillis: Long) {
        generation++
        val armedGeneration = generation
        cancelTimer = schedule(delayMillis) { expire(armedGeneration) }
    }

    private fun expire(armedGeneration: Int) {
        val outcome: (() -> Unit)
        synchronized(this) {
            if (finished || armedGeneration != generation) return
            // At the budget, hold once more (up to the held ceiling) if a second request can still
            // go out; otherwise give up and time out.
            outcome = if (!held && !rearmed && secondRequestCanStillGoOut()) {
                held = true
                // Arms only the remainder of the ceiling: 45,000 − 30,000 = 15,000 ms more, so the
                // held wait ends 45 s after the arm.
                arm(HELD_TIMEOUT_MILLIS - timeoutMillis)
                onHold
            } else {
                finished = true
                // The timer that fired is dropped without calling its canceller.
                cancelTimer = null
                onTimeout
            }
        }
        // Runs outside the lock, so onHold or onTimeout can call back into this watchdog.
        outcome()
    }

    private fun cancel() {
        cancelTimer?.invoke()
        cancelTimer = null
    }

    companion object {
        /** Time allowed after StartSession before the attempt times out. */
        const val TIMEOUT_MILLIS = 30_000L

        /** Total ceiling when the wait is held once past the normal timeout. */
        const val HELD_TIMEOUT_MILLIS = 45_000L
    }
}
