/*
 * Turns a failed connection status into string resource ids for a help paragraph and a short stage
 * line. message checks its inputs in a fixed order: the Wi-Fi reset flag, then the typed
 * knownCause, then the typed startupFailure, and only when all of these are absent, keywords in
 * the lowercased failure message. The caller's hotspot mode steers the network answers through
 * networkHotspotHelp and iPhoneWiFiHelp, so one failure can give different help in different
 * modes. stage gives one line per typed cause and is also used by ConnectionProblem.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.network.WirelessStartupFailure
import com.evvelin.xcertplay.orchestration.CarPlayStatus
import com.evvelin.xcertplay.orchestration.ConnectionFailureCause
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode

/** Picks the user-facing explanation for a failed connection attempt. */
object ConnectionFailureGuidance {
    /**
     * Returns the first match in that order; the wireless flag only matters on the keyword path,
     * where wired attempts get USB or general help.
     */
    fun message(
        failure: CarPlayStatus.Failed,
        wireless: Boolean,
        mode: WirelessHotspotMode = WirelessHotspotMode.MANUAL
    ): Int {
        // The reset flag wins over any typed cause or startup failure on the same status.
        if (failure.wifiResetRequired) return R.string.connection_help_reset_wifi
        when (failure.knownCause) {
            ConnectionFailureCause.CHOSEN_IPHONE_NOT_PAIRED ->
                return R.string.connection_help_chosen_iphone_not_paired
            ConnectionFailureCause.NO_PAIRED_IPHONE ->
                return R.string.on_your_iphone_open_settings_bluetooth_and_pair_with_the_c
            ConnectionFailureCause.IPHONE_NOT_CHOSEN ->
                return R.string.connection_help_choose_iphone
            ConnectionFailureCause.WIFI_DIRECT_CHANNEL_UNAVAILABLE ->
                return R.string.connection_help_wifi_direct_channel
            ConnectionFailureCause.CAR_HOTSPOT_OFF ->
                return R.string.connection_help_car_hotspot_off
            ConnectionFailureCause.CAR_HOTSPOT_DETAILS_DIFFER ->
                return R.string.connection_help_car_hotspot_details_differ
            ConnectionFailureCause.HOTSPOT_INTERFACE_NOT_FOUND ->
                return R.string.connection_help_hotspot_interface_not_found
            // A timed-out start and a failed start share one help text here, though stage gives
            // them separate lines.
            ConnectionFailureCause.CAR_HOTSPOT_START_TIMED_OUT,
            ConnectionFailureCause.CAR_HOTSPOT_START_FAILED ->
                return R.string.connection_help_hotspot
            ConnectionFailureCause.EXISTING_WIFI_NEEDS_PASSWORD ->
                return R.string.connection_help_existing_wifi_needs_password
            ConnectionFailureCause.WIFI_DIRECT_UNSUPPORTED ->
                return R.string.settings_wifi_direct_unsupported_help
            // Without a typed cause, control falls through to the startup failure check.
            null -> Unit
        }
        when (failure.startupFailure) {
            WirelessStartupFailure.BLUETOOTH_UNUSABLE ->
                return R.string.connection_help_bluetooth_unusable
            WirelessStartupFailure.WIFI_DIRECT_BESIDE_HOTSPOT ->
                return R.string.connection_help_wifi_direct_beside_hotspot
            // Mode dependent: MANUAL gives the hotspot help, while WIFI_P2P gives the Wi-Fi Direct
            // help.
            WirelessStartupFailure.HOTSPOT_NOT_READY,
            WirelessStartupFailure.HOTSPOT_CONFIGURATION ->
                return networkHotspotHelp(mode)
            // With MANUAL this is the phone Wi-Fi help; with EXISTING_WIFI, for example, it
            // becomes connection_help_existing_wifi.
            WirelessStartupFailure.FIRST_TCP_TIMEOUT ->
                return iPhoneWiFiHelp(mode)
            null -> Unit
        }
        // No typed cause: fall back to keywords in the free-form failure text.
        val reason = failure.message.lowercase()
        // Checked before the broader permission test, so "SecurityException: lacks permission"
        // gives general help, not permissions help.
        if ("securityexception" in reason || "lacks permission" in reason) return R.string.connection_help_general
        // Applies to wired and wireless attempts alike, for example a message containing "Access
        // denied".
        if ("permission" in reason || "denied" in reason) return R.string.connection_help_permissions
        if (!wireless) {
            // Plain substring tests, so "NCM setup failed" lowercases to contain "ncm" and selects
            // the USB help.
            val usbHint = listOf("usb", "ncm", "configuration", "iphone", "cable").any(reason::contains)
            return if (usbHint) R.string.connection_help_usb else R.string.connection_help_general
        }
        // Branches are tried top to bottom, so a message with both "paired" and "hotspot" gets the
        // Bluetooth help.
        return when {
            "bluetooth" in reason || "rfcomm" in reason || "paired" in reason ->
                R.string.connection_help_bluetooth
            "hotspot" in reason || "access point" in reason || "creategroup" in reason ->
                networkHotspotHelp(mode)
            "wifi" in reason || "wi-fi" in reason || "tcp" in reason || "airplay" in reason ->
                iPhoneWiFiHelp(mode)
            else -> R.string.connection_help_general
        }
    }

