/*
 * Keeps a pausable millisecond counter: time accumulates only across calls made while active, and
 * an inactive call banks the running span and returns the frozen total.
 */
package com.evvelin.xcertplay

class ClusterArtworkMotionClock {
    private var elapsed = 0L
    private var runningSince = 0L
    private var running = false

    fun time(now: Long, active: Boolean): Long {
        if (!active) {
            pause(now)
            return elapsed
        }
        if (!running) {
            runningSince = now
            running = true
        }
        return elapsed + now - runningSince
    }

    fun pause(now: Long) {
        if (!running) return
        elapsed += now - runningSince
        running = false
    }
}
