/*
 * Throttles submits: trySubmit accepts the first call, then only calls at least 200 ms after the
 * last accepted one.
 */
package com.evvelin.xcertplay.media

class AmbientMusicApplyCadence {
    private var lastSubmit: Long? = null

    fun trySubmit(nowMillis: Long): Boolean {
        val last = lastSubmit
        if (last != null && nowMillis - last < 200) return false
        lastSubmit = nowMillis
        return true
    }

    fun reset() {
        lastSubmit = null
    }
}
