package com.privinor.core.connection

import com.privinor.core.core.Transport
import com.privinor.core.settings.WifiDetails
import com.privinor.core.settings.WirelessPath

/**
 * The raw facts the preflight evaluates — a point-in-time snapshot.
 *
 * @property transport     The transport in use.
 * @property path          The saved wireless path, or null when none is set.
 * @property sdkInt        The Android SDK level.
 * @property authenticationReady     Whether authentication is ready.
 * @property grantedPermissions      The permissions currently granted.
 * @property vpnConsentGranted       Whether VPN consent is held.
 * @property bluetoothOn             Bluetooth adapter state, or null when unknown.
 * @property bondedAddresses         Bonded peers' addresses, or null when unknown.
 * @property iphoneAddress           The iPhone's address, or null if unknown.
 * @property wifiOn                  WiFi-radio state.
 * @property locationOn              Location state.
 * @property homeWifi                The saved home network.
 * @property carHotspot              The saved car hotspot.
 * @property joinedNetworks          Count of joined networks.
 * @property joinedSsid              The joined SSID, or null if unknown.
 * @property carHotspotOn            Hotspot state, or null when unknown.
 * @property carHotspotCanStart      Whether the hotspot can be started.
 * @property sameWifiWired           Whether the same-WiFi wired case applies.
 * @property wiredInterface          The wired interface, or null if unknown.
 */
data class CarPlayPreflightInput(
    val transport: Transport,
    val path: WirelessPath?,
    val sdkInt: Int,
    val authenticationReady: Boolean,
    val grantedPermissions: Set<String>,
    val vpnConsentGranted: Boolean,
    val bluetoothOn: Boolean?,
    val bondedAddresses: Set<String>?,
    val iphoneAddress: String?,
    val wifiOn: Boolean,
    val locationOn: Boolean,
    val homeWifi: WifiDetails,
    val carHotspot: WifiDetails,
    val joinedNetworks: Int,
    val joinedSsid: String?,
    val carHotspotOn: Boolean?,
    val carHotspotCanStart: Boolean,
    val sameWifiWired: Boolean = false,
    val wiredInterface: String? = null,
)
