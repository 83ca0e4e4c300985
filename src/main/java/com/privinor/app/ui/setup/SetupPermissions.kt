package com.privinor.app.ui.setup

import android.os.Build

import com.privinor.core.connection.CarPlayPreflight
import com.privinor.core.connection.DevicePreflight
import com.privinor.core.core.Transport
import com.privinor.core.settings.WirelessPath

/**
 * Builds the permission groups for the setup flow and picks which ones to request next.
 */
internal object SetupPermissions {

    private const val NEARBY_WIFI = "android.permission.NEARBY_WIFI_DEVICES"
    private const val POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"

    /** Required runtime permissions from core preflight, narrowed to the SDK in hand. */
    fun runtimePermissions(sdk: Int = Build.VERSION.SDK_INT): List<String> =
        (
            DevicePreflight.requiredPermissions() + CarPlayPreflight.requiredPermissions(
                Transport.WIRELESS,
                WirelessPath.WIFI_DIRECT,
                sdk,
            )
            ).distinct()

    /** The asked runtime groups in order, then the three that are never an OS dialog. */
    fun items(sdk: Int, runtime: List<String> = runtimePermissions(sdk)): List<Pair<SetupItem, List<String>>> {
        // The item paired with those of [names] that are in [runtime].
        fun of(item: SetupItem, vararg names: String): Pair<SetupItem, List<String>> =
            item to runtime.filter { it in names }

        // A runtime group with none of its names in runtime is dropped. OVERLAY, VPN and BATTERY
        // are always appended, each with an empty list.
        return listOf(
            of(
                SetupItem.BLUETOOTH,
                "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN",
            ),
            of(SetupItem.NEARBY_WIFI, NEARBY_WIFI),
            of(SetupItem.LOCATION, "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"),
            of(SetupItem.LOCAL_NETWORK, "android.permission.ACCESS_LOCAL_NETWORK"),
            of(SetupItem.MICROPHONE, "android.permission.RECORD_AUDIO"),
            of(SetupItem.NOTIFICATIONS, POST_NOTIFICATIONS),
        ).filter { it.second.isNotEmpty() } + listOf(
            SetupItem.OVERLAY to emptyList(),
            SetupItem.VPN to emptyList(),
            SetupItem.BATTERY to emptyList(),
        )
    }

    /**
     * The groups to ask for next: every pending runtime group at once, otherwise the first other
     * pending group. A group is pending when it is neither granted nor already asked.
     */
    fun nextToAllow(permissions: List<SetupPermission>, asked: Set<SetupItem>): List<SetupPermission> {
        // Excluding asked groups means a denied group is never requested twice.
        val pending = permissions.filter { !it.granted && it.item !in asked }
        val runtime = pending.filter { it.item.grant == GrantKind.RUNTIME }
        // If BLUETOOTH, MICROPHONE and OVERLAY are pending, this returns both runtime groups. Once
        // those are granted or asked, it returns only OVERLAY.
        return runtime.ifEmpty { pending.take(1) }
    }
}
