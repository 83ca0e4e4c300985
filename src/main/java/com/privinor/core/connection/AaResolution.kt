package com.privinor.core.connection

/**
 * Android Auto streaming resolution: user preference for wireless AA.
 */
enum class AaResolution(
    val id: Int,
    private val landscape: VideoSize,
    private val portrait: VideoSize,
    val label: String,
) {
    /**
     * Each entry pairs a landscape and a portrait frame size; id starts at 1, so it is not the
     * ordinal.
     */
    P480(1, VideoSize(800, 480), VideoSize(720, 1280), "480p"),
    P720(2, VideoSize(1280, 720), VideoSize(720, 1280), "720p"),
    P1080(3, VideoSize(1920, 1080), VideoSize(1080, 1920), "1080p"),
    ;

    /** The stream frame size AA should encode at, given the effective panel orientation. */
    fun stream(portraitPanel: Boolean): VideoSize = if (portraitPanel) portrait else landscape

}
