/*
 * Wraps a microphone recorder so each read goes through PcmUpsampler with the given factor, and
 * timestamps scale their frame position by that factor; a partial input frame left after a read
 * stays at the front of a reused scratch buffer for the next read.
 */
package com.evvelin.xcertplay.media

import android.media.AudioTimestamp

/** Expand 16-bit PCM without retaining an input-sized packet. */
internal class UpsamplingRecorder(
    private val inner: MicrophoneRecorder,
    private val factor: Int,
    channels: Int,
) : MicrophoneRecorder by inner {
    // 16-bit samples: two bytes per channel in each frame.
    private val frameBytes = channels * 2
    private val upsampler = PcmUpsampler(factor, channels)
    private var scratch = ByteArray(0)
    private var carried = 0

    override fun timestamp(into: AudioTimestamp): Boolean = inner.timestamp(into).also { ok ->
        if (ok) into.framePosition *= factor.toLong()
    }

    override fun read(buffer: ByteArray, offset: Int, size: Int): Int {
        // Input is capped to whole frames of size/factor, less carried bytes; e.g. factor 2,
        // stereo, size 100 gives 48 bytes, or 46 with 2 carried.
        val payload = (size / factor / frameBytes) * frameBytes - carried
        if (payload <= 0) return 0
        if (scratch.size < carried + payload) scratch = scratch.copyOf(carried + payload)
        val read = inner.read(scratch, carried, payload)
        if (read <= 0) return read
        val available = carried + read
        val usable = available / frameBytes * frameBytes
        val written = upsampler.process(scratch, 0, usable, buffer, offset)
        carried = available - usable
        // Moves the leftover partial frame to the start so the next read appends after it.
        if (carried > 0) scratch.copyInto(scratch, endIndex = available, startIndex = usable)
        return written
    }
}
