package com.privinor.core.connection

/**
 * A video decoder and the frame rates it reaches per video size.
 */
public data class DecoderInfo(
    val name: String,
    val hardware: Boolean,
    val maxFps: Map<VideoSize, Int>,
) {
    /** Frames per second at [size], or 0 where none is known. */
    public fun fpsAt(size: VideoSize): Int = maxFps[size] ?: 0

    /** Whether the decoder reaches at least [fps] at [size]. */
    public fun carries(size: VideoSize, fps: Int = 30): Boolean = fpsAt(size) >= fps
}
