package com.privinor.core.connection

/** A frame size in pixels. */
data class VideoSize(
    val width: Int,
    val height: Int,
) {
    val pixels: Long get() = width.toLong() * height
    val portrait: Boolean get() = height > width

    /** This size scaled by [percent]%, rounded and kept even and at least 1. */
    fun scaled(percent: Int): VideoSize = VideoSize(scale(width, percent), scale(height, percent))

    fun swapped(): VideoSize = VideoSize(height, width)

    override fun toString(): String = "${width}x$height"

    private fun scale(
        pixels: Int,
        percent: Int,
    ): Int {
        // Rounds half up in Long to avoid Int overflow; odd results are bumped, so 1366 at 50%
        // gives 683, then 684.
        val scaled = ((pixels.toLong() * percent + 50) / 100).toInt().coerceAtLeast(1)
        return if (scaled % 2 == 0) scaled else scaled + 1
    }
}
