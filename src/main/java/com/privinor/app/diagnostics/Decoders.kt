package com.privinor.app.diagnostics

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build

/**
 * Hardware AVC / HEVC decoders found on the device, with their maximum supported resolutions.
 * Looked up on first read and cached for the process lifetime.
 */
object Decoders {
    data class Found(val avc: DecoderInfo?, val hevc: DecoderInfo?)

    /**
     * Volatile so a thread reading outside the lock sees a fully built Found once another thread
     * has stored it.
     */
    @Volatile
    private var cached: Found? = null

    /**
     * Returns the cached decoders, walking `MediaCodecList` on the first call.
     */
    fun get(): Found {
        cached?.let { return it }
        return synchronized(this) {
            // Re-checked under the lock so threads that raced past the first check don't walk the
            // codec list again.
            cached?.let { return it }
            val found = Found(
                avc = find(MediaFormat.MIMETYPE_VIDEO_AVC),
                hevc = find(MediaFormat.MIMETYPE_VIDEO_HEVC),
            )
            cached = found
            found
        }
    }

    /**
     * Return the hardware video decoder for [mime] with the highest `width × height` rating.
     *
     * Only decoders that advertise [mime] in [MediaCodecInfo.getSupportedTypes] and pass
     * [isHardware] are considered. Returns null when none qualify or the lookup fails.
     */
    private fun find(mime: String): DecoderInfo? {
        return try {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                .asSequence()
                .filterNot { it.isEncoder }
                .filter { info ->
                    info.supportedTypes.any { it.equals(mime, ignoreCase = true) }
                }
                .filter { isHardware(it) }
                .map { info ->
                    val caps = try {
                        info.getCapabilitiesForType(mime)
                    } catch (_: Throwable) {
                        null
                    }
                    val v = caps?.videoCapabilities
                    // A failed capabilities lookup leaves both sizes null. The rating treats null
                    // as 0, so such a decoder wins only when every candidate rates 0. The product
                    // is taken as Long so large sizes can't overflow Int.
                    DecoderInfo(
                        name = info.name,
                        maxWidth = v?.supportedWidths?.upper,
                        maxHeight = v?.supportedHeights?.upper,
                    )
                }
                .maxByOrNull { (it.maxWidth ?: 0).toLong() * (it.maxHeight ?: 0).toLong() }
        } catch (_: Throwable) {
            // Any failure while listing codecs gives null, the same as finding no match.
            null
        }
    }

    /**
     * True when [info] is a hardware decoder. On API 29+ this uses
     * [MediaCodecInfo.isHardwareAccelerated] / [MediaCodecInfo.isSoftwareOnly]; on older
     * releases it falls back to the name match in [isSoftwareCodecName].
     */
    private fun isHardware(info: MediaCodecInfo): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Both flags must agree. A codec marked hardware-accelerated but also software-only is
            // rejected.
            return info.isHardwareAccelerated && !info.isSoftwareOnly
        }
        return !isSoftwareCodecName(info.name)
    }

    /**
     * Codec-name heuristic for known software decoder families (`omx.google.*`, `c2.android.*`,
     * `omx.ffmpeg.*` and names with a `.sw` segment).
     */
    fun isSoftwareCodecName(name: String): Boolean {
        // Lowercased so matching ignores case. ".sw." catches a middle segment and ".sw" an ending
        // one, so "a.sw.b" and "a.sw" match but "a.swift" doesn't.
        val n = name.lowercase()
        return n.startsWith("omx.google.") ||
            n.startsWith("c2.android.") ||
            n.startsWith("omx.ffmpeg.") ||
            n.contains(".sw.") ||
            n.endsWith(".sw")
    }
}
