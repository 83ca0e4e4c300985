package com.privinor.core.settings

/** When a changed setting takes effect: right away, or on the next connection. */
enum class Applies {
    NOW,
    /**
     * A change saved under this mode does not reach the connection already running.
     */
    NEXT_CONNECTION,
}
