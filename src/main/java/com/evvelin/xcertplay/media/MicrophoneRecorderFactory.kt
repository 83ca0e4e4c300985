package com.evvelin.xcertplay.media

/** Creates a [MicrophoneRecorder] for the given capture parameters. */
interface MicrophoneRecorderFactory {
    /**
     * Tests can return a fake recorder here instead of real hardware.
     */
    fun create(
        source: Int,
        sampleRate: Int,
        channelMask: Int,
        bufferSize: Int,
    ): MicrophoneRecorder
}
