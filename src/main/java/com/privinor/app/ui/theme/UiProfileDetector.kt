package com.privinor.app.ui.theme

import android.content.Context
import com.privinor.core.detect.HeadUnitDetector

/**
 * Detects which [UiProfile] to render with.
 */
object UiProfileDetector {
    /**
     * Explicit modes map directly; auto-detection delegates to [looksLikeCarDisplay].
     */
    fun detect(
        context: Context,
        mode: UiProfileMode,
    ): UiProfile =
        when (mode) {
            UiProfileMode.CAR -> UiProfile.CAR
            UiProfileMode.HANDHELD -> UiProfile.HANDHELD
            // Only AUTO inspects the display. An explicit CAR or HANDHELD choice never reaches the
            // heuristic, so a pinned profile holds on any device.
            UiProfileMode.AUTO -> if (looksLikeCarDisplay(context)) UiProfile.CAR else UiProfile.HANDHELD
        }

    /**
     * Car-vs-handheld heuristic — delegates to [HeadUnitDetector.looksLikeCarDisplay]
     * without the automotive-feature shortcut.
     */
    fun looksLikeCarDisplay(context: Context): Boolean = HeadUnitDetector.looksLikeCarDisplay(context, false)
}
