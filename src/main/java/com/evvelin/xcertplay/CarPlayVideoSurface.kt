package com.evvelin.xcertplay

/**
 * Matched ignoring case. Only the first decoder supporting each MIME is checked, so a later FFmpeg
 * decoder for that MIME is never reported.
 */
private const val FFMPEG_CODEC2_PREFIX = "c2.ffmpeg."

/** 只有硬件加速且没有平滑视频、直出或不兼容解码器时才使用 TEXTURE，否则回退到 SURFACE。 */
fun carPlayVideoSurfaceMode(
    hardwareAccelerated: Boolean,
    smoothVideo: Boolean = false,
    directVideoOutput: Boolean = false,
    textureUnsafeDecoder: Boolean = false
): CarPlayVideoSurfaceMode =
    if (hardwareAccelerated && !smoothVideo && !directVideoOutput && !textureUnsafeDecoder) {
        CarPlayVideoSurfaceMode.TEXTURE
    } else {
        // Reached whenever hardware acceleration is off, whatever the other flags are.
        CarPlayVideoSurfaceMode.SURFACE
    }

/**
 * 按 [mimes] 的顺序为每个 MIME 找到第一个支持它的解码器（忽略大小写），
 * 返回其中第一个名称以 `c2.ffmpeg.` 开头（忽略大小写）的解码器名；
 * 没有这样的解码器时返回 null。
 */
fun textureUnsafeDecoder(
    decoders: List<VideoDecoderInfo>,
    mimes: List<String>
): String? = mimes.asSequence()
    .mapNotNull { mime -> decoders.firstOrNull { info -> info.types.any { it.equals(mime, true) } } }
    .firstOrNull { it.name.startsWith(FFMPEG_CODEC2_PREFIX, true) }
    ?.name

/**
 * 把 fps 限制在 30–60 之间，返回约 3 帧的时长再加 40ms 余量。
 */
fun smoothVideoDelayMillis(fps: Int): Int =
    3000 / fps.coerceIn(30, 60) + 40

/**
 * 渲染计数已前进（大于 0 且不同于 [baseline]），或者等待时间超过 [maxMillis] 时，
 * 认为上一帧已完成。
 */
fun lastPictureDone(
    rendered: Long,
    baseline: Long,
    elapsedMillis: Long,
    maxMillis: Long
): Boolean = (rendered > 0L && rendered != baseline) || elapsedMillis > maxMillis

/**
 * 判断后台会话的 `sinkPaces` 是否与当前 view 的平滑视频设置一致。
 */
fun backgroundSessionMatchesView(
    sinkPaces: Boolean,
    viewSmoothVideo: Boolean
): Boolean = sinkPaces == viewSmoothVideo
