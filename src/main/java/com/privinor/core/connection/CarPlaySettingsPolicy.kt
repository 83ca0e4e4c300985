/*
 * Converts the hub's UnifiedSettings into a CarPlayEngineSettings value and then pushes that value
 * into AirPlay engine storage and live static state. map only builds data; its default appearance
 * argument calls the appearance supplier and falls back to DARK if the supplier throws. apply
 * persists each field, sets static fields on CarPlayHostIntegration and HostAudio, and forces BYD
 * extras off when the vehicle settings ask for it. The width helpers convert between physical
 * millimetres and a percentage of a 220 mm reference, and are used both for preset sizes in map
 * and for the live size list in apply.
 */
package com.privinor.core.connection

import android.content.Context

import com.privinor.core.settings.AudioDelay
import com.privinor.core.settings.AudioLevels
import com.privinor.core.settings.DayNight
import com.privinor.core.settings.InterfaceSize
import com.privinor.core.settings.Picture
import com.privinor.core.settings.UnifiedSettings
import com.privinor.core.settings.VehicleProfile
import com.privinor.core.settings.WheelKeys
import com.privinor.core.settings.WirelessPath
import com.evvelin.xcertplay.AirPlayPersistence
import com.evvelin.xcertplay.AppAppearance
import com.evvelin.xcertplay.CarPlayHostIntegration
import com.evvelin.xcertplay.CarPlayNightMode
import com.evvelin.xcertplay.CarPlayNightSchedule
import com.evvelin.xcertplay.hud.BydOemClusterHold
import com.evvelin.xcertplay.hud.BydOutputSettings
import com.evvelin.xcertplay.media.HostAudio
import com.evvelin.xcertplay.network.CarHotspotSettings
import com.evvelin.xcertplay.orchestration.ManualHotspotValidation
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import kotlin.math.roundToInt

/**
 * Turns hub [com.privinor.core.settings.UnifiedSettings] into AirPlay engine settings
 * and applies them.
 */
object CarPlaySettingsPolicy {

