/*
 * Adapts one AudioRecord to MicrophoneRecorder, forwarding every call to it and passing its state
 * constants through unchanged.
 */
package com.evvelin.xcertplay.media

import android.media.AudioRecord
import android.media.AudioTimestamp

internal class PlatformMicrophoneRecorder(
    private val record: AudioRecord
) : MicrophoneRecorder {
    override val state: Int
        get() = record.state

    override val recordingState: Int
        get() = record.recordingState

    override val audioSessionId: Int
        get() = record.audioSessionId

    /**
     * Both an exception and the absence of a routed device yield null.
     */
    override fun routedDeviceType(): Int? = runCatching { record.routedDevice?.type }.getOrNull()

    override fun startRecording() = record.startRecording()

    override fun stop() = record.stop()

    /**
     * READ_BLOCKING waits until size bytes arrive or an error occurs; negative AudioRecord error
     * codes pass through.
     */
    override fun read(buffer: ByteArray, offset: Int, size: Int): Int =
        record.read(buffer, offset, size, AudioRecord.READ_BLOCKING)

    /**
     * Timestamps use the monotonic clock; any status other than SUCCESS yields false.
     */
    override fun timestamp(into: AudioTimestamp): Boolean =
        record.getTimestamp(into, AudioTimestamp.TIMEBASE_MONOTONIC) == AudioRecord.SUCCESS

    override fun release() = record.release()
}
