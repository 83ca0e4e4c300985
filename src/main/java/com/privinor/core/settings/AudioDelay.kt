package com.privinor.core.settings

/** Audio delay presets. */
enum class AudioDelay {
    /**
     * The presets are declared in increasing order, so ordinal and compareTo follow that order.
     */
    LOW,
    NORMAL,
    HIGH,
}
