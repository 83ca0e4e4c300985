/*
 * Names every diagnostic check; each CheckResult carries one as its id.
 */
package com.privinor.app.diagnostics

/** Identifies each diagnostic check. */
enum class CheckId {
    CARPLAY_AUTHENTICATION, BLUETOOTH, STEREO_BLUETOOTH, BLUETOOTH_PERMISSION,
    PAIRED_PHONES, AUTO_CONNECT, LOCATION_PERMISSION, NEARBY_WIFI_PERMISSION,
    MICROPHONE_PERMISSION, NOTIFICATIONS_PERMISSION, OVERLAY, BATTERY_OPTIMIZATION, USB_HOST,
    WIFI_DIRECT, H264_DECODER, HEVC_DECODER, COMPETING_APPS, CLOCK, STORAGE,
    /**
     * Ordinals and entries order follow declaration order, so reordering changes both.
     */
    OTHER_VPN, PHONE_HOTSPOT, UNISOC_USB,
}
