package com.evvelin.xcertplay.media

import android.media.MediaCodec
import android.media.MediaFormat
import java.io.Closeable

/** An Opus encoder for microphone PCM (48 kHz mono, 16-bit). */
interface MicrophoneOpusEncoder : Closeable {
    val available: Boolean

    /** Encodes one block of PCM into zero or more Opus packets. */
    fun encode(pcm: ByteArray): List<ByteArray>
}

/** The platform's MediaCodec Opus encoder. */
class OpusEncoder(bitrate: Int) : MicrophoneOpusEncoder {
    private val codec: MediaCodec? = runCatching {
        MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS).apply {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 48_000, 1)
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            runCatching { configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); start() }.onFailure { release() }.getOrThrow()
        }
    }.getOrNull()
    private var presentationUs = 0L

    override val available: Boolean get() = codec != null

    override fun encode(pcm: ByteArray): List<ByteArray> {
        val codec = codec ?: return emptyList()
        val input = codec.dequeueInputBuffer(10_000)
        if (input >= 0) {
            codec.getInputBuffer(input)!!.put(pcm)
            codec.queueInputBuffer(input, 0, pcm.size, presentationUs, 0)
            presentationUs += pcm.size / 2 * 1_000_000L / 48_000
        }
        val packets = ArrayList<ByteArray>()
        val info = MediaCodec.BufferInfo()
        while (true) {
            val output = codec.dequeueOutputBuffer(info, 0)
            if (output < 0) break
            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                packets += ByteArray(info.size).also { codec.getOutputBuffer(output)!!.get(it) }
            }
            codec.releaseOutputBuffer(output, false)
        }
        return packets
    }

    override fun close() {
        runCatching { codec?.stop() }
        codec?.release()
    }
}
