package com.privinor.core.settings

/**
 * Groups of settings that can be overridden.
 */
enum class Overrides(
) {
    /** The picture settings. */
    PICTURE,

    /** The interface size settings. */
    INTERFACE_SIZE,
}
