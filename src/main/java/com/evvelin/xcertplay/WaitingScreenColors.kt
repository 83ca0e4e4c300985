package com.evvelin.xcertplay

/**
 * The three colours the "waiting for phone" screen paints in, taken together
 * from the day or night palette.
 */
data class WaitingScreenColors(
    val background: Int,
    val text: Int,
    val secondary: Int,
) {
    companion object {
        /**
         * All three colours come from one palette, so the screen never mixes day and night values.
         */
        fun of(night: Boolean): WaitingScreenColors {
            val palette = DiPlayPalette.of(night)
            return WaitingScreenColors(
                background = palette.background,
                text = palette.primaryText,
                secondary = palette.secondaryText,
            )
        }
    }
}