    /**
     * Maps every hub UI choice onto the engine settings.
     */
    fun map(
        settings: UnifiedSettings,
        path: WirelessPath?,
        profile: VehicleProfile,
        fineLocationGranted: Boolean,
        brandName: String = "CarLink",
        picture: PictureChoice = PicturePolicy.ENGINE_DEFAULTS,
        appearance: CarLinkAppearance =
            runCatching { CarPlaySettingsPolicy.appearance() }.getOrDefault(CarLinkAppearance.DARK),
        audioStreams: Map<String, Int> = emptyMap(),
    ): CarPlayEngineSettings {
        // Only AUTOMATIC takes scale and fps from the PictureChoice; CUSTOM yields nulls, which
        // apply skips, so the user's stored custom scale and fps stay as they are.
        val (scale, fps) = when (settings.picture) {
            Picture.AUTOMATIC -> picture.carPlayScalePercent to picture.carPlayFps
            Picture.BEST -> 100 to 60
            Picture.BALANCED -> 100 to 30
            Picture.LIGHT -> 75 to 30
            Picture.CUSTOM -> null to null
        }
        // CUSTOM maps to null here, so apply leaves the stored custom width untouched.
        val width = widthMm(settings.interfaceSize)
        val byd = profile == VehicleProfile.BYD_DILINK
        // A null path and HEADUNIT_SERVER both give a null mode, and apply then keeps whatever
        // hotspot mode is already saved.
        val mode = path?.let {
            when (it) {
                WirelessPath.SAME_WIFI -> WirelessHotspotMode.EXISTING_WIFI
                WirelessPath.CAR_HOTSPOT -> WirelessHotspotMode.MANUAL
                WirelessPath.WIFI_DIRECT -> WirelessHotspotMode.WIFI_P2P
                WirelessPath.HEADUNIT_SERVER -> null
            }
        }
        // hevc and directVideoOutput come from the PictureChoice only under AUTOMATIC; for every
        // other picture choice they are null and are not saved.
        return CarPlayEngineSettings(
            wirelessMode = mode,
            displayScalePercent = scale,
            fps = fps,
            hevc = picture.takeIf { settings.picture == Picture.AUTOMATIC }?.carPlayHevc,
            directVideoOutput = picture
                .takeIf { settings.picture == Picture.AUTOMATIC }
                ?.carPlayDirectVideo,
            widthPhysicalMm = width,
            nightModeKey = when (settings.dayNight) {
                // apply turns these keys back into a mode with CarPlayNightMode.fromKey, so the
                // strings must stay in step with the keys that function reads.
                DayNight.AUTOMATIC -> "system"
                DayNight.DAY -> "day"
                DayNight.NIGHT -> "night"
                DayNight.SCHEDULE -> "schedule"
            },
            nightStartMinute = settings.nightStartMinute,
            nightEndMinute = settings.nightEndMinute,
            appearanceKey = when (appearance) {
                CarLinkAppearance.FOLLOW_SYSTEM -> AppAppearance.AUTO.key
                CarLinkAppearance.DARK -> AppAppearance.DARK.key
                CarLinkAppearance.LIGHT -> AppAppearance.LIGHT.key
            },
            rightHandDrive = settings.rightHandDrive,
            carBluetoothAudio = settings.soundThroughCarBluetooth,
            wirelessMediaBufferMillis = when (settings.audioDelay) {
                AudioDelay.LOW -> 100
                AudioDelay.NORMAL -> 300
                AudioDelay.HIGH -> 500
            },
            wiredMediaBufferMillis = when (settings.audioDelay) {
                AudioDelay.LOW, AudioDelay.NORMAL -> 300
                AudioDelay.HIGH -> 1_000
            },
            locationReporting = settings.sendCarLocation && fineLocationGranted,
            carHotspot = settings.carHotspot,
            homeWifi = settings.homeWifi,
            vehicle = CarPlayVehicleSettings(
                byd,
                byd && settings.bydDirections,
                !byd,
                if (byd) CarPlaySettingsPolicy.DIPLAY_DEFAULT_OEM_LABEL else brandName,
                setOf(
                    CarPlaySettingsPolicy.DIPLAY_DEFAULT_OEM_LABEL, brandName, "",
                ),
            ),
            wheelKeyRemap = WheelKeys.remap(settings.wheelKeys),
            callKeys = WheelKeys.needsCarPlayCallKeys(settings.wheelKeys),
            mediaLevelDb = settings.mediaLevelDb,
            navigationLevelDb = settings.navigationLevelDb,
            callLevelDb = settings.callLevelDb,
            micGainDb = settings.micGainDb,
            callAudioAsMedia = settings.callAudioAsMedia,
            resumeMusic = settings.resumeMusic,
            duckMusicForDirections = settings.duckMusicForDirections,
            sameWifiWired = settings.sameWifiWired,
            legacyStreamTypes = audioStreams,
        )
    }

