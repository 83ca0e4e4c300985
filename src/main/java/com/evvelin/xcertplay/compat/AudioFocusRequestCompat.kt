package com.evvelin.xcertplay.compat

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler

/** Audio focus request over AudioFocusRequest (API 26+) or the older stream-type calls. */
class AudioFocusRequestCompat(
    private val gain: Int,
    private val attributes: AudioAttributes,
    private val listener: AudioManager.OnAudioFocusChangeListener,
    private val handler: Handler,
) {
    private val request: AudioFocusRequest? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest.Builder(gain)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(listener, handler)
                .build()
        } else {
            null
        }

    @Suppress("DEPRECATION")
    fun request(manager: AudioManager): Int =
        request?.let(manager::requestAudioFocus)
            ?: manager.requestAudioFocus(listener, attributes.volumeControlStream, gain)

    @Suppress("DEPRECATION")
    fun abandon(manager: AudioManager): Int =
        request?.let(manager::abandonAudioFocusRequest) ?: manager.abandonAudioFocus(listener)
}
