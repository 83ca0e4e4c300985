/*
 * Picks the stream to query, asks the platform for its native output rate and records the rates
 * offered for that rate. A failed query is kept as an exception class name rather than thrown.
 */
package com.evvelin.xcertplay

import android.media.AudioManager
import android.media.AudioTrack
import com.evvelin.xcertplay.airplay.EntertainmentAudioCapabilities

/** AudioTrack native output rate for the media stream and the sample rates offered for it. */
internal data class MusicOutputCapabilities(
    val streamType: Int,
    val nativeSampleRate: Int?,
    val offeredSampleRates: List<Int>,
    val queryFailure: String?,
) {
    /**
     * A null native rate can never appear in the list, so a failed query always counts as
     * fallback.
     */
    val fallback: Boolean get() = nativeSampleRate !in offeredSampleRates

    companion object {
        fun read(
            mediaStreamOverride: Int,
            queryNativeRate: (Int) -> Int = AudioTrack::getNativeOutputSampleRate,
        ): MusicOutputCapabilities {
            // A zero or negative override falls back to the music stream.
            val stream = mediaStreamOverride.takeIf { it > 0 } ?: AudioManager.STREAM_MUSIC
            // Any exception from the query is caught; the native rate is then null and the offered
            // rates are chosen for a null rate.
            val queried = runCatching { queryNativeRate(stream) }
            val native = queried.getOrNull()
            return MusicOutputCapabilities(
                streamType = stream,
                nativeSampleRate = native,
                offeredSampleRates = EntertainmentAudioCapabilities.sampleRatesForNativeOutput(native),
                queryFailure = queried.exceptionOrNull()?.javaClass?.simpleName,
            )
        }
    }
}