    /** Short stage line shown for a typed connection failure cause. */
    fun stage(cause: ConnectionFailureCause): Int =
        when (cause) {
            // Exhaustive with no else branch, so a new ConnectionFailureCause constant will not
            // compile until it gets a line here.
            ConnectionFailureCause.CHOSEN_IPHONE_NOT_PAIRED ->
                R.string.chosen_iphone_not_paired
            ConnectionFailureCause.NO_PAIRED_IPHONE ->
                R.string.pair_your_iphone
            ConnectionFailureCause.IPHONE_NOT_CHOSEN ->
                R.string.choose_your_iphone
            ConnectionFailureCause.WIFI_DIRECT_CHANNEL_UNAVAILABLE ->
                R.string.wifi_direct_channel_unavailable
            ConnectionFailureCause.CAR_HOTSPOT_OFF ->
                R.string.car_hotspot_is_off
            ConnectionFailureCause.CAR_HOTSPOT_DETAILS_DIFFER ->
                R.string.car_hotspot_details_differ
            ConnectionFailureCause.HOTSPOT_INTERFACE_NOT_FOUND ->
                R.string.hotspot_interface_not_found
            ConnectionFailureCause.CAR_HOTSPOT_START_TIMED_OUT ->
                R.string.hotspot_control_timeout
            ConnectionFailureCause.CAR_HOTSPOT_START_FAILED ->
                R.string.hotspot_control_failed
            ConnectionFailureCause.EXISTING_WIFI_NEEDS_PASSWORD ->
                R.string.existing_wifi_needs_password
            ConnectionFailureCause.WIFI_DIRECT_UNSUPPORTED ->
                R.string.this_head_unit_does_not_support_wi_fi_direct
        }

    /**
     * Both WIFI_P2P and LOCAL_ONLY_HOTSPOT share the Wi-Fi Direct help.
     */
    private fun networkHotspotHelp(mode: WirelessHotspotMode): Int = when (mode) {
        WirelessHotspotMode.MANUAL -> R.string.connection_help_hotspot
        WirelessHotspotMode.EXISTING_WIFI -> R.string.connection_help_existing_wifi
        WirelessHotspotMode.WIFI_P2P,
        WirelessHotspotMode.LOCAL_ONLY_HOTSPOT -> R.string.connection_help_wifi_direct
    }

    /**
     * Only MANUAL mode gets phone-side Wi-Fi help; every other mode defers to the network help for
     * that mode.
     */
    private fun iPhoneWiFiHelp(mode: WirelessHotspotMode): Int =
        if (mode == WirelessHotspotMode.MANUAL) {
            R.string.connection_help_iphone_wifi
        } else {
            networkHotspotHelp(mode)
        }
}
