package com.privinor.core.connection

/**
 * Maps a unit's measured decoder capabilities and panel to picture settings
 * for Android Auto and CarPlay.
 */
object PicturePolicy {
    /** Largest CarPlay picture on a constrained unit (1280x720). */
    private const val CONSTRAINED_MAX_PIXELS = 1_280L * 720

    /** Largest CarPlay picture when rendering is slow. */
    private const val SLOW_HARDWARE_MAX_PIXELS = 1_440_000L

    /** Largest picture a software decoder is trusted with (1280x720). */
    private const val SOFTWARE_MAX_PIXELS = 1_280L * 720

    /** Stream mode 0: let the engine pick the Android Auto resolution. */
    const val AA_AUTOMATIC = 0
    /** Codec label used when hardware HEVC is not available. */
    const val H264 = "H.264"

    /** CarPlay scales tried, largest first. */
    val CARPLAY_SCALES = listOf(100, 75, 50)

    /** The engine's own defaults, before any per-unit choice. */
    val ENGINE_DEFAULTS = PictureChoice(
        aaResolutionId = AA_AUTOMATIC,
        aaFps = 60,
        aaCodec = null,
        carPlayScalePercent = 100,
        carPlayFps = 30,
        carPlayHevc = null,
        summary = "engine defaults",
    )

    /**
     * Fixed landscape size; probeSizes always adds it, whatever the panel's orientation.
     */
    val AA_1440P = VideoSize(2560, 1440)

    /** Sizes to probe for this panel: every Android Auto stream resolution in the
     *  panel's orientation, CarPlay at each scale of the panel, and 2560x1440. */
    fun probeSizes(panel: VideoSize): Set<VideoSize> {
        val dims = AaResolution.entries
            .map { it.stream(panel.portrait) }
            .toSet()
        val carPlay = CARPLAY_SCALES.map { panel.scaled(it) }
        return dims + carPlay + AA_1440P
    }

    /** Whether this unit may take the 1440p lane: a hardware HEVC decoder that
     *  carries 2560x1440 at 60 fps on a unit that is neither low-end nor
     *  constrained, with a panel at least 1920 on its long side. */
    fun turningHighRes(caps: DeviceCapabilities): Boolean {
        // No HEVC decoder at all rules out the 1440p lane.
        val hevc = caps.h265 ?: return false
        return hevc.hardware &&
                hevc.carries(AA_1440P, 60) &&
                !caps.signals.lowEnd &&
                !caps.signals.constrained &&
                maxOf(caps.panel.width, caps.panel.height) >= 1920
    }

    /** The Android Auto resolution class of the panel: the smallest rung the
     *  panel fits within, capped at 1080p. Portrait panels start at 720p. */
    fun aaPanelClass(panel: VideoSize): AaResolution {
        val portrait = panel.portrait
        return if (portrait) {
            // Portrait has no 480p class: 800x1280 exceeds 720 wide, so it is P1080.
            if (panel.width <= 720 && panel.height <= 1280) AaResolution.P720 else AaResolution.P1080
        } else {
            // Both sides must fit, e.g. 1024x600 is wider than 800, so it is P720.
            if (panel.width <= 800 && panel.height <= 480) AaResolution.P480
            else if (panel.width <= 1280 && panel.height <= 720) AaResolution.P720
            else AaResolution.P1080
        }
    }

