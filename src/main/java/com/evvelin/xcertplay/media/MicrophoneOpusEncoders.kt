package com.evvelin.xcertplay.media

object MicrophoneOpusEncoders {

    /** Tries the platform encoder first, then the software one; null when neither is available. */
    fun create(
        bitrate: Int,
        platform: (Int) -> MicrophoneOpusEncoder = { OpusEncoder(it) },
        software: (Int) -> MicrophoneOpusEncoder = { SoftwareOpusEncoder(it) },
    ): MicrophoneOpusEncoder? {
        // An unavailable encoder is closed before the next is tried. The software factory runs
        // only when the platform encoder is unavailable.
        val platformEncoder = platform(bitrate)
        if (platformEncoder.available) return platformEncoder
        platformEncoder.close()
        val softwareEncoder = software(bitrate)
        if (softwareEncoder.available) return softwareEncoder
        softwareEncoder.close()
        return null
    }
}
