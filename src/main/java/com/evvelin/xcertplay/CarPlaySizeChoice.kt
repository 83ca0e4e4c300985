/*
 * A labeled CarPlay size option with millimeter width and custom flag.
 */
package com.evvelin.xcertplay

data class CarPlaySizeChoice(
    val label: String,
    val widthMillimeters: Int,
    val custom: Boolean = false,
)
