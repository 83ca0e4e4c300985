package com.privinor.core.settings

/**
 * All fields are val with defaults, so UnifiedSettings() alone gives a full baseline and changes
 * go through copy(). Nothing here checks ranges: minutes, dB trims and percent are taken as given.
 * The default dark window wraps midnight, since start 1140 is greater than end 420.
 */
data class UnifiedSettings(
    val connectionMethod: ConnectionMethod = ConnectionMethod.AUTOMATIC,
    val carHotspot: WifiDetails = WifiDetails(),
    val homeWifi: WifiDetails = WifiDetails(),

    val picture: Picture = Picture.AUTOMATIC,
    val interfaceSize: InterfaceSize = InterfaceSize.MEDIUM,
    val dayNight: DayNight = DayNight.AUTOMATIC,
    // Minutes-of-day for the dark window. Defaults: dark 19:00–07:00.
    val nightStartMinute: Int = 19 * 60,
    val nightEndMinute: Int = 7 * 60,
    val rightHandDrive: Boolean = false,
    val soundThroughCarBluetooth: Boolean = false,
    val audioDelay: AudioDelay = AudioDelay.NORMAL,
    val sendCarLocation: Boolean = true,
    val bydDirections: Boolean = true,

    val showAdvanced: Boolean = false,
    val labUnlocked: Boolean = false,
    val wheelKeys: Map<WheelAction, Int> = emptyMap(),

    // Per-stream audio trim in dB. 0 = neutral.
    val mediaLevelDb: Int = 0,
    val navigationLevelDb: Int = 0,
    val callLevelDb: Int = 0,

    val callAudioAsMedia: Boolean = false,
    val resumeMusic: Boolean = false,
    val duckMusicForDirections: Boolean = true,
    val sameWifiWired: Boolean = false,
    val micGainDb: Int = 0,

    // User-defined interface scale, in percent.
    val customSizePercent: Int = 100,

    // Whether system Back hands off into Android Auto.
    val androidAutoBack: Boolean = true,
)
