package com.evvelin.xcertplay

/** Bounds how long the player waits for a focus signal that may never arrive. */
internal class ClusterLaunchGate(private val focusWaitMillis: Long = FOCUS_WAIT_MILLIS) {

    /**
     * A value of -1 means no request is pending. Times are expected to be non-negative.
     */
    private var awaitingFocusSince = -1L

    val awaitingFocus: Boolean
        get() = awaitingFocusSince >= 0L

    /** A focused caller may launch at once. A blurred one must wait for focus. */
    fun request(now: Long, hostFocused: Boolean): Boolean {
        if (hostFocused) return launch()
        // Repeated blurred requests keep the first timestamp, so the wait is never extended.
        if (awaitingFocusSince < 0L) awaitingFocusSince = now
        return false
    }

    /** Launches a pending request once focus returns, the host is hidden, or the wait runs out. */
    fun due(now: Long, hostFocused: Boolean, hostVisible: Boolean): Boolean {
        if (awaitingFocusSince < 0L) return false
        // The wait applies only while the host is visible but unfocused. With the default 1500 ms,
        // a request made at 1000 is held at 2400 and launched at 2500.
        val gapCover = !hostFocused && hostVisible
        if (gapCover && now - awaitingFocusSince < focusWaitMillis) return false
        return launch()
    }

    /** Cancels a pending request. */
    fun reset() {
        awaitingFocusSince = -1L
    }

    private fun launch(): Boolean {
        awaitingFocusSince = -1L
        return true
    }

    companion object {
        const val FOCUS_WAIT_MILLIS = 1_500L
        const val TICK_MILLIS = 100L
    }
}
