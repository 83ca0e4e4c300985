package com.evvelin.xcertplay.media

import android.media.AudioAttributes
import android.util.Log

/**
 * Builds legacy stream attributes. Values outside 1..10 are skipped, and a rejected stream type
 * keeps ordinary usage routing.
 */
object LegacyAudioFallback {
    private const val TAG = "xcertplay-usb"

    fun attributes(streamType: Int): AudioAttributes? {
        // Stream types outside 1..10 return null without calling the builder or logging.
        if (streamType !in 1..10) return null
        return try {
            AudioAttributes.Builder().setLegacyStreamType(streamType).build()
        } catch (error: Exception) {
            Log.w(TAG, "legacy audio stream $streamType rejected; keeping usage routing", error)
            null
        }
    }

    /** Keeps the legacy instance only if it initializes; otherwise releases it and builds the fallback. */
    fun <T> build(
        createLegacy: () -> T?,
        isInitialized: (T) -> Boolean,
        release: (T) -> Unit,
        createFallback: () -> T,
    ): T {
        // A throwing legacy factory is treated like one returning null.
        val candidate = try {
            createLegacy()
        } catch (e: Exception) {
            null
        }
        candidate?.let { track ->
            if (isInitialized(track)) return track
            // The uninitialized instance is released before the fallback is created, so both never
            // exist together.
            release(track)
        }
        return createFallback()
    }
}
