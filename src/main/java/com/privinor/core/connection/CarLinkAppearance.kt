package com.privinor.core.connection

/** The appearance of the CarLink UI. */
enum class CarLinkAppearance {
    /** Follows the system's day/night setting. */
    FOLLOW_SYSTEM,
    /**
     * Always dark, whatever the system setting.
     */
    DARK,
    /**
     * Always light, whatever the system setting.
     */
    LIGHT,
}