    /**
     * Writes resolved CarPlay values to Evvelin storage and live engine state.
     */
    fun apply(context: Context, values: CarPlayEngineSettings) {
        // Each nullable field is saved only when present, so a null from map means the previous
        // stored value is kept.
        values.wirelessMode?.let { AirPlayPersistence.saveWirelessHotspotMode(context, it) }
        values.displayScalePercent?.let { AirPlayPersistence.saveDisplayScalePercent(context, it) }
        values.fps?.let { AirPlayPersistence.saveFps(context, it) }
        values.hevc?.let { AirPlayPersistence.saveHevcEnabled(context, it) }
        values.directVideoOutput?.let { AirPlayPersistence.saveDirectVideoOutput(context, it) }
        values.widthPhysicalMm?.let { AirPlayPersistence.saveWidthPhysicalMm(context, it) }
        // Night mode and appearance are always written, since map always fills their keys.
        AirPlayPersistence.saveCarPlayNightMode(
            context, CarPlayNightMode.fromKey(values.nightModeKey),
        )
        AirPlayPersistence.saveAppAppearance(context, AppAppearance.fromKey(values.appearanceKey))
        // Any exception from building or saving the schedule is discarded, so the steps after it
        // still run.
        runCatching {
            AirPlayPersistence.saveCarPlayNightSchedule(
                context,
                CarPlayNightSchedule(values.nightStartMinute, values.nightEndMinute),
            )
        }
        AirPlayPersistence.saveRightHandDrive(context, values.rightHandDrive)
        AirPlayPersistence.saveCarBluetoothAudio(context, values.carBluetoothAudio)
        // The boolean selects which buffer is saved: true goes with the wireless value and false
        // with the wired one.
        AirPlayPersistence.saveMediaBufferMillis(context, true, values.wirelessMediaBufferMillis)
        AirPlayPersistence.saveMediaBufferMillis(context, false, values.wiredMediaBufferMillis)
        AirPlayPersistence.saveLocationReportingEnabled(context, values.locationReporting)
        AirPlayPersistence.saveManualHotspotSsid(context, values.carHotspot.ssid)
        AirPlayPersistence.saveManualHotspotPassphrase(context, values.carHotspot.password)
        // Hotspot security is not stored by the hub; it is derived from the password each time.
        AirPlayPersistence.saveManualHotspotSecurity(
            context, ManualHotspotValidation.securityFor(values.carHotspot.password),
        )
        AirPlayPersistence.saveExistingWifiCredentials(
            context, values.homeWifi.ssid, values.homeWifi.password,
        )
        // The wired interface name is saved only for sameWifiWired, with an empty string when no
        // interface is found; otherwise the interface is cleared.
        AirPlayPersistence.saveExistingWifiInterface(
            context, if (values.sameWifiWired) (WiredNetwork.interfaceName(context) ?: "") else "",
        )
        // The clear-prompts default is applied once per preference store; after the flag is set,
        // later runs no longer overwrite the user's choice.
        val diPlayPrefs = context.getSharedPreferences(DIPLAY_PREFS, Context.MODE_PRIVATE)
        if (!diPlayPrefs.getBoolean(CLEAR_PROMPTS_DEFAULTED, false)) {
            AirPlayPersistence.saveSpeechWithout8And16Khz(context, true)
            diPlayPrefs.edit().putBoolean(CLEAR_PROMPTS_DEFAULTED, true).apply()
        }
        // The width is read back after it was saved above, so the live list centres on the new
        // preset width, or on the kept custom width.
        CarPlayHostIntegration.liveSizeWidthsMm =
            liveWidthsMm(AirPlayPersistence.loadWidthPhysicalMm(context))
        CarPlayHostIntegration.keyRemap = values.wheelKeyRemap
        HostAudio.playbackPcm =
            AudioLevels.carPlayPlayback(
                values.mediaLevelDb, values.navigationLevelDb, values.callLevelDb,
            )
        HostAudio.microphonePcm = AudioLevels.pcmGain(values.micGainDb)
        HostAudio.callsAsMedia = values.callAudioAsMedia
        HostAudio.duckMediaForPrompts = values.duckMusicForDirections
        HostAudio.legacyStreamTypes = values.legacyStreamTypes
        // This is the only place resumeMusic changes, because its setter is private.
        resumeMusic = values.resumeMusic

        // Call controls are written only when they differ from the stored value.
        if (BydOutputSettings.carPlayCallControls(context) != values.callKeys) {
            BydOutputSettings.setCarPlayCallControls(context, values.callKeys)
        }

        val vehicle = values.vehicle
        CarPlayHostIntegration.vehicleIntegrations = vehicle.integrations
        BydOutputSettings.setEnabled(context, vehicle.navigationOutput)
        // Each applyOff reads first and writes false only for settings that are currently on.
        if (vehicle.forceBydExtrasOff) {
            applyOff(context, BydOutputSettings::batteryToIphone, BydOutputSettings::setBatteryToIphone)
            applyOff(context, BydOutputSettings::wheelSpeedToIphone, BydOutputSettings::setWheelSpeedToIphone)
            applyOff(context, BydOutputSettings::videoWhileParked, BydOutputSettings::setVideoWhileParked)
            applyOff(context, BydOutputSettings::clusterSong, BydOutputSettings::setClusterSong)
            applyOff(context, BydOutputSettings::hudSong, BydOutputSettings::setHudSong)
            applyOff(context, BydOutputSettings::carPlayCalls, BydOutputSettings::setCarPlayCalls)
            applyOff(context, AirPlayPersistence::loadClusterMapEnabled,
                AirPlayPersistence::saveClusterMapEnabled,
            )
            applyOff(context, AirPlayPersistence::loadCenterMapOverlay,
                AirPlayPersistence::saveCenterMapOverlay,
            )
            applyOff(context, AirPlayPersistence::loadAdbClusterEnabled,
                AirPlayPersistence::saveAdbClusterEnabled,
            )
            applyOff(context, CarHotspotSettings::enabled, CarHotspotSettings::setEnabled)
            // The cluster hold is an enum rather than a boolean, so it is compared against OFF
            // directly instead of going through applyOff.
            if (BydOutputSettings.oemClusterHold(context) != BydOemClusterHold.OFF) {
                BydOutputSettings.setOemClusterHold(context, BydOemClusterHold.OFF)
            }
        }
        // The stored label is replaced only when it is one of the listed replaceable labels, so a
        // label the user typed is kept.
        if (AirPlayPersistence.loadOemLabel(context) in vehicle.replaceableOemLabels) {
            AirPlayPersistence.saveOemLabel(context, vehicle.oemLabel)
        }
    }

