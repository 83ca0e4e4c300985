package com.evvelin.xcertplay.hud

import android.content.Context

/** Whether the BYD vehicle integrations (HUD, cluster, vehicle data) run at all. */
object VehicleIntegrations {
    @Volatile var enabled: Boolean = false
}

/** How the OEM cluster is held while CarPlay shows on it. */
enum class BydOemClusterHold { OFF, MAP, ALWAYS }

/** The BYD output switches, kept in the engine's preferences. */
object BydOutputSettings {
    private fun prefs(context: Context) =
        context.getSharedPreferences("xcertplay_byd_outputs", Context.MODE_PRIVATE)

    private fun get(context: Context, key: String, default: Boolean = false) =
        prefs(context).getBoolean(key, default)

    private fun put(context: Context, key: String, value: Boolean) =
        prefs(context).edit().putBoolean(key, value).apply()

    fun enabled(context: Context) = get(context, "navigation_output")
    fun setEnabled(context: Context, value: Boolean) = put(context, "navigation_output", value)
    fun carPlayCallControls(context: Context) = get(context, "carplay_call_controls")
    fun setCarPlayCallControls(context: Context, value: Boolean) = put(context, "carplay_call_controls", value)
    fun batteryToIphone(context: Context) = get(context, "battery_to_iphone")
    fun setBatteryToIphone(context: Context, value: Boolean) = put(context, "battery_to_iphone", value)
    fun wheelSpeedToIphone(context: Context) = get(context, "wheel_speed_to_iphone")
    fun setWheelSpeedToIphone(context: Context, value: Boolean) = put(context, "wheel_speed_to_iphone", value)
    fun videoWhileParked(context: Context) = get(context, "video_while_parked")
    fun setVideoWhileParked(context: Context, value: Boolean) = put(context, "video_while_parked", value)

    /** Video while parked only acts while the vehicle integrations run. */
    fun videoWhileParkedActive(context: Context) = videoWhileParked(context) && VehicleIntegrations.enabled
    fun clusterSong(context: Context) = get(context, "cluster_song")
    fun setClusterSong(context: Context, value: Boolean) = put(context, "cluster_song", value)
    fun hudSong(context: Context) = get(context, "hud_song")
    fun setHudSong(context: Context, value: Boolean) = put(context, "hud_song", value)
    fun carPlayCalls(context: Context) = get(context, "carplay_calls")
    fun setCarPlayCalls(context: Context, value: Boolean) = put(context, "carplay_calls", value)

    fun oemClusterHold(context: Context): BydOemClusterHold =
        runCatching { BydOemClusterHold.valueOf(prefs(context).getString("oem_cluster_hold", null)!!) }
            .getOrDefault(BydOemClusterHold.OFF)

    fun setOemClusterHold(context: Context, value: BydOemClusterHold) =
        prefs(context).edit().putString("oem_cluster_hold", value.name).apply()
}
