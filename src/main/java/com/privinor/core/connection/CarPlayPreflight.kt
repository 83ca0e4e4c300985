package com.privinor.core.connection

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import com.privinor.core.core.Transport
import com.privinor.core.settings.UnifiedSettings
import com.privinor.core.settings.WifiEnvironmentReader
import com.privinor.core.settings.WirelessPath
import com.evvelin.xcertplay.CarPlayHostIntegration
import com.evvelin.xcertplay.network.CarHotspotSettings
import com.evvelin.xcertplay.network.CarHotspotStatus
import com.evvelin.xcertplay.network.CarHotspotTethering
import com.evvelin.xcertplay.orchestration.ManualHotspotValidation
import java.util.Locale

/** Collects platform state and reports what blocks a CarPlay connection attempt. */
object CarPlayPreflight {
    /**
     * Android API levels compared against sdkInt; each permission branch below applies when sdkInt
     * is at or above its level.
     */
    private const val SDK_NEARBY_WIFI = 33
    private const val SDK_BLUETOOTH_CONNECT = 31
    private const val SDK_LOCAL_NETWORK = 37
    const val ACCESS_LOCAL_NETWORK = "android.permission.ACCESS_LOCAL_NETWORK"
    /**
     * USB needs no runtime permissions. A null path is handled like any path other than SAME_WIFI.
     * For example, path null at sdkInt 32 is below 33 but at least 31, so it yields
     * BLUETOOTH_CONNECT plus coarse and fine location, and nothing more because 32 is below 37.
     */
    fun requiredPermissions(transport: Transport, path: WirelessPath?, sdkInt: Int): List<String> {
        if (transport == Transport.USB) return emptyList()
        val coreScope = if (path == WirelessPath.SAME_WIFI) {
            if (sdkInt >= SDK_BLUETOOTH_CONNECT) listOf(Manifest.permission.BLUETOOTH_CONNECT) else emptyList()
        } else if (sdkInt >= SDK_NEARBY_WIFI) {
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES)
        } else if (sdkInt >= SDK_BLUETOOTH_CONNECT) {
            listOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // The local-network permission is appended on top of whichever branch was chosen, never in
        // place of it.
        return if (sdkInt >= SDK_LOCAL_NETWORK) coreScope + ACCESS_LOCAL_NETWORK else coreScope
    }

    /**
     * Problems are collected in the order the checks run. Authentication is checked for every
     * transport. USB returns right after the VPN consent check, so none of the wireless checks
     * ever apply to it.
     */
    fun check(input: CarPlayPreflightInput): List<CarPlayProblem> {
        val problems = mutableListOf<CarPlayProblem>()
        if (!input.authenticationReady) problems += CarPlayProblem.AuthenticationMissing
        if (input.transport == Transport.USB) {
            if (!input.vpnConsentGranted) problems += CarPlayProblem.VpnConsentNeeded
            return problems
        }
        // A missing path defaults to WIFI_DIRECT, so both the permission list and the
        // path-specific branch below work on a concrete value.
        val path = input.path ?: WirelessPath.WIFI_DIRECT
        val missing = requiredPermissions(input.transport, path, input.sdkInt)
            .filterNot(input.grantedPermissions::contains)
        if (missing.isNotEmpty()) problems += CarPlayProblem.PermissionsMissing(missing)
        // A null bluetoothOn, meaning no adapter was found, is reported as BluetoothOff too.
        if (input.bluetoothOn != true) {
            problems += CarPlayProblem.BluetoothOff
        }
        val phone = input.iphoneAddress
        if (phone == null) {
            problems += CarPlayProblem.NoIphoneSelected
        } else {
            val bonded = input.bondedAddresses
            // A null bonded set means the bond list could not be read, so bonding is not judged.
            // The address is upper-cased to match the upper-cased set built in inputs.
            if (bonded != null && phone.uppercase(Locale.ROOT) !in bonded) {
                problems += CarPlayProblem.IphoneNotBonded(phone)
            }
        }
        // Same-Wi-Fi over a wired interface does not need the Wi-Fi radio. The car-hotspot path
        // skips WifiOff entirely.
        val carrierWifi = path == WirelessPath.SAME_WIFI && input.sameWifiWired
        if (path != WirelessPath.CAR_HOTSPOT && !input.wifiOn && !carrierWifi) {
            problems += CarPlayProblem.WifiOff
        }
        when (path) {
            WirelessPath.CAR_HOTSPOT -> {
                // Hotspot details are validated first. Off is reported only when the hotspot is
                // known to be off (false, not null) and it cannot be started.
                if (ManualHotspotValidation.error(input.carHotspot.ssid, input.carHotspot.password) != null) {
                    problems += CarPlayProblem.CarHotspotDetailsMissing
                } else if (input.carHotspotOn == false && !input.carHotspotCanStart) {
                    problems += CarPlayProblem.CarHotspotOff
                }
            }
            // sameWifi yields at most one problem, and null adds nothing.
            WirelessPath.SAME_WIFI -> sameWifi(input)?.let(problems::add)
            WirelessPath.WIFI_DIRECT, WirelessPath.HEADUNIT_SERVER -> Unit
        }
        return problems
    }

