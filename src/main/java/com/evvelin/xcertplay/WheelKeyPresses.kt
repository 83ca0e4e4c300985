package com.evvelin.xcertplay

/**
 * A wheel press is one physical action whatever Android delivers.
 *
 * The decision is made once, on the first key-down, and the repeats and the
 * release carry the decision that was held.
 */
internal class WheelKeyPresses {
    /**
     * Holds one entry per key, from its first down until its release.
     */
    private val consumed = mutableMapOf<Any, Boolean>()

    /** Whether this press has been claimed. */
    fun hasConsumedPress(key: Any): Boolean = consumed[key] == true

    fun filter(
        key: Any?,
        down: Boolean,
        firstPress: Boolean,
        decide: () -> WheelZoomKeys.Action,
    ): WheelZoomKeys.Action {
        if (key == null) return WheelZoomKeys.Action.PASS

        // A release ends the press and drops its entry; a release with no recorded down passes.
        if (!down) return disposition(consumed.remove(key) ?: false)

        consumed[key]?.let { return disposition(it) }

        // A repeat whose first down was never seen passes rather than deciding partway through a
        // press.
        if (!firstPress) return WheelZoomKeys.Action.PASS
        // Any decision other than PASS claims the whole press, its release included.
        val action = decide()
        consumed[key] = action != WheelZoomKeys.Action.PASS
        return action
    }

    private fun disposition(consume: Boolean) =
        if (consume) WheelZoomKeys.Action.CONSUME else WheelZoomKeys.Action.PASS
}
