/*
 * Converts a floating-point CarPlay video layout into integer bounds.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.media.CarPlayVideoLayout
import kotlin.math.roundToInt

internal data class CarPlaySurfaceBounds(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
) {
    companion object {
        fun from(content: CarPlayVideoLayout): CarPlaySurfaceBounds {
            val left = content.left.roundToInt()
            val top = content.top.roundToInt()
            // Rounding edges rather than size keeps them consistent: left 0.4 and width 10.4 give
            // left 0, right 11, width 11.
            val right = (content.left + content.width).roundToInt()
            val bottom = (content.top + content.height).roundToInt()
            return CarPlaySurfaceBounds(
                left = left,
                top = top,
                width = (right - left).coerceAtLeast(1),
                height = (bottom - top).coerceAtLeast(1),
            )
        }
    }
}
