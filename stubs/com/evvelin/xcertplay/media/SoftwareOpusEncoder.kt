// Stand-in for the bundled software Opus encoder (the concentus library, not on this build's
// class path): it reports itself unavailable, so callers fall back as on a device without it.
package com.evvelin.xcertplay.media

class SoftwareOpusEncoder(bitrate: Int) : MicrophoneOpusEncoder {
    override val available: Boolean = false

    override fun encode(pcm: ByteArray): List<ByteArray> = emptyList()

    override fun close() = Unit
}
