package com.evtavan.openheadunit.utils

import android.content.Context
import android.content.SharedPreferences
import com.evtavan.openheadunit.aap.P2pGroupIdentity

/**
 * The engine's settings: SharedPreferences file "settings", under the keys the host writes
 * (see AaSessionSettings / AndroidAutoSettingsProvider).
 */
class Settings(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    enum class ConnectionMode(val key: String) { USB("usb"), WIFI("wifi") }

    private fun bool(key: String, default: Boolean) = prefs.getBoolean(key, default)
    private fun int(key: String, default: Int) = prefs.getInt(key, default)
    private fun str(key: String, default: String) = prefs.getString(key, default) ?: default
    private fun put(key: String, value: Any?) = prefs.edit().apply {
        when (value) {
            null -> remove(key)
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            is String -> putString(key, value)
            is Set<*> -> putStringSet(key, value.filterIsInstance<String>().toSet())
        }
    }.apply()

    val connectionModes: Set<ConnectionMode>
        get() = prefs.getStringSet("connection-modes", null).orEmpty()
            .mapNotNull { k -> ConnectionMode.entries.firstOrNull { it.key == k } }.toSet()
    val wifiConnectionMode: Int get() = int("wifi-connection-mode", 3)
    val nativeApTransport: Int get() = int("native-ap-transport", 0)
    val hotspotInterface: String get() = str("hotspot-interface", "")
    val hotspotSsid: String get() = str("hotspot-ssid", "")
    val hotspotPassword: String get() = str("hotspot-password", "")
    var staticBSSID: String?
        get() = prefs.getString("static-bssid", null)
        set(value) = put("static-bssid", value)
    var autoStartBluetoothDeviceMacs: Set<String>
        get() = prefs.getStringSet("auto-start-bt-macs", null).orEmpty()
        set(value) = put("auto-start-bt-macs", value)
    val wifiDirectStableIdentity: Boolean get() = bool("wifi-direct-stable-identity", false)
    val wifiDirectGroupIdentity: P2pGroupIdentity?
        get() {
            val name = prefs.getString("wifi-direct-group-name", null) ?: return null
            val pass = prefs.getString("wifi-direct-group-passphrase", null) ?: return null
            return P2pGroupIdentity(name, pass, wifiDirectStableIdentity)
        }
    /** Host of the phone's head-unit server on the Wi-Fi network (the phone's address; "" = none known). */
    val wirelessPhoneHost: String get() = str("wireless-phone-host", "")

    val autoStartOnScreenOn: Boolean get() = bool("auto-start-on-screen-on", false)
    val killOnDisconnect: Boolean get() = bool("kill-on-disconnect", false)
    var lastConnectionType: String
        get() = str("last-connection-type", "")
        set(value) = put("last-connection-type", value)
    val useLibusb: Boolean get() = bool("use-libusb", false)
    val enableAudioSink: Boolean get() = bool("enable-audio-sink", true)
    val musicViaBluetooth: Boolean get() = bool("music-via-bluetooth", false)
    val syncMediaSessionWithAaMetadata: Boolean get() = bool("sync-media-session-aa-metadata", true)
    val j8CoverCard: Boolean get() = bool("j8-cover-card", true)
    val nightMode: Int get() = int("night-mode", 0)
    val vehicleDisplayName: String get() = str("vehicle-display-name", "")
    val keyCodes: Map<Int, Int>
        get() = prefs.getStringSet("key-codes", null).orEmpty().mapNotNull { pair ->
            val parts = pair.split('-')
            val from = parts.getOrNull(0)?.toIntOrNull()
            val to = parts.getOrNull(1)?.toIntOrNull()
            if (from == null || to == null) null else from to to
        }.toMap()

    val clusterMapEnabled: Boolean get() = bool("cluster-map-enabled", false)
    val clusterTurnCardOverlay: Boolean get() = bool("cluster-turn-card-overlay", true)
    val j8WellOffsetX: Int get() = int("j8-well-offset-x", 0)
    val j8WellOffsetY: Int get() = int("j8-well-offset-y", 0)
    val j8WellPadding: Int get() = int("j8-well-padding", 0)
    val j8WellPosition: Int get() = int("j8-well-position", 0)
    val j8MapZoom: Int get() = int("j8-map-zoom", 100)
    val j8MapLeft: Int get() = int("j8-map-left", 0)

    var nativeAaWakeDamageVerdict: Int
        get() = int("native-aa-wake-damage-verdict", 0)
        set(value) = put("native-aa-wake-damage-verdict", value)
    var nativeAaWakeArmingsWithoutSession: Int
        get() = int("native-aa-wake-armings-without-session", 0)
        set(value) = put("native-aa-wake-armings-without-session", value)

    companion object {
        const val FILE = "settings"

        /** Copies the auto-start Bluetooth MACs into device-protected storage (read before unlock). */
        fun syncAutoStartBtMacsToDeviceStorage(context: Context, macs: Set<String>) =
            deviceStorage(context).edit().putStringSet("auto-start-bt-macs", macs).apply()

        fun syncAutoStartOnBootToDeviceStorage(context: Context, on: Boolean) = syncFlag(context, "auto-start-on-boot", on)
        fun syncAutoStartOnScreenOnToDeviceStorage(context: Context, on: Boolean) = syncFlag(context, "auto-start-on-screen-on", on)
        fun syncAutoStartOnUsbToDeviceStorage(context: Context, on: Boolean) = syncFlag(context, "auto-start-on-usb", on)
        fun syncAutoStartOnWifiToDeviceStorage(context: Context, on: Boolean) = syncFlag(context, "auto-start-on-wifi", on)

        private fun syncFlag(context: Context, key: String, on: Boolean) =
            deviceStorage(context).edit().putBoolean(key, on).apply()

        private fun deviceStorage(context: Context): SharedPreferences =
            context.createDeviceProtectedStorageContext().getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }
}
