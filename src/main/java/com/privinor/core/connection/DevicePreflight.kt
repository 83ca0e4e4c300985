package com.privinor.core.connection

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import androidx.core.location.LocationManagerCompat
import com.privinor.core.core.Engine
import com.privinor.core.core.Transport
import com.privinor.core.detect.PairingLoss
import com.privinor.core.settings.UnifiedSettings
import com.privinor.core.settings.WifiDetails
import com.privinor.core.settings.WifiEnvironment
import com.privinor.core.settings.isValid
import com.privinor.core.settings.WirelessPath

/**
 * Pre-session device readiness preflight.
 *
 * `null`-valued facts ("unknown") are never treated as blocking — only a known failure blocks.
 */
object DevicePreflight {

    fun check(
        request: SessionRequest,
        path: WirelessPath?,
        facts: Facts,
        settings: UnifiedSettings,
        wifi: WifiEnvironment,
        /** True when the Bluetooth module supplies the car pairing: the local Bluetooth
         * checks do not apply to it. */
        bluetoothViaModule: Boolean = false,
    ): List<Problem> {
        val found = mutableListOf<Problem>()

        // This is checked for every transport, wired included.
        if (facts.missingPermissions.isNotEmpty()) found.add(Problem.PERMISSIONS)

        if (request.transport == Transport.WIRELESS) {
            if (path == WirelessPath.HEADUNIT_SERVER) {
                // Only Wi-Fi is needed on this path; the pairing, location and detail
                // checks are skipped.
                if (!facts.wifiOn) found.add(Problem.WIFI_OFF)
            } else {
                if (!bluetoothViaModule) {
                    // Only the first matching case is reported. With Bluetooth off, the pairing
                    // checks are skipped, and PHONE_NOT_PAIRED hides PAIRING_LOST.
                    when {
                        !facts.bluetoothOn ->
                            found.add(Problem.BLUETOOTH_OFF)
                        // A null phoneBonded means unknown, so it never yields PHONE_NOT_PAIRED.
                        // Only an explicit false does.
                        request.phoneAddress != null && facts.phoneBonded == false ->
                            found.add(Problem.PHONE_NOT_PAIRED)
                        // Still bonded on the phone, but the pairing is recorded as lost.
                        request.phoneAddress != null && facts.pairingLost ->
                            found.add(Problem.PAIRING_LOST)
                    }
                }

                // CarPlay same-Wi-Fi over a wired link: neither Wi-Fi nor location nor details
                // are needed, so those branches are skipped. Bluetooth and pairing still apply.
                val sameWifiWired = path == WirelessPath.SAME_WIFI &&
                    request.engine == Engine.CARPLAY && settings.sameWifiWired

                // The car hotspot path never reports WIFI_OFF. Its readiness is judged by the
                // hotspot checks below.
                if (!facts.wifiOn && path != WirelessPath.CAR_HOTSPOT && !sameWifiWired) {
                    found.add(Problem.WIFI_OFF)
                }
                if (!facts.locationOn && !sameWifiWired) {
                    found.add(Problem.LOCATION_OFF)
                }

                when (path) {
                    WirelessPath.SAME_WIFI -> {
                        if (!sameWifiWired) sameWifi(settings.homeWifi, wifi, facts)?.let { found.add(it) }
                    }
                    WirelessPath.CAR_HOTSPOT -> when {
                        // A null carHotspotOn is not reported as off. It falls through to the
                        // details check instead.
                        wifi.carHotspotOn == false -> found.add(Problem.CAR_HOTSPOT_OFF)
                        !WirelessPolicy.hotspotUsable(settings, wifi) ->
                            found.add(Problem.CAR_HOTSPOT_DETAILS)
                    }
                    else -> {}
                }
            }
        }
        // An empty list means no known blocker. Problems appear in check order.
        return found
    }

    private fun sameWifi(saved: WifiDetails, wifi: WifiEnvironment, facts: Facts): Problem? {
        // Open network (no password): usable only when the joined network is reported as open.
        val openJoinable = saved.password.isEmpty() && wifi.joinedOpen == true
        // Details are rejected when they are invalid, or when there is no password and the joined
        // network isn't known to be open. A null joinedOpen counts as not open here.
        if (!saved.isValid() || !(saved.password.isNotEmpty() || openJoinable)) return Problem.SAME_WIFI_DETAILS
        // If Wi-Fi is on + Location granted and we can read the joined SSID, require it to match.
        val canCheckJoined =
            facts.wifiOn && facts.locationOn && facts.missingPermissions.isEmpty()
        // The SSID is compared only when it can be read. Otherwise no mismatch is reported, so an
        // unreadable SSID never blocks.
        if (canCheckJoined && wifi.joinedSsid != saved.ssid) return Problem.SAME_WIFI_NOT_JOINED
        return null
    }

    fun requiredPermissions(): List<String> = buildList {
        if (Build.VERSION.SDK_INT >= 31) {
            add(Manifest.permission.BLUETOOTH_CONNECT)
            add(Manifest.permission.BLUETOOTH_SCAN)
        }
        if (Build.VERSION.SDK_INT >= 33) {
            add(Manifest.permission.NEARBY_WIFI_DEVICES)
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
        add(Manifest.permission.ACCESS_FINE_LOCATION)
        add(Manifest.permission.RECORD_AUDIO)
        // Referenced by string; only requested on API 37 and above.
        if (Build.VERSION.SDK_INT >= 37) add("android.permission.ACCESS_LOCAL_NETWORK")
    }

    fun facts(context: Context, phoneAddress: String?): Facts {
        val app = context.applicationContext
        val btManager = app.getSystemService(BluetoothManager::class.java)
        val adapter = btManager?.adapter
        // On API 31+ reading bonds needs a runtime permission; treat as unknown without it (no block).
        val canReadBonds =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                app.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        val phoneBonded: Boolean? =
            when {
                phoneAddress == null -> null
                adapter == null -> null
                !canReadBonds -> null
                else -> runCatching { adapter.bondedDevices.any { it.address.equals(phoneAddress, ignoreCase = true) } }.getOrNull()
            }

        val locationManager = app.getSystemService(LocationManager::class.java)
        val wifiManager = app.getSystemService(WifiManager::class.java)

        // A missing system service counts as off, which blocks. This differs from phoneBonded,
        // where a missing adapter means unknown.
        val bluetoothOn = adapter?.isEnabled == true
        val wifiOn = wifiManager?.isWifiEnabled == true
        val locationOn = locationManager?.let { LocationManagerCompat.isLocationEnabled(it) } == true
        // Keeps the order of requiredPermissions(), so the list is stable for display or requests.
        val missing =
            requiredPermissions().filter { permission ->
                app.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
            }
        // Before API 29 this is treated as granted without asking Settings.
        val canDrawOverlays =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(app)
        val pairingLost =
            phoneAddress?.let { PairingLoss.has(app, it) } ?: false
        return Facts(bluetoothOn, phoneBonded, wifiOn, locationOn, missing, canDrawOverlays, pairingLost)
    }

    data class Facts(
        val bluetoothOn: Boolean,
        val phoneBonded: Boolean?,
        val wifiOn: Boolean,
        val locationOn: Boolean,
        val missingPermissions: List<String>,
        /** Draw-over-other-apps is granted. */
        val canDrawOverlays: Boolean,
        /** The phone's pairing is recorded as lost. False when no phone address is given. */
        val pairingLost: Boolean = false,
    )
}
