package com.evvelin.xcertplay.network

import java.io.Closeable
import java.io.IOException

/** A hotspot hosted by the phone, reporting its connection details. */
interface WirelessHotspotManager : Closeable {
    /** Start hosting and wait up to [timeoutMillis] for connection details. */
    @Throws(IOException::class, InterruptedException::class)
    fun start(timeoutMillis: Long): WirelessHotspotInfo

    /** Reports changes in the client count; does nothing by default. */
    fun observeClients(listener: (clientCount: Int?) -> Unit) = Unit

    fun connectionDiagnosticSnapshot(): String = "association=not_exposed"

    /** Checks preconditions before hosting; does nothing by default. */
    fun validateReady(): Unit = Unit

    /** Called once CarPlay is confirmed; does nothing by default. */
    fun onCarPlayConfirmed() = Unit
}

/** Maps a frequency in MHz to its 2.4, 5 or 6 GHz channel number. */
fun wifiFrequencyMhzToChannel(frequencyMHz: Int): Int? = when {
    // The 2.4 GHz channels sit 5 MHz apart from 2407; for example, 2437 gives (2437 - 2407) / 5 =
    // 6.
    frequencyMHz in 2412 until 2473 && (frequencyMHz - 2407) % 5 == 0 -> (frequencyMHz - 2407) / 5
    // Channel 14 is off the 5 MHz grid, so it is matched on its own.
    frequencyMHz == 2484 -> 14
    // For example, 5180 gives (5180 - 5000) / 5 = 36.
    frequencyMHz in 5160 until 5896 && (frequencyMHz - 5000) % 5 == 0 -> (frequencyMHz - 5000) / 5
    // The 6 GHz band counts from 5950, so 5955 is channel 1 and 7115 is channel 233.
    frequencyMHz in 5955 until 7116 && (frequencyMHz - 5950) % 5 == 0 -> (frequencyMHz - 5950) / 5
    else -> null
}

/** Maps a channel to its frequency in MHz; [band] is 1 (2.4 GHz), 2 (5 GHz) or 4 (6 GHz). */
fun wifiChannelToFrequencyMhz(channel: Int, band: Int? = null): Int? = when {
    // Channel 0 means unknown; a null or unlisted band also yields null.
    channel == 0 -> null
    // Channel 14 is excluded here because the formula would give 2477 rather than 2484.
    band == 1 && channel in 1 until 14 -> channel * 5 + 2407
    band == 1 && channel == 14 -> 2484
    band == 2 && channel in 32 until 178 -> channel * 5 + 5000
    band == 4 && channel in 1 until 234 -> channel * 5 + 5950
    else -> null
}

fun wifiBandLabel(band: Int?): String? = when (band) {
    1 -> "2.4 GHz"
    2 -> "5 GHz"
    3 -> "2.4 / 5 GHz (auto)"
    4 -> "6 GHz"
    else -> null
}

/** Maps a legacy hotspot band (0, 1, -1) to the soft AP band (1, 2, 3). */
fun legacyHotspotBandToSoftApBand(band: Int?): Int? = when (band) {
    0 -> 1
    1 -> 2
    -1 -> 3
    else -> null
}

/** The AP channel if known, otherwise the first channel derivable from the given frequencies, otherwise 0. */
fun observedManualHotspotChannel(
    apChannel: Int,
    connectionFrequencyMHz: Int?,
    scanFrequencyMHz: Int?,
    apFrequencyMHz: Int?,
): Int {
    // A positive AP channel wins; otherwise connection, scan, then AP frequency are tried in that
    // order.
    if (apChannel > 0) return apChannel
    return connectionFrequencyMHz?.let { wifiFrequencyMhzToChannel(it) }
        ?: scanFrequencyMHz?.let { wifiFrequencyMhzToChannel(it) }
        ?: apFrequencyMHz?.let { wifiFrequencyMhzToChannel(it) }
        ?: 0
}
