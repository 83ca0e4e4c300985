package com.evvelin.xcertplay

/**
 * Timing of the wheel Siri key: whether a press opens, and whether a press is
 * the first half of a double press, an auto-repeat, or the confirmed second press.
 */
class WheelSiriKey {
    /**
     * Shared by [opens] and [onDoublePress], so using both on one instance makes each see the
     * other's presses.
     */
    private var lastPressMillis: Long? = null

    /** Whether this press opens: true unless it follows the previous press
     *  within [REPEAT_GAP_MILLIS]. */
    fun opens(eventTimeMillis: Long): Boolean {
        val previous = lastPressMillis
        lastPressMillis = eventTimeMillis
        // Every press restarts the gap. For example, presses at 0 and 300 ms: the second does not
        // open; at 0 and 400 it does.
        return previous == null || eventTimeMillis - previous >= REPEAT_GAP_MILLIS
    }

    enum class DoublePressAction {
        /** The first half of a possible double press. */
        FIRST,
        /** An auto-repeat within the same physical press; it extends the timestamp
         *  instead of counting as another tap. */
        REPEAT,
        /** A second real press within the allowed gap. */
        CONFIRMED,
    }

    /** [maximumGapMillis] is the longest gap after which a second tap still confirms
     *  the double press; it must be at least [MIN_DOUBLE_PRESS_GAP_MILLIS]. */
    fun onDoublePress(eventTimeMillis: Long, maximumGapMillis: Long): DoublePressAction {
        require(maximumGapMillis >= MIN_DOUBLE_PRESS_GAP_MILLIS)
        val gap = lastPressMillis?.let { eventTimeMillis - it }
        return when {
            // A zero or negative gap starts over rather than confirming.
            gap == null || gap <= 0L || gap > maximumGapMillis -> {
                lastPressMillis = eventTimeMillis
                DoublePressAction.FIRST
            }
            // Measured from the last repeat: taps at 0, 100 and 400 ms give FIRST, REPEAT, then
            // CONFIRMED.
            gap < MIN_DOUBLE_PRESS_GAP_MILLIS -> {
                lastPressMillis = eventTimeMillis
                DoublePressAction.REPEAT
            }
            else -> {
                // Cleared so a third tap starts a new pair instead of confirming again.
                lastPressMillis = null
                DoublePressAction.CONFIRMED
            }
        }
    }

    fun reset() {
        lastPressMillis = null
    }

    companion object {
        const val MAX_SECOND_PRESS_MILLIS = 1500L
        const val MIN_DOUBLE_PRESS_GAP_MILLIS = 180L
        const val REPEAT_GAP_MILLIS = 400L
    }
}