    /**
     * Checks run in priority order and the first match is returned: saved details, then the wired
     * case, then the joined network.
     */
    private fun sameWifi(input: CarPlayPreflightInput): CarPlayProblem? {
        val saved = input.homeWifi
        if (ManualHotspotValidation.error(saved.ssid, saved.password) != null) {
            return CarPlayProblem.SameWifiDetailsMissing
        }
        if (input.sameWifiWired) {
            return if (input.wiredInterface == null) CarPlayProblem.SameWifiNotConnected else null
        }
        // When the radio is off, check has already added WifiOff, so returning null avoids a
        // second report for the same cause.
        if (!input.wifiOn) return null
        val joined = input.joinedSsid
        return when {
            // For example, two joined networks give SameWifiMultipleNetworks whatever the SSID. An
            // unreadable SSID reports whether fine location is missing and whether location is
            // off.
            input.joinedNetworks == 0 -> CarPlayProblem.SameWifiNotConnected
            input.joinedNetworks > 1 -> CarPlayProblem.SameWifiMultipleNetworks
            joined == null -> CarPlayProblem.SameWifiNameUnreadable(
                !input.grantedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION),
                !input.locationOn
            )
            // The comparison is exact and case-sensitive against the saved SSID.
            joined != saved.ssid -> CarPlayProblem.SameWifiDifferentNetwork(joined, saved.ssid)
            else -> null
        }
    }

    fun check(context: Context, plan: SessionPlan, settings: UnifiedSettings) =
        check(inputs(context, plan, settings))

    /**
     * Each platform read is wrapped in runCatching, so a failing system call becomes null or false
     * in the input instead of an exception.
     */
    fun inputs(context: Context, plan: SessionPlan, settings: UnifiedSettings):
        CarPlayPreflightInput {
        val app = context.applicationContext
        val sdkInt = Build.VERSION.SDK_INT
        // Fine location, Bluetooth connect and local network are always read on top of the path's
        // own set, so sameWifi and the bond lookup can see them. Repeats collapse in the final
        // set.
        val permissionsToRead = (
            requiredPermissions(Transport.WIRELESS, plan.path, sdkInt) +
                Manifest.permission.ACCESS_FINE_LOCATION +
                Manifest.permission.BLUETOOTH_CONNECT +
                ACCESS_LOCAL_NETWORK
            )
        val grantedPermissions = permissionsToRead.filter { permission ->
            app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        }.toSet()
        val adapter = runCatching {
            app.getSystemService(BluetoothManager::class.java)?.adapter
        }.getOrNull()
        // The bond list counts as readable below level 31, or when BLUETOOTH_CONNECT is granted.
        // Otherwise bonded stays null and check skips the bond test.
        val bondedReadable = sdkInt < SDK_BLUETOOTH_CONNECT ||
            Manifest.permission.BLUETOOTH_CONNECT in grantedPermissions
        val bonded = if (adapter != null && bondedReadable) {
            runCatching {
                adapter.bondedDevices.orEmpty()
                    .mapNotNull { it.address?.uppercase(Locale.ROOT) }
                    .toSet()
            }.getOrNull()
        } else {
            null
        }
        val wifi = runCatching { WifiEnvironmentReader.read(app) }.getOrNull()
        val locationManager = app.getSystemService(LocationManager::class.java)
        val locationOn = runCatching {
            // On newer levels the single enabled flag is used. Below that, location counts as on
            // if either the network or the GPS provider is enabled.
            if (sdkInt >= 28) {
                locationManager?.isLocationEnabled == true
            } else {
                locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true ||
                    locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
            }
        }.getOrDefault(false)
        val transport = plan.transport
        val path = plan.path
        return CarPlayPreflightInput(
            transport = transport,
            path = path,
            sdkInt = sdkInt,
            authenticationReady = CarPlayHostIntegration.authenticationError(app) == null,
            grantedPermissions = grantedPermissions,
            vpnConsentGranted = plan.transport != Transport.USB || AdbVpnConsent.ensure(app),
            bluetoothOn = adapter?.let { runCatching { it.isEnabled }.getOrDefault(false) },
            bondedAddresses = bonded,
            iphoneAddress = plan.phoneAddress ?: CarPlayHostIntegration.selectedPhoneAddress(app),
            wifiOn = runCatching {
                app.getSystemService(WifiManager::class.java)?.isWifiEnabled == true
            }.getOrDefault(false),
            locationOn = locationOn,
            homeWifi = settings.homeWifi,
            carHotspot = settings.carHotspot,
            joinedNetworks = wifi?.joinedNetworks ?: 0,
            joinedSsid = wifi?.joinedSsid,
            carHotspotOn = wifi?.carHotspotOn
                ?: runCatching { CarHotspotStatus.isEnabled(app) }.getOrNull(),
            carHotspotCanStart = runCatching {
                CarHotspotSettings.enabled(app) && CarHotspotTethering.permitted(app)
            }.getOrDefault(false),
            sameWifiWired = settings.sameWifiWired,
            wiredInterface = if (settings.sameWifiWired) WiredNetwork.interfaceName(app) else null
        )
    }
}
