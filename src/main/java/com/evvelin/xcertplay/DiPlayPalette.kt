package com.evvelin.xcertplay

/** The colours of the engine's own screens (the waiting screen and its menus), day or night. */
class DiPlayPalette(
    val background: Int,
    val surface: Int,
    val surfaceVariant: Int,
    val outline: Int,
    val accentContainer: Int,
    val accent: Int,
    val primaryText: Int,
    val secondaryText: Int,
    val button: Int,
    val onButton: Int,
    val buttonPressed: Int,
    val divider: Int,
    val warning: Int,
    val success: Int,
    val error: Int,
    val highlight: Int,
    val progress: Int,
    val systemBars: Int,
    val lightSystemBars: Boolean,
    val waitingBackground: Int,
    val waitingText: Int,
    val waitingSecondaryText: Int,
    val waitingButton: Int,
    val waitingOnButton: Int,
    val waitingButtonPressed: Int,
    val waitingDivider: Int,
    val danger: Int,
) {
    companion object {
        /** The host's palette when it set one ([CarPlayHostIntegration.palette]), else the plain one. */
        fun of(night: Boolean): DiPlayPalette = CarPlayHostIntegration.palette?.invoke(night) ?: plain(night)

        private fun plain(night: Boolean): DiPlayPalette {
            val back = if (night) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            val text = if (night) 0xFFFFFFFF.toInt() else 0xFF000000.toInt()
            val grey = 0xFF888888.toInt()
            val blue = 0xFF0A84FF.toInt()
            val red = 0xFFFF3B30.toInt()
            return DiPlayPalette(
                back, back, back, grey, blue, blue, text, grey, blue, 0xFFFFFFFF.toInt(), blue, grey,
                0xFFFF9F0A.toInt(), 0xFF30D158.toInt(), red, blue, blue, back, !night,
                back, text, grey, blue, 0xFFFFFFFF.toInt(), blue, grey, red,
            )
        }
    }
}
