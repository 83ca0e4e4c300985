/*
 * Wraps a typed failure cause, a wireless startup failure or a USB listing result as one type. The
 * UI reads a string resource id from line() and a text token from token. Cause lines come from
 * ConnectionFailureGuidance.stage, while the other cases choose their own strings.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.network.WirelessStartupFailure
import com.evvelin.xcertplay.orchestration.ConnectionFailureCause

/**
 * Typed connection problems that the UI can explain.
 *
 * Each case maps to a user-facing line and a stable token.
 */
sealed interface ConnectionProblem {
    data class Cause(val cause: ConnectionFailureCause) : ConnectionProblem
    data class Startup(val failure: WirelessStartupFailure) : ConnectionProblem
    /**
     * otherDevice chooses between the two USB lines and between the tokens usb:other and usb:none.
     */
    data class UsbNotListed(val otherDevice: Boolean) : ConnectionProblem

    fun line(): Int =
        when (this) {
            is Cause -> ConnectionFailureGuidance.stage(cause)
            is Startup -> when (failure) {
                WirelessStartupFailure.BLUETOOTH_UNUSABLE ->
                    R.string.connection_help_bluetooth_unusable
                // Both hotspot startup failures share one line and differ only in their tokens.
                WirelessStartupFailure.HOTSPOT_NOT_READY,
                WirelessStartupFailure.HOTSPOT_CONFIGURATION ->
                    R.string.hotspot_network_not_ready
                WirelessStartupFailure.FIRST_TCP_TIMEOUT ->
                    R.string.first_tcp_timeout
                WirelessStartupFailure.WIFI_DIRECT_BESIDE_HOTSPOT ->
                    R.string.wifi_direct_refused_beside_hotspot
            }
            is UsbNotListed ->
                if (otherDevice) {
                    R.string.car_sees_usb_device_not_iphone
                } else {
                    R.string.car_sees_no_usb_device
                }
        }

    /**
     * Built from enum constant names, so Cause(CAR_HOTSPOT_OFF) gives "cause:CAR_HOTSPOT_OFF" and
     * renaming a constant changes its token.
     */
    val token: String
        get() = when (this) {
            is Cause -> "cause:${cause.name}"
            is Startup -> "startup:${failure.name}"
            is UsbNotListed -> if (otherDevice) "usb:other" else "usb:none"
        }
}
