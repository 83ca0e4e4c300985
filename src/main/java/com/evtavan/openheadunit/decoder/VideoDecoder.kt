package com.evtavan.openheadunit.decoder

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.SystemClock
import android.view.Surface
import com.evtavan.openheadunit.HostIntegration
import com.evtavan.openheadunit.utils.AppLog

/** Decodes the phone's H.264 stream (Annex-B access units) with MediaCodec onto a surface. */
class VideoDecoder(private val name: String) {
    private var codec: MediaCodec? = null
    private var surface: Surface? = null

    /** Called once when the first frame after a surface change has been rendered. */
    @Volatile var onFirstFrameListener: (() -> Unit)? = null

    /** When the last frame was rendered (elapsedRealtime); 0 until one renders on this surface. */
    @Volatile var lastFrameRenderedMs: Long = 0L
        private set

    @Synchronized
    fun setSurface(surface: Surface) {
        if (this.surface === surface) return
        release()
        this.surface = surface
        // "Rendered since the surface was set" is what the first-frame watchdog asks.
        lastFrameRenderedMs = 0L
    }

    /** Stops decoding if [surface] is still the one in use. */
    @Synchronized
    fun stopIfCurrentSurface(surface: Surface, reason: String) {
        if (this.surface !== surface) return
        AppLog.i("VideoDecoder[$name]: stopping ($reason)")
        release()
        this.surface = null
    }

    /** Decodes one access unit; dropped while there is no surface. */
    @Synchronized
    fun decode(data: ByteArray, offset: Int, length: Int) {
        val target = surface ?: return
        val mc = codec ?: try {
            MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).also {
                codec = it
                it.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT), target, null, 0)
                it.start()
            }
        } catch (e: Exception) {
            AppLog.e("VideoDecoder[$name]: codec start failed", e)
            release()
            return
        }
        val index = mc.dequeueInputBuffer(TIMEOUT_US)
        if (index < 0) return
        val buffer = mc.getInputBuffer(index) ?: return
        buffer.clear()
        val count = minOf(length, buffer.remaining())
        buffer.put(data, offset, count)
        mc.queueInputBuffer(index, 0, count, SystemClock.elapsedRealtime() * 1000, 0)
        drain(mc)
    }

    private fun drain(mc: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            val out = mc.dequeueOutputBuffer(info, TIMEOUT_US)
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || out == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) continue
            if (out < 0) return
            mc.releaseOutputBuffer(out, true)
            val first = lastFrameRenderedMs == 0L
            lastFrameRenderedMs = SystemClock.elapsedRealtime().coerceAtLeast(1L)
            if (first) {
                AppLog.i("VideoDecoder[$name]: first frame rendered")
                HostIntegration.engineEvent(null, HostIntegration.EngineEvent.FIRST_VIDEO_FRAME, "decoder=$name")
                onFirstFrameListener?.invoke()
            }
        }
    }

    @Synchronized
    fun release() {
        codec?.let { runCatching { it.stop() }; it.release() }
        codec = null
    }

    private companion object {
        const val WIDTH = 1280
        const val HEIGHT = 720
        const val TIMEOUT_US = 10_000L
    }
}
