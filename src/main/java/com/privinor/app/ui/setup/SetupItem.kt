/*
 * Describes each thing the setup guide asks for: resource ids for its icon, title and purpose, how
 * it is granted, and how needed it is, with REQUIRED when no need is given. The first six are
 * granted through a runtime dialog. SetupPermissions.items lists them in this order and drops any
 * whose permission names are all absent, then always appends OVERLAY, VPN and BATTERY.
 */
package com.privinor.app.ui.setup

import com.privinor.app.R

/**
 * What the setup guide asks for, in the order it asks.
 */
internal enum class SetupItem(
    val icon: Int,
    val title: Int,
    val purpose: Int,
    val grant: GrantKind,
    val need: Need = Need.REQUIRED,
) {
    /**
     * Paired with both the connect and scan permissions, so it stays listed if either one is
     * asked.
     */
    BLUETOOTH(
        icon = R.drawable.carlink_ic_bluetooth,
        title = R.string.carlink_setup_perm_bluetooth,
        purpose = R.string.carlink_setup_perm_bluetooth_detail,
        grant = GrantKind.RUNTIME,
    ),
    NEARBY_WIFI(
        icon = R.drawable.carlink_ic_p2p,
        title = R.string.carlink_setup_perm_wifi,
        purpose = R.string.carlink_setup_perm_wifi_detail,
        grant = GrantKind.RUNTIME,
    ),
    LOCATION(
        icon = R.drawable.carlink_ic_location_on,
        title = R.string.carlink_setup_perm_location,
        purpose = R.string.carlink_setup_perm_location_detail,
        grant = GrantKind.RUNTIME,
    ),
    LOCAL_NETWORK(
        icon = R.drawable.carlink_ic_wifi,
        title = R.string.carlink_setup_perm_local_network,
        purpose = R.string.carlink_setup_perm_local_network_detail,
        grant = GrantKind.RUNTIME,
    ),
    MICROPHONE(
        icon = R.drawable.carlink_ic_mic,
        title = R.string.carlink_setup_perm_microphone,
        purpose = R.string.carlink_setup_perm_microphone_detail,
        grant = GrantKind.RUNTIME,
    ),
    NOTIFICATIONS(
        icon = R.drawable.carlink_ic_notifications,
        title = R.string.carlink_setup_perm_notifications,
        purpose = R.string.carlink_setup_perm_notifications_detail,
        grant = GrantKind.RUNTIME,
    ),
    /**
     * First entry with no OS dialog; it and VPN are only recommended.
     */
    OVERLAY(
        icon = R.drawable.carlink_ic_layers,
        title = R.string.carlink_setup_perm_overlay,
        purpose = R.string.carlink_setup_perm_overlay_detail,
        grant = GrantKind.OVERLAY,
        need = Need.RECOMMENDED,
    ),
    VPN(
        icon = R.drawable.carlink_ic_cable,
        title = R.string.carlink_setup_perm_vpn,
        purpose = R.string.carlink_setup_perm_vpn_detail,
        grant = GrantKind.VPN,
        need = Need.RECOMMENDED,
    ),
    /**
     * The only optional entry, and always last in the list SetupPermissions.items builds.
     */
    BATTERY(
        icon = R.drawable.carlink_ic_battery_charging_full,
        title = R.string.carlink_setup_perm_battery,
        purpose = R.string.carlink_setup_perm_battery_detail,
        grant = GrantKind.BATTERY,
        need = Need.OPTIONAL,
    ),
}
