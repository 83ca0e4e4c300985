package com.privinor.core.connection

import com.privinor.core.settings.WifiDetails
import com.evvelin.xcertplay.AppAppearance
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode

/**
 * CarPlay engine settings and preferences, gathered into a single plain value.
 */
data class CarPlayEngineSettings(
    // negotiation
    val wirelessMode: WirelessHotspotMode?,
    val displayScalePercent: Int?,
    val fps: Int?,
    val hevc: Boolean? = null,
    val directVideoOutput: Boolean? = null,
    val widthPhysicalMm: Int?,
    // appearance
    val nightModeKey: String,
    val nightStartMinute: Int,
    val nightEndMinute: Int,
    val appearanceKey: String = AppAppearance.DARK.key,
    // interaction / audio / radio
    val rightHandDrive: Boolean,
    val carBluetoothAudio: Boolean,
    /** Wired-link playback buffer (ms). */
    val wiredMediaBufferMillis: Int = 300,
    /** Wireless-link playback buffer (ms); separately tunable from [wiredMediaBufferMillis]. */
    val wirelessMediaBufferMillis: Int = 300,
    val locationReporting: Boolean,
    val carHotspot: WifiDetails,
    val homeWifi: WifiDetails,
    // vehicle identity
    val vehicle: CarPlayVehicleSettings,
    /** Steering-wheel key code remapping (key code → remapped key code). */
    val wheelKeyRemap: Map<Int, Int> = emptyMap(),
    /** Whether call/voice keys are passed through. */
    val callKeys: Boolean = false,
    /** Per-stream level offsets (media / navigation / call), dB. */
    val mediaLevelDb: Int = 0,
    val navigationLevelDb: Int = 0,
    val callLevelDb: Int = 0,
    /** Microphone input gain, dB. */
    val micGainDb: Int = 0,
    /** Treat the call audio stream as media. */
    val callAudioAsMedia: Boolean = false,
    val resumeMusic: Boolean = false,
    /** Duck music while directions speak. */
    val duckMusicForDirections: Boolean = true,
    /** The phone and the car share the same WiFi network. */
    val sameWifiWired: Boolean = false,
    /** Per-stream legacy stream type: bucket name → stream type int. */
    val legacyStreamTypes: Map<String, Int> = emptyMap(),
)
