/*
 * Picks wireless-use runtime permissions from the hotspot mode and SDK level, and maps missing
 * ones to a user message. In refusalMessage, missing location grants take priority, then
 * nearby-device grants, and otherwise a generic message is returned.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode

internal object WirelessPermissions {
    fun required(hotspotMode: WirelessHotspotMode, sdkInt: Int): List<String> {
        // EXISTING_WIFI needs only BLUETOOTH_CONNECT, and only from SDK 31. For example, SDK 30
        // yields an empty list before the local-network check.
        val required = if (hotspotMode == WirelessHotspotMode.EXISTING_WIFI) {
            if (sdkInt >= 31) listOf("android.permission.BLUETOOTH_CONNECT") else emptyList()
        } else when {
            sdkInt >= 33 -> listOf(
                "android.permission.BLUETOOTH_CONNECT",
                "android.permission.NEARBY_WIFI_DEVICES",
            )
            sdkInt >= 31 -> listOf(
                "android.permission.BLUETOOTH_CONNECT",
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION",
            )
            else -> listOf(
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION",
            )
        }
        // SDK 37 and up appends local network access to either branch. For example, SDK 37 outside
        // EXISTING_WIFI gives three permissions.
        return if (sdkInt >= 37) {
            required + "android.permission.ACCESS_LOCAL_NETWORK"
        } else {
            required
        }
    }

    fun refusalMessage(missing: Collection<String>): Int = when {
        missing.contains("android.permission.ACCESS_FINE_LOCATION") ||
            missing.contains("android.permission.ACCESS_COARSE_LOCATION")
            -> R.string.allow_precise_location_for_diplay_in_the_head_unit_s_app_p
        missing.contains("android.permission.BLUETOOTH_CONNECT") ||
            missing.contains("android.permission.NEARBY_WIFI_DEVICES")
            -> R.string.allow_nearby_devices_for_diplay_in_the_head_unit_s_app_per
        else -> R.string.could_not_start_carplay_return_to_diplay_and_check_app_per
    }
}
