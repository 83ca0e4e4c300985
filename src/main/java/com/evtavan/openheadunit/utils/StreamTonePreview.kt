package com.evtavan.openheadunit.utils

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.evtavan.openheadunit.aap.CarVolumeGroups
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.sin

/**
 * Plays a short test tone on a specific Android audio stream, so you can hear and compare what
 * the car's volume buttons do on each stream.
 *
 * It writes PCM to an [AudioTrack] on the stream being probed. If the head unit has that stream
 * but nobody is playing there, raising it with the keys makes the tone audible. A stream the unit
 * cannot open degrades to a logged "unavailable" line instead of crashing.
 */
class StreamTonePreview {

    /**
     * Single thread keeps tones one at a time. Daemon so it never keeps the process alive.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "stream-tone-preview").apply { isDaemon = true } }

    @Volatile private var current: AudioTrack? = null

    /**
     * Plays a tone on the slider the volume buttons turn. A stream above 0 plays by number;
     * otherwise [usage] picks the output. The route actually used comes from
     * [CarVolumeGroups.reachOnThisUnit].
     */
    fun play(stream: Int, usage: Int) {
        val reached = CarVolumeGroups.reachOnThisUnit(
            CarVolumeGroups.Route(usage, 1, legacyStream = stream.takeIf { it > 0 }))
        // No legacy stream becomes 0, which selects the usage path.
        play(reached.legacyStream ?: 0, reached.usage, asked = stream)
    }

    private fun play(stream: Int, usage: Int, asked: Int) {
        if (stream != asked) {
            AppLog.i("Tone preview: stream $asked plays by usage $usage, which reaches its slider")
        }
        worker.execute {
            current?.runCatching { stop(); release() }
            current = null

            val samples = tone()
            // Buffer is the larger of the platform minimum and the tone's bytes: 11200 samples × 2
            // = 22400.
            val minBuffer = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val track = runCatching {
                if (stream > 0) {
                    @Suppress("DEPRECATION")
                    AudioTrack(
                        stream, RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        max(minBuffer, samples.size * 2), AudioTrack.MODE_STREAM
                    )
                } else {
                    // No stream number: a usage does it through the attribute instead.
                    AudioTrack.Builder()
                        .setAudioAttributes(AudioAttributes.Builder()
                            .setUsage(usage)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                        .setAudioFormat(AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setBufferSizeInBytes(max(minBuffer, samples.size * 2))
                        .build()
                }
            }.getOrElse { null }

            // Creation can throw, which yields null here, or it can return a track that failed to
            // initialize and still needs releasing.
            if (track == null || track.state != AudioTrack.STATE_INITIALIZED) {
                AppLog.w("Tone preview: stream $stream is not available on this head unit")
                track?.release()
                return@execute
            }

            current = track
            track.runCatching {
                // The buffer holds the whole tone, so write returns before playback ends. The
                // sleep covers the 700 ms tone plus a 150 ms margin before stop.
                play(); write(samples, 0, samples.size); Thread.sleep(TONE_MS + 150L); stop()
            }
            track.release()
            if (current === track) current = null
        }
    }

    /** Stops any tone still playing and ends the worker. */
    fun close() {
        // Queued before shutdown, so it still runs after any pending tone.
        worker.execute { current?.runCatching { stop(); release() }; current = null }
        worker.shutdown()
    }

    private fun tone(): ShortArray {
        val count = RATE * TONE_MS / 1000
        val out = ShortArray(count)
        val freq = 880.0 // A5: unmistakably a tone, not a click
        for (i in 0 until count) {
            // Fade edges so the note starts and ends without a speaker-popping step.
            val env = minOf(1.0, minOf(i, count - i) / (RATE * 0.02))
            // Half amplitude peaks near 16383, leaving headroom so the tone never clips.
            val v = sin(2 * Math.PI * freq * i / RATE) * 0.5 * env
            out[i] = (v * Short.MAX_VALUE).toInt().toShort()
        }
        return out
    }

    private companion object {
        const val RATE = 16000
        const val TONE_MS = 700
    }
}
