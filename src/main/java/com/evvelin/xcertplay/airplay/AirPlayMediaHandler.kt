/*
 * Defines the callbacks through which an AirPlay session hands stream setup, teardown and control
 * events to a media backend. Every member has a default body, so an implementer overrides only
 * what it needs. By default the stream hooks return null and the lifecycle hooks do nothing.
 */
package com.evvelin.xcertplay.airplay

import com.evvelin.xcertplay.transport.BlockingDuplexByteStream
import java.io.IOException

interface AirPlayMediaHandler {
    @Throws(IOException::class)
    fun onScreen(session: AirPlaySession, type: Int, stream: Map<String, Any?>): Int? = null
    @Throws(IOException::class)
    fun onAudio(session: AirPlaySession, type: Int, stream: Map<String, Any?>): Map<String, Any?>? = null
    @Throws(IOException::class)
    fun onDataStream(session: AirPlaySession, stream: Map<String, Any?>): Map<String, Any?>? = null
    /**
     * Unlike the three stream hooks above, the buffered-audio and feedback hooks declare no
     * IOException.
     */
    fun onBufferedAudio(session: AirPlaySession, stream: Map<String, Any?>): Map<String, Any?>? = null
    fun onBufferedAudioControl(session: AirPlaySession, method: String, body: Map<String, Any?>): Map<String, Any?>? = null
    fun onFeedback(session: AirPlaySession): Map<String, Any?>? = null
    @Throws(IOException::class)
    fun onTeardown(session: AirPlaySession, type: Int) {}
    @Throws(IOException::class)
    fun onSessionClosed(session: AirPlaySession) {}
    fun setIapTunnelHandler(handler: ((BlockingDuplexByteStream) -> Boolean)?) {}
    fun onSetupResponseSent(session: AirPlaySession) {}
    fun onAudioDuck(session: AirPlaySession, ducked: Boolean) {}
}
