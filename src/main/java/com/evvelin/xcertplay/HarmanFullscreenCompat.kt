/*
 * Switches a window to immersive fullscreen plus OEM bit 8. clear() removes only that bit and
 * keeps the other flags.
 */
package com.evvelin.xcertplay

import android.view.View
import android.view.Window

internal object HarmanFullscreenCompat {
    const val OEM_FULLSCREEN_BIT = 8

    const val SYSTEM_UI_FLAGS =
        View.SYSTEM_UI_FLAG_IMMERSIVE or
            OEM_FULLSCREEN_BIT or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

    fun apply(window: Window) {
        // Overwrites every existing flag instead of adding to them.
        window.decorView.systemUiVisibility = SYSTEM_UI_FLAGS
    }

    fun clear(window: Window) {
        @Suppress("DEPRECATION")
        val flags = window.decorView.systemUiVisibility and OEM_FULLSCREEN_BIT.inv()
        window.decorView.systemUiVisibility = flags
    }
}
