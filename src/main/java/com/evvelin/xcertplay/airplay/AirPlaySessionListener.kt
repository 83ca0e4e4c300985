package com.evvelin.xcertplay.airplay

/**
 * Events raised by an AirPlay session.
 */
interface AirPlaySessionListener {
    /** Whether the listener wants trace messages. */
    val wantsTrace: Boolean get() = true

    /** Connection and lifecycle trace message. */
    fun onDebugLog(message: String) = Unit

    /**
     * Every callback defaults to a no-op.
     */
    fun onTcpAccepted(event: AirPlayTcpAccepted) = Unit

    fun onSessionActive(session: AirPlaySession) = Unit

    fun onSessionEnded(session: AirPlaySession) = Unit

    /** A video frame has been rendered. */
    fun onVideoFrameRendered(session: AirPlaySession) = Unit

    /** The `topLeftCornerMask` PNG sent by the phone. */
    fun onCornerMask(session: AirPlaySession, png: ByteArray, displayWidth: Int) = Unit

    /** The transport failed. */
    fun onTransportError(message: String) = Unit

    /** Device information for the session. */
    fun onDeviceInfo(session: AirPlaySession, info: AirPlayDeviceInfo) = Unit

    /** The host should show its UI. */
    fun onHostUiRequested(session: AirPlaySession) = Unit

    /** A `command` request with its type and parameters. */
    fun onCommand(session: AirPlaySession, type: String, params: Map<String, Any?>) = Unit

    /** A remote-control message received on a data stream. */
    fun onRemoteControlMessage(session: AirPlaySession, streamId: Long, message: Map<String, Any?>) = Unit

    /** The video playback UI was requested. */
    fun onVideoPlaybackUiRequested(session: AirPlaySession) = Unit
}