    /** Chooses the picture settings for this unit from its capabilities. */
    fun choose(caps: DeviceCapabilities): PictureChoice {
        val hevcOk = caps.hardwareHevc
        val weak = caps.signals.liteRendering
        // Without hardware HEVC, pin both sides to H.264.
        val base = if (hevcOk) ENGINE_DEFAULTS
            else ENGINE_DEFAULTS.copy(
                aaCodec = H264,
                carPlayHevc = false,
            )
        // Slow rendering asks the engine for direct video output.
        val engine = base.copy(carPlayDirectVideo = if (weak) true else null)

        val h264 = caps.h264
        var notes = ""
        // With no usable H.264 result, return early but keep the H.264 pin and direct video flag.
        if (h264 == null || h264.maxFps.isEmpty()) {
            return engine.copy(
                summary = "no H.264 decoder answered; engine defaults${note(weak)}${lowEndNote(caps.signals)}"
            )
        }

        // Applies to every Android Auto rung and every CarPlay scale tried below.
        fun fitsCar(size: VideoSize): Boolean {
            // Software decoders are only trusted up to SOFTWARE_MAX_PIXELS.
            return h264.carries(size) &&
                    (h264.hardware || size.pixels <= SOFTWARE_MAX_PIXELS)
        }

        val portrait = caps.panel.portrait
        val panelClass = aaPanelClass(caps.panel)
        // Small constrained panels are held to 480p.
        val aaClass = if (caps.signals.constrained && caps.panel.pixels <= 614_400L)
            // 1024x600 (614,400 pixels) still counts as small and is held to 480p.
            AaResolution.P480 else panelClass
        // The highest rung up to the ceiling that the decoder carries; 480p otherwise.
        val aaResolution = AaResolution.entries
            .filter { it <= aaClass }
            .reversed()
            .firstOrNull { fitsCar(it.stream(portrait)) } ?: AaResolution.P480
        // Enum comparison follows AaResolution's declaration order. 60 fps needs hardware H.264, a
        // unit that is not low-end, and 60 fps carried at the chosen stream size.
        val aaFps = if (h264.hardware && !caps.signals.lowEnd &&
            h264.carries(aaResolution.stream(portrait), 60)
        ) 60 else 30

        // The largest CarPlay scale that fits the decoder and the unit's limits.
        val scale = CARPLAY_SCALES.firstOrNull { percent ->
            val size = caps.panel.scaled(percent)
            // If no scale passes, the smallest scale is used even though it failed these checks.
            fitsCar(size) &&
                    (!weak || size.pixels <= SLOW_HARDWARE_MAX_PIXELS) &&
                    (!caps.signals.constrained || size.pixels <= CONSTRAINED_MAX_PIXELS)
        } ?: CARPLAY_SCALES.last()
        // Unlike Android Auto, slow rendering also keeps CarPlay at 30 fps.
        val carPlayFps = if (h264.hardware && !weak && !caps.signals.lowEnd &&
            h264.carries(caps.panel.scaled(scale), 60)
        ) 60 else 30

        val hevc = caps.h265
        val carPlayHevc: Boolean? = when {
            // HEVC is forced on only if hardware HEVC carries the chosen size at the chosen fps.
            // Otherwise the base value stays: false without hardware HEVC, null to leave it to the
            // engine.
            hevc != null && hevc.hardware && hevc.carries(
                caps.panel.scaled(scale),
                carPlayFps
            ) && !caps.signals.lowEnd && !caps.signals.constrained -> true

            else -> engine.carPlayHevc
        }

        val carPlayCodec = if (carPlayHevc == true) "HEVC" else if (hevcOk) "engine's choice" else H264
        val aaCodecLabel = if (hevcOk) "engine's choice" else H264
        if (caps.signals.constrained) {
            notes = "; constrained: CarPlay at most 1280x720, Android Auto SurfaceView" +
                    (if (aaClass != panelClass) ", 480p" else "")
        }
        val summary = "Android Auto ${aaResolution.label}" +
                (if (aaResolution == panelClass) " (panel)" else "") + " " +
                "$aaFps fps $aaCodecLabel; CarPlay $scale% of ${caps.panel} " +
                "$carPlayFps fps $carPlayCodec${note(weak)}; decoder ${h264.name}" +
                (if (h264.hardware) "" else " (software)") + lowEndNote(caps.signals) + notes

        // Copied from engine, so direct video and codec pins survive.
        return engine.copy(
            // The panel's own class is left to the engine's automatic choice.
            aaResolutionId = if (aaResolution == panelClass) AA_AUTOMATIC else aaResolution.id,
            aaFps = aaFps,
            carPlayScalePercent = scale,
            carPlayFps = carPlayFps,
            carPlayHevc = carPlayHevc,
            summary = summary,
            aaSurfaceView = if (caps.signals.constrained) true else null,
        )
    }

    /** Summary note for direct video output. */
    private fun note(weak: Boolean) = if (weak) " direct video output" else ""
    private fun lowEndNote(signals: DeviceSignals): String = if (signals.liteRendering)
        "; low-end: ${signals.getLiteReasons().joinToString()}" else ""
}
