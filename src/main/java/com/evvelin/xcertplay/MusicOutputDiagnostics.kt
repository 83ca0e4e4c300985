/*
 * Queries the native output rate for the configured stream and turns the result into one log line.
 * read works out the stream to query and its standard-equivalent stream and captures any query
 * failure. summary then labels the rate evidence, the stream mapping and the route without
 * changing any audio setting.
 */
package com.evvelin.xcertplay

import android.media.AudioManager
import android.media.AudioTrack

/** Native output sample rate query for the configured media stream, summarised for the log. */
internal data class MusicOutputDiagnostics(
    val configuredMediaStream: Int,
    val queriedStream: Int,
    val aospEquivalentStream: Int,
    val reportedRate: Int?,
    val failureClass: String?,
) {
    fun summary(audioOffered: Boolean): String {
        // A null, zero or negative rate counts as unavailable.
        val rateEvidence = if ((reportedRate ?: 0) > 0) {
            // A reported 44.1 kHz is marked ambiguous rather than taken as the live rate.
            if (reportedRate == 44_100) "ambiguous-aosp-default" else "reported-only"
        } else {
            "unavailable"
        }
        // A queried stream of 7 or above 8 maps to music, so it is labelled as remapped.
        val mapping = if (queriedStream == aospEquivalentStream) {
            "aosp-standard"
        } else {
            "aosp-remaps-vendor-unverified"
        }
        // The route checks the raw setting, so a negative override queries the music stream yet is
        // labelled legacy-stream.
        val route = if (configuredMediaStream == 0) {
            "usage-media"
        } else {
            "legacy-stream"
        }
        // The carPlayAudio field only reflects the audioOffered argument.
        return "Audio: music output diagnostic configuredStream=$configuredMediaStream " +
            "configuredRoute=$route queriedStream=$queriedStream " +
            "aospEquivalentStream=$aospEquivalentStream mapping=$mapping " +
            "reportedRate=${reportedRate ?: "unavailable"} evidence=$rateEvidence " +
            "queryFailure=${failureClass ?: "none"} carPlayAudio=${if (audioOffered) "unchanged" else "not-offered"}"
    }

    companion object {
        fun read(
            mediaStreamOverride: Int,
            query: (Int) -> Int = AudioTrack::getNativeOutputSampleRate,
        ): MusicOutputDiagnostics {
            val queriedStream = mediaStreamOverride.takeIf { it > 0 } ?: AudioManager.STREAM_MUSIC
            // For example, a queried stream of 7 or 10 is treated as music, while 5 and 8 stay as
            // they are.
            val equivalent = when (queriedStream) {
                // Streams 0 to 6 and 8 keep their own number; any other stream counts as music.
                in 0 until 7, 8 -> queriedStream
                else -> AudioManager.STREAM_MUSIC
            }
            // A thrown query leaves reportedRate null and records the exception's simple class
            // name.
            val result = runCatching { query(queriedStream) }
            return MusicOutputDiagnostics(
                configuredMediaStream = mediaStreamOverride,
                queriedStream = queriedStream,
                aospEquivalentStream = equivalent,
                reportedRate = result.getOrNull(),
                failureClass = result.exceptionOrNull()?.javaClass?.simpleName,
            )
        }
    }
}
