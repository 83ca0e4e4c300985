// Stand-in for the AirPlay receiver session of the protocol engine (RTSP setup, pair-verify,
// stream decryption, H.264/audio streams), which is not part of this project. Over the accepted
// connection the stand-in iPhone speaks plain lines: "hello <name>", "frame", "nowplaying
// <title>|<artist>|<album>|<0/1>", "ui", "bye"; the car's commands go back as lines
// ("button <n>", "hold <n>", "release", "siri").
package com.evvelin.xcertplay.airplay

import java.io.IOException
import java.net.Socket

class AirPlaySession(
    private val socket: Socket,
    private val sink: MediaSink,
    private val listener: AirPlaySessionListener,
) {
    private val out = socket.getOutputStream()

    /** Serves the session until the phone leaves or the connection closes. */
    fun run() {
        listener.onTcpAccepted(AirPlayTcpAccepted(socket.inetAddress, socket.localPort))
        try {
            for (line in socket.getInputStream().bufferedReader().lineSequence()) {
                val argument = line.substringAfter(' ', "")
                when (line.substringBefore(' ')) {
                    "hello" -> {
                        listener.onDeviceInfo(this, AirPlayDeviceInfo(argument))
                        listener.onSessionActive(this)
                    }
                    "frame" -> {
                        sink.onVideoFrame(1, ByteArray(0))
                        listener.onVideoFrameRendered(this)
                    }
                    "nowplaying" -> argument.split('|').let { f ->
                        listener.onCommand(
                            this, "nowPlaying",
                            mapOf("title" to f.getOrNull(0), "artist" to f.getOrNull(1), "album" to f.getOrNull(2),
                                "playing" to (f.getOrNull(3) == "1")),
                        )
                    }
                    "ui" -> listener.onHostUiRequested(this)
                    "bye" -> break
                }
            }
        } catch (_: IOException) {
            // The connection closed.
        }
        listener.onSessionEnded(this)
    }

    fun send(line: String): Boolean = runCatching {
        synchronized(out) {
            out.write("$line\n".toByteArray())
            out.flush()
        }
    }.isSuccess

    fun close() = socket.close()
}
