package com.privinor.app.diagnostics

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import com.privinor.core.settings.AudioLevels
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * A user-controlled end-to-end check of the phone's call audio path.
 *
 * It records a fixed window from the microphone, then plays that exact buffer back on the same
 * [AudioTrack] usage a call would use. If the user hears their own voice played back with this
 * device's usage choice, the phone's half of a call is wired correctly.
 */
object CallAudioTest {
    /** The recorded window; long enough to speak a short phrase, short enough not to wait for. */
    const val SECONDS = 5

    /** Fixed capture rate: mono 16-bit 16 kHz. */
    private const val RATE = 16_000

    /** Peak below this is treated as a dead/muted microphone rather than a quiet one. */
    private const val SILENT_PEAK = 100

    /** Within ~0.5% of full scale counts as clipping. */
    private const val CLIPPED_PEAK = 32_600

    sealed interface Result {
        /**
         * Captured and played. [peakPercent] is the loudest sample of the *final* buffer as a
         * 0-100 fraction of full scale; [clipped] means it hit the top of the range.
         */
        data class Done(
            val peakPercent: Int,
            val clipped: Boolean,
        ) : Result

        /** The captured peak stayed below the silence floor: the mic is missing, muted, or held by another app. */
        data object Silent : Result

        /** An audio object couldn't be created or read (busy mic, no usable rate, ...). */
        data object Failed : Result
    }

    /** Where in the fixed sequence the test is, for the UI's status line. */
    enum class Phase { RECORDING, PLAYING }

    /**
     * Records one [SECONDS] window, then plays it back. [callsAsMedia] selects media usage instead
     * of voice-communication usage for playback; [micGainDb] is applied to the recording before the
     * verdict. Runs on the IO dispatcher and reports [Phase] changes on the main thread.
     */
    @Suppress("ComplexMethod", "ReturnCount")
    suspend fun run(
        micGainDb: Int,
        callsAsMedia: Boolean,
        onPhase: (Phase) -> Unit,
    ): Result =
        withContext(Dispatchers.IO) {
            // 16 kHz × 2 bytes gives 32,000 bytes per second, so the buffer holds 160,000 bytes
            // for 5 seconds.
            val bytesPerSecond = RATE * 2 // 16-bit mono
            val minBuffer = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            // getMinBufferSize returns a negative error code when this rate or format is
            // unsupported.
            if (minBuffer <= 0) return@withContext Result.Failed
            val pcm = ByteArray(bytesPerSecond * SECONDS)

            // The constructor may throw; the buffer is at least 4096 bytes even when the minimum
            // is smaller.
            val record =
                runCatching {
                    @Suppress("MissingPermission")
                    AudioRecord(
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        max(minBuffer, 4096),
                    )
                }.getOrNull()
            // A constructed recorder can still be uninitialized (mic busy, no permission) and must
            // be released.
            if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
                record?.release()
                return@withContext Result.Failed
            }
            var readFailed = false
            try {
                withContext(Dispatchers.Main) { onPhase(Phase.RECORDING) }
                record.startRecording()
                var filled = 0
                while (filled < pcm.size) {
                    // A blocking read is not a suspension point, so cancellation is checked here
                    // between chunks.
                    ensureActive()
                    // Chunks of 3200 bytes are 100 ms of audio; a negative return is an error
                    // code, not a count.
                    val n = record.read(pcm, filled, min(pcm.size - filled, 3200))
                    if (n < 0) {
                        readFailed = true
                        break
                    }
                    filled += n
                }
            } catch (_: IllegalStateException) {
                readFailed = true
            } finally {
                // stop() throws if recording never started, so it is guarded to let release()
                // always run.
                runCatching { record.stop() }
                record.release()
            }
            // A partial recording is discarded rather than judged or played.
            if (readFailed) return@withContext Result.Failed

            // Gain is applied before the verdict, so the result reflects what the user will hear.
            AudioLevels.scalePcm16(pcm, 0, pcm.size, AudioLevels.linear(micGainDb))
            val peak = peak(pcm)
            // Silence is reported before any playback, so the user hears nothing in that case.
            if (peak < SILENT_PEAK) return@withContext Result.Silent

            withContext(Dispatchers.Main) { onPhase(Phase.PLAYING) }
            // In static mode the whole 160,000-byte recording must fit in the track buffer.
            val track =
                runCatching {
                    AudioTrack
                        .Builder()
                        .setAudioAttributes(
                            AudioAttributes
                                .Builder()
                                .setUsage(if (callsAsMedia) AudioAttributes.USAGE_MEDIA else AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build(),
                        ).setAudioFormat(
                            AudioFormat
                                .Builder()
                                .setSampleRate(RATE)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .build(),
                        ).setTransferMode(AudioTrack.MODE_STATIC)
                        .setBufferSizeInBytes(pcm.size)
                        .build()
                }.getOrNull()
                    ?: return@withContext Result.Failed
            try {
                // Static mode needs the data written before play() is called.
                track.write(pcm, 0, pcm.size)
                track.play()
                // Wait for the recorded window plus a short tail.
                delay((SECONDS * 1000L) + 300L)
            } finally {
                // Guarded so release() still runs when the delay is cancelled.
                runCatching { track.stop() }
                track.release()
            }
            // Integer division truncates: a peak of 16,384 gives 1,638,400 / 32,767 = 50.
            Result.Done(
                peakPercent = (peak.toInt() * 100) / Short.MAX_VALUE,
                clipped = peak >= CLIPPED_PEAK,
            )
        }

    /** Largest |sample| in a 16-bit little-endian PCM buffer. */
    @Suppress("MagicNumber")
    fun peak(pcm: ByteArray): Int {
        var max = 0
        var i = 0
        // A trailing odd byte is ignored.
        while (i + 1 < pcm.size) {
            // The low byte is masked and the high byte keeps its sign, so bytes 0x00, 0x80 give
            // -32,768, and the peak can reach 32,768.
            val s = (pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)
            max = max(max, kotlin.math.abs(s))
            i += 2
        }
        return max
    }
}
