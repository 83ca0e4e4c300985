package com.evvelin.xcertplay

import android.content.Context
import android.content.SharedPreferences
import com.evvelin.xcertplay.airplay.ClusterSpeedometerOverlay
import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity
import com.evvelin.xcertplay.orchestration.MfiTarget
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode

/** The engine's saved settings, in the preferences file "xcertplay_airplay". */
object AirPlayPersistence {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)

    private fun bool(context: Context, key: String, default: Boolean) = prefs(context).getBoolean(key, default)
    private fun int(context: Context, key: String, default: Int) = prefs(context).getInt(key, default)
    private fun text(context: Context, key: String, default: String) = prefs(context).getString(key, default) ?: default
    private fun edit(context: Context, change: SharedPreferences.Editor.() -> Unit) = prefs(context).edit().apply(change).apply()
    private fun putBool(context: Context, key: String, value: Boolean) = edit(context) { putBoolean(key, value) }
    private fun putInt(context: Context, key: String, value: Int) = edit(context) { putInt(key, value) }
    private fun putText(context: Context, key: String, value: String) = edit(context) { putString(key, value) }

    private inline fun <reified E : Enum<E>> enum(context: Context, key: String, default: E): E =
        prefs(context).getString(key, null)?.let { name -> enumValues<E>().firstOrNull { it.name == name } } ?: default

    // Picture and display.
    fun loadDisplayScalePercent(context: Context) = int(context, "display_scale_percent", 100)
    fun saveDisplayScalePercent(context: Context, value: Int) = putInt(context, "display_scale_percent", value)
    fun loadFps(context: Context) = int(context, "fps", 60)
    fun saveFps(context: Context, value: Int) = putInt(context, "fps", value)
    fun loadWidthPhysicalMm(context: Context) = int(context, "width_physical_mm", 180)
    fun saveWidthPhysicalMm(context: Context, value: Int) = putInt(context, "width_physical_mm", value)
    fun loadHevcEnabled(context: Context) = bool(context, "hevc", false)
    fun saveHevcEnabled(context: Context, value: Boolean) = putBool(context, "hevc", value)
    fun loadHevcSoftwareDecoderEnabled(context: Context) = bool(context, "hevc_software_decoder", false)
    fun saveHevcSoftwareDecoderEnabled(context: Context, value: Boolean) = putBool(context, "hevc_software_decoder", value)
    fun loadDirectVideoOutput(context: Context) = bool(context, "direct_video_output", false)
    fun saveDirectVideoOutput(context: Context, value: Boolean) = putBool(context, "direct_video_output", value)
    fun loadAdaptPipResolution(context: Context) = bool(context, "adapt_pip_resolution", true)
    fun saveAdaptPipResolution(context: Context, value: Boolean) = putBool(context, "adapt_pip_resolution", value)
    fun loadHideTopBar(context: Context) = bool(context, "hide_top_bar", false)
    fun saveHideTopBar(context: Context, value: Boolean) = putBool(context, "hide_top_bar", value)
    fun loadHideBottomBar(context: Context) = bool(context, "hide_bottom_bar", false)
    fun saveHideBottomBar(context: Context, value: Boolean) = putBool(context, "hide_bottom_bar", value)
    fun loadSmoothVideo(context: Context) = bool(context, "smooth_video", false)
    fun loadSettingsGestureFingers(context: Context) = int(context, "settings_gesture_fingers", 3)
    fun loadCarPlaySameTask(context: Context) = bool(context, "carplay_same_task", false)
    fun saveAppAppearance(context: Context, value: AppAppearance) = putText(context, "app_appearance", value.key)
    fun saveCarPlayNightMode(context: Context, value: CarPlayNightMode) = putText(context, "night_mode", value.key)
    fun saveCarPlayNightSchedule(context: Context, value: CarPlayNightSchedule) =
        edit(context) { putInt("night_start_minute", value.startMinute).putInt("night_end_minute", value.endMinute) }
    fun saveRightHandDrive(context: Context, value: Boolean) = putBool(context, "right_hand_drive", value)

    // Sound.
    fun loadMediaAudioChannel(context: Context) = int(context, "media_audio_channel", 3)
    fun saveMediaAudioChannel(context: Context, value: Int) = putInt(context, "media_audio_channel", value)
    fun loadNavigationAudioChannel(context: Context) = int(context, "navigation_audio_channel", 3)
    fun saveNavigationAudioChannel(context: Context, value: Int) = putInt(context, "navigation_audio_channel", value)
    fun loadAudioFocusEnabled(context: Context) = bool(context, "audio_focus", true)
    fun saveAudioFocusEnabled(context: Context, value: Boolean) = putBool(context, "audio_focus", value)
    fun loadAudioFocusAutoYield(context: Context) = bool(context, "audio_focus_auto_yield", false)
    fun saveAudioFocusAutoYield(context: Context, value: Boolean) = putBool(context, "audio_focus_auto_yield", value)
    fun loadMainBufferedAudio(context: Context) = bool(context, "main_buffered_audio", false)
    fun loadSpeechWithout8And16Khz(context: Context) = bool(context, "speech_without_8_16_khz", false)
    fun saveSpeechWithout8And16Khz(context: Context, value: Boolean) = putBool(context, "speech_without_8_16_khz", value)
    fun loadCallEchoCancellation(context: Context) = bool(context, "call_echo_cancellation", true)
    fun saveCallEchoCancellation(context: Context, value: Boolean) = putBool(context, "call_echo_cancellation", value)
    fun loadCallVoiceFilter(context: Context) = bool(context, "call_voice_filter", false)
    fun saveCallVoiceFilter(context: Context, value: Boolean) = putBool(context, "call_voice_filter", value)
    fun loadCallAtCallRate(context: Context) = bool(context, "call_at_call_rate", false)
    fun saveCallAtCallRate(context: Context, value: Boolean) = putBool(context, "call_at_call_rate", value)
    fun loadCarBluetoothAudio(context: Context) = bool(context, "car_bluetooth_audio", false)
    fun saveCarBluetoothAudio(context: Context, value: Boolean) = putBool(context, "car_bluetooth_audio", value)

    /** Playback buffer, kept apart for wireless and wired links. */
    fun loadMediaBufferMillis(context: Context, wireless: Boolean) =
        int(context, if (wireless) "media_buffer_ms_wireless" else "media_buffer_ms_wired", 300)
    fun saveMediaBufferMillis(context: Context, wireless: Boolean, value: Int) =
        putInt(context, if (wireless) "media_buffer_ms_wireless" else "media_buffer_ms_wired", value)

    // Connection.
    fun loadMfiTarget(context: Context) = enum(context, "mfi_target", MfiTarget.LOCAL)
    fun loadWirelessEnabled(context: Context) = bool(context, "wireless", false)
    fun saveWirelessEnabled(context: Context, value: Boolean) = putBool(context, "wireless", value)
    fun loadWirelessHotspotMode(context: Context) = enum(context, "wireless_hotspot_mode", WirelessHotspotMode.MANUAL)
    fun saveWirelessHotspotMode(context: Context, value: WirelessHotspotMode) = putText(context, "wireless_hotspot_mode", value.name)
    fun loadManualHotspotSsid(context: Context) = text(context, "manual_hotspot_ssid", "")
    fun saveManualHotspotSsid(context: Context, value: String) = putText(context, "manual_hotspot_ssid", value)
    fun loadManualHotspotPassphrase(context: Context) = text(context, "manual_hotspot_passphrase", "")
    fun saveManualHotspotPassphrase(context: Context, value: String) = putText(context, "manual_hotspot_passphrase", value)
    fun saveManualHotspotSecurity(context: Context, value: ManualHotspotSecurity) = putText(context, "manual_hotspot_security", value.name)
    fun saveExistingWifiCredentials(context: Context, ssid: String, passphrase: String) =
        edit(context) { putString("existing_wifi_ssid", ssid).putString("existing_wifi_passphrase", passphrase) }
    fun saveExistingWifiInterface(context: Context, value: String) = putText(context, "existing_wifi_interface", value)
    fun loadWifiP2pPreferredChannel(context: Context) = int(context, "wifi_p2p_preferred_channel", 0)
    fun saveWifiP2pPreferredChannel(context: Context, value: Int) = putInt(context, "wifi_p2p_preferred_channel", value)
    fun loadUsbChargingCurrent(context: Context) =
        UsbChargingCurrent.fromKey(text(context, "usb_charging_current", UsbChargingCurrent.NORMAL.key))
    fun saveUsbChargingCurrent(context: Context, value: UsbChargingCurrent) = putText(context, "usb_charging_current", value.key)
    fun saveLocationReportingEnabled(context: Context, value: Boolean) = putBool(context, "location_reporting", value)
    fun loadDebugLogsEnabled(context: Context) = bool(context, "debug_logs", false)
    fun saveDebugLogsEnabled(context: Context, value: Boolean) = putBool(context, "debug_logs", value)

    // Vehicle identity shown to the phone.
    fun loadOemLabel(context: Context) = text(context, "oem_label", "")
    fun saveOemLabel(context: Context, value: String) = putText(context, "oem_label", value)
    fun loadManufacturer(context: Context) = text(context, "manufacturer", "")
    fun saveManufacturer(context: Context, value: String) = putText(context, "manufacturer", value)
    fun loadModel(context: Context) = text(context, "model", "")
    fun saveModel(context: Context, value: String) = putText(context, "model", value)

    // Instrument cluster.
    fun loadClusterMapEnabled(context: Context) = bool(context, "cluster_map_enabled", false)
    fun saveClusterMapEnabled(context: Context, value: Boolean) = putBool(context, "cluster_map_enabled", value)
    fun loadCenterMapOverlay(context: Context) = bool(context, "center_map_overlay", false)
    fun saveCenterMapOverlay(context: Context, value: Boolean) = putBool(context, "center_map_overlay", value)
    fun loadAdbClusterEnabled(context: Context) = bool(context, "adb_cluster", false)
    fun saveAdbClusterEnabled(context: Context, value: Boolean) = putBool(context, "adb_cluster", value)
    fun loadClusterProjectionHeld(context: Context) = bool(context, "cluster_projection_held", false)
    fun saveClusterProjectionHeld(context: Context, value: Boolean) = putBool(context, "cluster_projection_held", value)
    fun loadClusterSmallWindowCardXPercent(context: Context) = int(context, "cluster_small_card_x", 50)
    fun loadClusterSmallWindowCardYPercent(context: Context) = int(context, "cluster_small_card_y", 50)
    fun loadClusterSmallWindowCardSizePercent(context: Context) = int(context, "cluster_small_card_size", 100)
    fun loadClusterTurnCardOverlayXPercent(context: Context) = int(context, "cluster_turn_card_x", 50)
    fun loadClusterTurnCardOverlayYPercent(context: Context) = int(context, "cluster_turn_card_y", 20)
    fun loadClusterTurnCardOverlaySizePercent(context: Context) = int(context, "cluster_turn_card_size", 100)
    fun loadClusterSpeedometerEnabled(context: Context) = bool(context, "cluster_speedometer", false)
    fun loadClusterSpeedometerX(context: Context) = int(context, "cluster_speedometer_x", ClusterSpeedometerOverlay.DEFAULT_X_PERCENT)
    fun loadClusterSpeedometerY(context: Context) = int(context, "cluster_speedometer_y", ClusterSpeedometerOverlay.DEFAULT_Y_PERCENT)
    fun loadClusterSpeedometerSize(context: Context) = int(context, "cluster_speedometer_size", ClusterSpeedometerOverlay.DEFAULT_SIZE_PERCENT)
    fun loadClusterSpeedometerOpacity(context: Context) = int(context, "cluster_speedometer_opacity", ClusterSpeedometerOverlay.DEFAULT_OPACITY_PERCENT)
    fun loadClusterSpeedometerAlbumColor(context: Context) = bool(context, "cluster_speedometer_album_color", false)

    /** Calls [changed] on any speedometer setting change; the returned function stops it. */
    fun observeClusterSpeedometer(context: Context, changed: () -> Unit): () -> Unit {
        val preferences = prefs(context)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key.startsWith("cluster_speedometer")) changed()
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        return { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
}
