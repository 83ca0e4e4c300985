package com.privinor.core.settings

/**
 * The day and night theme.
 */
enum class DayNight() {
    /**
     * Declaration order sets each constant's ordinal and the order of entries.
     */
    AUTOMATIC,
    DAY,
    NIGHT,
    SCHEDULE,
}
