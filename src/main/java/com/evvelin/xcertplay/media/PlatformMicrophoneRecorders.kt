/*
 * Each create call builds a new AudioRecord for 16-bit PCM with the requested source, sample rate,
 * channel mask and buffer size, then wraps it.
 */
package com.evvelin.xcertplay.media

import android.media.AudioFormat
import android.media.AudioRecord

object PlatformMicrophoneRecorders : MicrophoneRecorderFactory {
    override fun create(source: Int, sampleRate: Int, channelMask: Int, bufferSize: Int): MicrophoneRecorder {
        // Build may throw, for example on an unsupported format; the exception reaches the caller.
        @Suppress("DEPRECATION")
        val record = AudioRecord.Builder()
            .setAudioSource(source)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelMask)
                    .build()
            )
            .setBufferSizeInBytes(bufferSize)
            .build()
        // The wrapper's release() releases this record.
        return PlatformMicrophoneRecorder(record)
    }
}
