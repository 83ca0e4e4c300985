package com.privinor.core.settings

/**
 * The picture preset.
 */
enum class Picture() {
    /**
     * Declaration order sets each constant's ordinal and the order of entries.
     */
    AUTOMATIC,
    BEST,
    BALANCED,
    LIGHT,
    CUSTOM,
    ;

}
