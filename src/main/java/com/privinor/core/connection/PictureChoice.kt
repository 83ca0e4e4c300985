package com.privinor.core.connection

/**
 * The picture settings chosen for this unit from its probe results.
 */
data class PictureChoice(
    /** Android Auto stream resolution id; 0 = automatic. */
    val aaResolutionId: Int,
    val aaFps: Int,
    /** Preferred video codec; null = the engine's call. */
    val aaCodec: String?,
    /** CarPlay scale, percent of the panel; 100 = present the panel 1:1. */
    val carPlayScalePercent: Int,
    val carPlayFps: Int,
    /** CarPlay codec override; null = keep the engine's profile result. */
    val carPlayHevc: Boolean?,
    /** One human-readable line describing the choice and the unit's limits. */
    val summary: String,
    /** Set when slow rendering asks the engine for direct video output. */
    val carPlayDirectVideo: Boolean? = null,
    /** Set on constrained units: hand Android Auto a SurfaceView. */
    val aaSurfaceView: Boolean? = null,
)
