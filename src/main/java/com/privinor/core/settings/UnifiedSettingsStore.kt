package com.privinor.core.settings

import android.content.Context
import android.content.SharedPreferences

/** Keeps [UnifiedSettings] in the "carlink_unified" preferences, under the keys the settings backup lists. */
class UnifiedSettingsStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(): UnifiedSettings {
        val d = UnifiedSettings()
        fun bool(key: String, default: Boolean) = prefs.getBoolean(key, default)
        fun int(key: String, default: Int) = prefs.getInt(key, default)
        return UnifiedSettings(
            connectionMethod = enumOf("connection_method", d.connectionMethod),
            carHotspot = WifiDetails(str("car_hotspot_ssid"), str("car_hotspot_password")),
            homeWifi = WifiDetails(str("home_wifi_ssid"), str("home_wifi_password")),
            picture = enumOf("picture", d.picture),
            interfaceSize = enumOf("interface_size", d.interfaceSize),
            dayNight = enumOf("day_night", d.dayNight),
            nightStartMinute = int("night_start", d.nightStartMinute),
            nightEndMinute = int("night_end", d.nightEndMinute),
            rightHandDrive = bool(RIGHT_HAND_DRIVE, d.rightHandDrive),
            soundThroughCarBluetooth = bool("sound_car_bluetooth", d.soundThroughCarBluetooth),
            audioDelay = enumOf("audio_delay", d.audioDelay),
            sendCarLocation = bool("send_location", d.sendCarLocation),
            bydDirections = bool("byd_directions", d.bydDirections),
            showAdvanced = bool("show_advanced", d.showAdvanced),
            labUnlocked = bool("lab_unlocked", d.labUnlocked),
            wheelKeys = str("wheel_keys").split(',').mapNotNull { entry ->
                val (action, code) = entry.split('=').takeIf { it.size == 2 } ?: return@mapNotNull null
                runCatching { WheelAction.valueOf(action) to code.toInt() }.getOrNull()
            }.toMap(),
            mediaLevelDb = int("media_level_db", d.mediaLevelDb),
            navigationLevelDb = int("navigation_level_db", d.navigationLevelDb),
            callLevelDb = int("call_level_db", d.callLevelDb),
            callAudioAsMedia = bool("call_audio_as_media", d.callAudioAsMedia),
            resumeMusic = bool("resume_music", d.resumeMusic),
            duckMusicForDirections = bool("duck_music_directions", d.duckMusicForDirections),
            sameWifiWired = bool("same_wifi_wired", d.sameWifiWired),
            micGainDb = int("mic_gain_db", d.micGainDb),
            customSizePercent = int("custom_size_percent", d.customSizePercent),
            androidAutoBack = bool("android_auto_back", d.androidAutoBack),
        )
    }

    fun save(s: UnifiedSettings) {
        prefs.edit()
            .putString("connection_method", s.connectionMethod.name)
            .putString("car_hotspot_ssid", s.carHotspot.ssid)
            .putString("car_hotspot_password", s.carHotspot.password)
            .putString("home_wifi_ssid", s.homeWifi.ssid)
            .putString("home_wifi_password", s.homeWifi.password)
            .putString("picture", s.picture.name)
            .putString("interface_size", s.interfaceSize.name)
            .putString("day_night", s.dayNight.name)
            .putInt("night_start", s.nightStartMinute)
            .putInt("night_end", s.nightEndMinute)
            .also { if (prefs.contains(RIGHT_HAND_DRIVE) || s.rightHandDrive != UnifiedSettings().rightHandDrive) it.putBoolean(RIGHT_HAND_DRIVE, s.rightHandDrive) }
            .putBoolean("sound_car_bluetooth", s.soundThroughCarBluetooth)
            .putString("audio_delay", s.audioDelay.name)
            .putBoolean("send_location", s.sendCarLocation)
            .putBoolean("byd_directions", s.bydDirections)
            .putBoolean("show_advanced", s.showAdvanced)
            .putBoolean("lab_unlocked", s.labUnlocked)
            .putString("wheel_keys", s.wheelKeys.entries.joinToString(",") { "${it.key.name}=${it.value}" })
            .putInt("media_level_db", s.mediaLevelDb)
            .putInt("navigation_level_db", s.navigationLevelDb)
            .putInt("call_level_db", s.callLevelDb)
            .putBoolean("call_audio_as_media", s.callAudioAsMedia)
            .putBoolean("resume_music", s.resumeMusic)
            .putBoolean("duck_music_directions", s.duckMusicForDirections)
            .putBoolean("same_wifi_wired", s.sameWifiWired)
            .putInt("mic_gain_db", s.micGainDb)
            .putInt("custom_size_percent", s.customSizePercent)
            .putBoolean("android_auto_back", s.androidAutoBack)
            .apply()
    }

    /** The driver side the stereo reports; it only fills in a side the user has not chosen. */
    fun saveStereoDriveSide(rightHandDrive: Boolean) {
        if (!prefs.contains(RIGHT_HAND_DRIVE)) prefs.edit().putBoolean(RIGHT_HAND_DRIVE, rightHandDrive).apply()
    }

    private fun str(key: String): String = prefs.getString(key, null).orEmpty()

    private inline fun <reified T : Enum<T>> enumOf(key: String, default: T): T =
        prefs.getString(key, null)?.let { name -> enumValues<T>().firstOrNull { it.name == name } } ?: default

    private companion object {
        const val PREFS = "carlink_unified"
        const val RIGHT_HAND_DRIVE = "right_hand_drive"
    }
}
