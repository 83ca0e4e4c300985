package com.evvelin.xcertplay.transport

import android.bluetooth.BluetoothAdapter
import com.evvelin.xcertplay.network.WirelessStartupException
import com.evvelin.xcertplay.network.WirelessStartupFailure
import java.io.IOException

/**
 * Checks whether the Bluetooth adapter is present and its radio on, and gives the
 * user-facing message when it is not.
 */
object BluetoothRadioCheck {
    /** Message shown when the radio is off. */
    const val RADIO_OFF = "Turn on Bluetooth in the head unit's settings, then reconnect"
    /** Leading part of [RADIO_OFF], for recognising that message. */
    const val RADIO_OFF_MARK = "Turn on Bluetooth"
    /**
     * failure() recognises this message by string equality, so it must be passed on unchanged.
     */
    const val NO_ADAPTER =
        "Bluetooth adapter is unavailable: Android on this head unit cannot open connections for apps"

    /** Null when the radio looks usable; callers that need it refuse with this string. */
    fun blocker(adapterPresent: Boolean, enabled: Boolean, pausedByDiPlay: Boolean): String? =
        if (!adapterPresent) NO_ADAPTER
        else if (!enabled && !pausedByDiPlay) RADIO_OFF
        else null

    /**
     * Same as [blocker], but from an adapter state; a null state counts as no adapter.
     */
    fun blockerForState(adapterPresent: Boolean, state: Int?, pausedByDiPlay: Boolean): String? = when {
        // An absent adapter is reported even when pausedByDiPlay is true; the pause only silences
        // the radio-off message. ON and TURNING_ON count as usable.
        !adapterPresent || state == null -> NO_ADAPTER
        // Turning-off counts as off.
        state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF ->
            if (pausedByDiPlay) null else RADIO_OFF
        else -> null
    }

    /**
     * Only the exact NO_ADAPTER text becomes a typed startup failure; any other blocker is a plain
     * IOException.
     */
    fun failure(blocker: String): IOException =
        if (blocker == NO_ADAPTER) WirelessStartupException(WirelessStartupFailure.BLUETOOTH_UNUSABLE, blocker)
        else IOException(blocker)
}
