package com.evvelin.xcertplay.airplay

/**
 * A receiver for the media stream of a session.
 *
 * All members default to no-ops so a sink overrides only what it cares about.
 */
interface MediaSink {
    /** A video frame. */
    fun onVideoFrame(type: Int, naluBytes: ByteArray) {}
    /** A timestamped video frame; by default forwarded to the untimed overload. */
    fun onVideoFrame(
        type: Int,
        naluBytes: ByteArray,
        senderNanos: Long,
        arrivalNanos: Long,
    ) {
        // Timing values are dropped here, so a sink overriding only the untimed overload still
        // gets every frame. A sink that needs senderNanos or arrivalNanos must override this
        // overload instead.
        onVideoFrame(type, naluBytes)
    }
    /** Codec configuration data. */
    fun onVideoConfig(type: Int, codecData: ByteArray) {}
    /** The stream codec. */
    fun onVideoCodec(type: Int, codec: VideoCodec) {}
    /**
     * Register a handler the sink can call to ask for video recovery. A sink with no use
     * for it keeps this default no-op.
     */
    fun setVideoRecoveryHandler(type: Int, handler: () -> Unit) {}
    /**
     * Register a handler the sink calls to report a diagnostic video event as one
     * human-readable line.
     */
    fun setVideoDiagnosticHandler(type: Int, handler: (String) -> Unit) {}
    /** Whether the screen stream of [type] is active. */
    fun onScreenStreamActive(type: Int, active: Boolean) {}

    /** An audio stream started. [firstSample] is the initial sample position. */
    fun onAudioStarted(
        id: AudioStreamId,
        format: AudioFormat,
        firstSample: Int,
    ) {}

    /** An audio RTP packet of the stream. */
    fun onAudioRtp(
        id: AudioStreamId,
        format: AudioFormat,
        rtp: ByteArray,
        sample: Int,
    ) {}

    /** An audio stream stopped. */
    fun onAudioStopped(id: AudioStreamId) {}

    /** Microphone uplink started with [config]. */
    fun onMicrophoneStarted(
        id: AudioStreamId,
        config: MicrophoneConfig,
    ) {}

    /** Microphone uplink stopped. */
    fun onMicrophoneStopped(id: AudioStreamId) {}

    /** An iAP message body. */
    fun onIapMessage(bytes: ByteArray) {}

    /** True = duck the audio; false = restore it. */
    fun onAudioDuck(ducked: Boolean) {}
}
