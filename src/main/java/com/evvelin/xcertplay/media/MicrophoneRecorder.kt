package com.evvelin.xcertplay.media

import android.media.AudioTimestamp

/**
 * The part of `AudioRecord` the capture code depends on, so that it can be replaced by a
 * fake without hardware.
 */
interface MicrophoneRecorder {
    val state: Int
    val recordingState: Int
    val audioSessionId: Int

    fun startRecording()

    /**
     * Returns the number of bytes read; MicrophoneCaptureCheck.read ignores counts that are zero
     * or negative.
     */
    fun read(buffer: ByteArray, offset: Int, size: Int): Int

    /** Fills [into] with the current timestamp; returns whether one was available. */
    fun timestamp(into: AudioTimestamp): Boolean

    /** Type of the device the recording is routed to, or null when unknown. */
    fun routedDeviceType(): Int?

    fun stop()

    fun release()
}
