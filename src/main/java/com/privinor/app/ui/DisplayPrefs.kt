package com.privinor.app.ui

import com.privinor.app.ui.theme.RenderingMode
import com.privinor.app.ui.theme.ThemeMode
import com.privinor.app.ui.theme.UiProfileMode

/**
 * Appearance preferences. [interfaceScale] is the global UI scale. [renderingMode] picks
 * the effects profile (AUTO = follow [autoLite]; FULL/LITE force it) and folds into [liteRendering].
 */
data class DisplayPrefs(
    val themeMode: ThemeMode,
    val uiProfileMode: UiProfileMode,
    val interfaceScale: Float,
    val renderingMode: RenderingMode = RenderingMode.AUTO,
    val autoLite: Boolean = false,
) {
    /** Whether lite rendering is in effect. */
    val liteRendering: Boolean
        get() = when (renderingMode) {
            // autoLite matters only under AUTO; FULL and LITE ignore it. With the default values,
            // liteRendering is false.
            RenderingMode.AUTO -> autoLite
            RenderingMode.FULL -> false
            RenderingMode.LITE -> true
        }
}