    /** Switches a setting off, writing only when it is currently on. */
    private fun applyOff(
        context: Context,
        read: (Context) -> Boolean,
        write: (Context, Boolean) -> Unit,
    ) {
        // Reading first avoids a write when the setting is already off.
        if (read(context)) write(context, false)
    }

    /**
     * Used as the BYD label in map and included in its set of labels alongside brandName and the
     * empty string.
     */
    const val DIPLAY_DEFAULT_OEM_LABEL = "BYD"

    /** Supplies the current app appearance when [map] is given none. */
    @Volatile var appearance: () -> CarLinkAppearance = { CarLinkAppearance.DARK }

    /**
     * Volatile so a value written by apply on one thread is seen by readers on another.
     */
    @Volatile
    var resumeMusic: Boolean = false
        private set

    /**
     * Name of the preference store holding the one-time clear-prompts flag.
     */
    private const val DIPLAY_PREFS = "xcertplay_airplay"

    /** Set once the first-run clear-prompts default has been applied; later user changes win. */
    private const val CLEAR_PROMPTS_DEFAULTED = "carlink_clear_prompts_defaulted"

    /**
     * Larger interface sizes give narrower physical widths: SMALL is the 220 mm reference (100 %),
     * EXTRA_LARGE is 120 mm (about 183 %).
     */
    fun widthMm(size: InterfaceSize): Int? = when (size) {
        InterfaceSize.SMALL -> 220
        InterfaceSize.MEDIUM -> 180
        InterfaceSize.LARGE -> 150
        InterfaceSize.EXTRA_LARGE -> 120
        InterfaceSize.CUSTOM -> null
    }

    /** Preset widths, the saved width, and the widths a few percent either side of it. */
    fun liveWidthsMm(savedMm: Int): List<Int> {
        // Example: saved 180 mm is 122 %; offsets give 112, 117, 127 and 132 %, which are 196,
        // 188, 173 and 167 mm, and distinct drops the repeated 180, giving 220, 180, 150, 120,
        // 196, 188, 173, 167.
        val savedPercent = percentForWidth(savedMm)
        return (
            InterfaceSize.entries.mapNotNull(::widthMm) + savedMm +
                listOf(-10, -5, 5, 10).map { widthForPercent(savedPercent + it) }
            ).distinct()
    }

    /**
     * Percent of the 220 mm reference, rounded: 150 mm gives 146.67, which becomes 147.
     */
    fun percentForWidth(widthMm: Int): Int = (22_000f / widthMm).roundToInt()

    /**
     * The percent is raised to at least 1 before dividing, and the result is clamped to 100–400
     * mm; for example 50 % gives 440 mm, which is clamped to 400.
     */
    fun widthForPercent(percent: Int): Int =
        (22_000f / percent.coerceAtLeast(1)).roundToInt().coerceIn(CUSTOM_WIDTH_RANGE_MM)

    /**
     * Custom sizes are percentages of a 220 mm reference width; the physical
     * width stays within 100–400 mm.
     */
    val CUSTOM_WIDTH_RANGE_MM = 100..400
    /**
     * The percentage falls as the width grows, so the range runs from the widest width's percent
     * to the narrowest's: 400 mm gives 55 and 100 mm gives 220, so the range is 55..220.
     */
    val CUSTOM_PERCENT_RANGE: IntRange
        get() = percentForWidth(CUSTOM_WIDTH_RANGE_MM.last)..
            percentForWidth(CUSTOM_WIDTH_RANGE_MM.first)
}
