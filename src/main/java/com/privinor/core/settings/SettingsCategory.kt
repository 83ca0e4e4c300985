package com.privinor.core.settings

/**
 * The settings screen's tabs.
 */
enum class SettingsCategory() {
    /**
     * Declaration order sets each tab's ordinal and the order of entries.
     */
    CONNECTION,
    DISPLAY,
    SOUND,
    NAVIGATION,
    CAR,
    GENERAL,
}
