/*
 * Holds at most one current surface; replacing or clearing it always calls detach on the old one,
 * and release only if it was registered as owned.
 */
package com.evvelin.xcertplay

class CarPlayVideoSurfaceOwner<T : Any>(
    private val detach: (T) -> Unit,
    private val release: (T) -> Unit
) {
    var current: T? = null
        private set
    private var owned = false

    fun replace(surface: T, releaseOnDetach: Boolean) {
        if (current === surface) return
        clear()
        current = surface
        owned = releaseOnDetach
    }

    fun clear(surface: T) {
        if (current === surface) clear()
    }

    fun clear() {
        val previous = current ?: return
        // State is reset before detach runs, so if detach throws, current is already null and
        // release still runs for an owned surface.
        val shouldRelease = owned
        current = null
        owned = false
        try {
            detach(previous)
        } finally {
            if (shouldRelease) release(previous)
        }
    }
}
