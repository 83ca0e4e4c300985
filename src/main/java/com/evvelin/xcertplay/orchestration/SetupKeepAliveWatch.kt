package com.evvelin.xcertplay.orchestration

/**
 * Tracks one armed setup keep-alive for a given connection generation.
 */
internal class SetupKeepAliveWatch(val generation: Int) {
    /**
     * Guarded by this object's monitor; every method that touches it is synchronized.
     */
    private var pending = false

    @Synchronized
    fun arm() {
        pending = true
    }

    @Synchronized
    fun cancel(): Boolean {
        // Only the call that actually disarms returns true, so exactly one caller acts on the
        // cancel.
        if (!pending) return false
        pending = false
        return true
    }

    @Synchronized
    fun onDeadline(currentGeneration: Int, sessionActive: Boolean, frameRendered: Boolean): Boolean {
        // A stale generation returns false and leaves this watch armed.
        if (!pending || currentGeneration != generation) return false
        pending = false
        // Disarms even when it returns false; true only if no session started and no frame
        // rendered.
        return !sessionActive && !frameRendered
    }

    /**
     * Only a still-armed watch of the current generation counts, so a stale
     * watch cannot close a newer session.
     */
    @Synchronized
    fun onControlLost(currentGeneration: Int, sessionActive: Boolean): Boolean {
        if (!pending || currentGeneration != generation) return false
        pending = false
        return !sessionActive
    }
}
