package com.privinor.core.connection.aa

import android.content.Context
import android.os.Bundle
import com.evtavan.openheadunit.connection.ExternalBtTransportPolicy
import com.privinor.core.connection.AaResolution
import com.privinor.core.connection.CarPlaySettingsPolicy
import com.privinor.core.connection.PictureChoice
import com.privinor.core.connection.PicturePolicy
import com.privinor.core.core.Transport
import com.privinor.core.detect.ScreenType
import com.privinor.core.engine.AndroidAutoSettings
import com.privinor.core.settings.AudioLevels
import com.privinor.core.settings.DayNight
import com.privinor.core.settings.InterfaceSize
import com.privinor.core.settings.Picture
import com.privinor.core.settings.UnifiedSettings
import com.privinor.core.settings.VehicleProfile
import com.privinor.core.settings.WheelKeys
import com.privinor.core.settings.WifiEnvironment
import com.privinor.core.settings.WirelessPath
import com.privinor.core.settings.isValid
import kotlin.math.roundToInt

/**
 * Turns [UnifiedSettings] plus the link context into the engine's
 * Android Auto settings writes.
 */
object AaSessionSettings {

    /** Smallest drawable size, in 160-dpi units, the automatic density
     *  must still leave Android Auto on a landscape panel. */
    private const val MIN_WIDTH_DP = 748
    private const val MIN_HEIGHT_DP = 450

    private const val HANDHELD_DPI = 160
    private const val MM_PER_INCH = 25.4f

    /** Physical width the handheld formula assumes for the long side. */
    private const val HANDHELD_MEDIUM_WIDTH_MM = 250f

    /** Keys stored alongside the engine's own settings. */
    const val SIZE_PERCENT_KEY = "carlink-interface-percent"
    const val MIC_GAIN_KEY = "carlink-mic-gain-db"
    const val MEDIA_BOOST_KEY = "carlink-media-boost-db"
    const val NAVIGATION_BOOST_KEY = "carlink-navigation-boost-db"
    const val RESUME_MUSIC_KEY = "carlink-resume-music"

    /** The percent range a custom interface size may take. */
    val CUSTOM_PERCENT_RANGE: IntRange = 50..300
    private const val BACK = 4 // Android KeyEvent.KEYCODE_BACK

    /**
     * Builds every engine key for one session. The result carries a reason only when Same Wi-Fi
     * lacks what it needs.
     */
    fun values(
        settings: UnifiedSettings,
        transport: Transport,
        path: WirelessPath?,
        profile: VehicleProfile,
        carName: String,
        panelDensityDpi: Int,
        wifi: WifiEnvironment? = null,
        picture: PictureChoice = PicturePolicy.ENGINE_DEFAULTS,
        moduleRoute: ExternalBtTransportPolicy.Route? = null,
        bydHeadUnit: Boolean = profile == VehicleProfile.BYD_DILINK,
        stereoLights: Boolean = false,
        /** Android Auto volume-group indices by stream name. */
        audioStreams: Map<String, Int> = emptyMap(),
        jaecooCluster: Boolean = false,
    ): AaSessionValues {
        val values = mutableMapOf<String, Any>()

        values["wifi-connection-mode"] = 3
        values["connection-modes"] = setOf("usb", "wifi")
        // The engine never starts or reconnects a session on its own.
        values["auto-start-on-boot"] = false
        values["auto-start-on-screen-on"] = false
        values["auto-start-on-usb"] = false
        values["auto-start-on-wifi"] = false
        values["auto-start-self-mode"] = false
        values["auto-connect-last-session"] = false
        values["kill-on-disconnect"] = false
        values["wifi-direct-stable-identity"] = true
        values["vehicle-display-name"] = carName
        // && binds tighter than ||, so the car's Bluetooth setting alone is enough, and BYD DiLink
        // also needs bydHeadUnit.
        values["music-via-bluetooth"] = profile == VehicleProfile.BYD_DILINK && bydHeadUnit || settings.soundThroughCarBluetooth
        values["byd-navigation-enabled"] = profile == VehicleProfile.BYD_DILINK && settings.bydDirections
        values["cluster-map-enabled"] = jaecooCluster
        values["carlink-screen-type"] = ScreenType.encode()
        putPicture(values, settings, panelDensityDpi, picture)
        values["screen-orientation"] = 0

        // 0 automatic, 1 day, 2 night, 3 schedule; automatic becomes 6
        // when the car reports its lights.
        values["night-mode"] = when (settings.dayNight) {
            DayNight.DAY -> 1
            DayNight.NIGHT -> 2
            DayNight.AUTOMATIC -> if (stereoLights) 6 else 0
            DayNight.SCHEDULE -> 3
        }
        values["night-mode-manual-start"] = settings.nightStartMinute
        values["night-mode-manual-end"] = settings.nightEndMinute

        values["right-hand-drive"] = settings.rightHandDrive
        values["gps-navigation"] = settings.sendCarLocation

        // The back key maps onto itself when the Android Auto back option is on.
        values["key-codes"] = WheelKeys.diAutoKeyCodes(settings.wheelKeys) +
            if (settings.androidAutoBack) setOf("$BACK-$BACK") else emptySet()
        // Cuts go to the engine's offsets; boosts are carried separately.
        values["media-volume-offset"] = AudioLevels.aaOffsetPercent(settings.mediaLevelDb.coerceAtMost(0))
        // The assistant offset follows the navigation level.
        values["assistant-volume-offset"] = AudioLevels.aaOffsetPercent(settings.navigationLevelDb.coerceAtMost(0))
        values["navigation-volume-offset"] = AudioLevels.aaOffsetPercent(settings.navigationLevelDb.coerceAtMost(0))
        values[MEDIA_BOOST_KEY] = settings.mediaLevelDb.coerceAtLeast(0)
        values[NAVIGATION_BOOST_KEY] = settings.navigationLevelDb.coerceAtLeast(0)
        // Car volume groups are only written when the navigation stream is known.
        audioStreams["NAVIGATION"]?.let { navi ->
            values["car-volume-groups"] = true
            values["car-navi-stream"] = navi
            // -1 when no assistant stream is known.
            values["car-voice-stream"] = audioStreams["ASSISTANT"] ?: -1
        }
        values[MIC_GAIN_KEY] = settings.micGainDb
        values[RESUME_MUSIC_KEY] = settings.resumeMusic
        // Non-wireless transports get an empty route. Wireless without a module route gets NORMAL.
        values["carlink-external-bt-route"] = if (transport == Transport.WIRELESS) {
            (moduleRoute ?: ExternalBtTransportPolicy.Route.NORMAL).name
        } else {
            ""
        }

        // USB and a missing wireless path both fall back to Wi-Fi Direct.
        val effectivePath = if (transport != Transport.USB && path != null) path else WirelessPath.WIFI_DIRECT
        when (effectivePath) {
            WirelessPath.HEADUNIT_SERVER -> {
                // Only this path replaces the mode 3 set at the start.
                values["wifi-connection-mode"] = 1
                values["native-ap-transport"] = 0
                values["hotspot-interface"] = ""
                values["hotspot-ssid"] = ""
                values["hotspot-password"] = ""
                values["static-bssid"] = "0"
                values["auto-enable-hotspot"] = false
            }
            WirelessPath.WIFI_DIRECT -> {
                values["native-ap-transport"] = 0
                values["hotspot-interface"] = ""
                values["hotspot-ssid"] = ""
                values["hotspot-password"] = ""
                values["static-bssid"] = "0"
                values["auto-enable-hotspot"] = false
            }
            WirelessPath.CAR_HOTSPOT -> {
                values["native-ap-transport"] = 1
                values["hotspot-interface"] = "wlan1"
                // An invalid saved hotspot still selects the car hotspot, with an empty SSID and
                // password.
                values["hotspot-ssid"] = if (settings.carHotspot.isValid()) settings.carHotspot.ssid else ""
                values["hotspot-password"] = if (settings.carHotspot.isValid()) settings.carHotspot.password else ""
                values["static-bssid"] = "0"
                values["auto-enable-hotspot"] = false
            }
            WirelessPath.SAME_WIFI -> {
                val interfaceName = wifi?.joinedInterface
                val bssid = wifi?.joinedBssid
                // Returning here keeps every key written so far; only the hotspot keys are left
                // out. A non-null reason marks this outcome, and success returns null.
                if (interfaceName == null || bssid == null || !settings.homeWifi.isValid()) {
                    // No hotspot keys are written; the reason goes back with the values.
                    return AaSessionValues(values, "Same Wi-Fi needs the car's Wi-Fi interface, the router's BSSID and a saved network")
                }
                values["native-ap-transport"] = 1
                values["hotspot-interface"] = interfaceName
                values["hotspot-ssid"] = settings.homeWifi.ssid
                values["hotspot-password"] = settings.homeWifi.password
                values["static-bssid"] = bssid
                values["auto-enable-hotspot"] = false
            }
        }

        return AaSessionValues(values, null)
    }

    private fun putPicture(
        values: MutableMap<String, Any>,
        settings: UnifiedSettings,
        panelDensityDpi: Int,
        picture: PictureChoice,
    ) {
        when (settings.picture) {
            Picture.AUTOMATIC -> {
                values["resolutionId"] = picture.aaResolutionId
                values["fps-limit"] = picture.aaFps
                // The codec is written only when the choice names one.
                picture.aaCodec?.let { values["video-codec"] = it }
                // view-mode is written only when aaSurfaceView is true; false or null leaves it
                // alone.
                if (picture.aaSurfaceView == true) values["view-mode"] = 0
            }
            Picture.BEST -> {
                values["resolutionId"] = AaResolution.P1080.id
                values["fps-limit"] = 60
            }
            Picture.BALANCED -> {
                values["resolutionId"] = AaResolution.P720.id
                values["fps-limit"] = 30
            }
            Picture.LIGHT -> {
                values["resolutionId"] = AaResolution.P480.id
                values["fps-limit"] = 30
            }
            // Leaves the engine's own resolution and frame rate.
            Picture.CUSTOM -> {}
        }

        // The CUSTOM entry in sizePercent is never used here; the custom percent is stored
        // directly.
        values[SIZE_PERCENT_KEY] = if (settings.interfaceSize == InterfaceSize.CUSTOM) settings.customSizePercent else sizePercent(settings.interfaceSize)
        if (settings.interfaceSize != InterfaceSize.CUSTOM) {
            // Presets reset the stored density to 0, while a custom size leaves it untouched.
            values["dpi-pixel-density"] = 0
        }
    }

    /** The size percent each preset stands for. */
    fun sizePercent(size: InterfaceSize): Int = when (size) {
        // CUSTOM shares SMALL's 100 so callers always get a preset value.
        InterfaceSize.SMALL, InterfaceSize.CUSTOM -> 100
        InterfaceSize.MEDIUM -> 135
        InterfaceSize.LARGE -> 165
        InterfaceSize.EXTRA_LARGE -> 200
    }

    /**
     * Density for the given size percent. On a landscape panel of known size
     * it is capped so Android Auto still gets at least
     * [MIN_WIDTH_DP] x [MIN_HEIGHT_DP] in 160-dpi units.
     */
    fun automaticDensityDpi(
        deviceDpi: Int,
        visibleWidthPx: Int,
        visibleHeightPx: Int,
        handheld: Boolean = false,
        sizePercent: Int = 100,
    ): Int {
        val baseline = if (handheld) {
            handheldDpi(deviceDpi, visibleWidthPx, visibleHeightPx)
        } else deviceDpi
        val raw = (baseline * sizePercent / 100f).roundToInt()
        // Portrait panels and unknown sizes skip the cap and get the scaled density as is.
        if (visibleWidthPx <= 0 || visibleHeightPx <= 0 ||
            visibleHeightPx > visibleWidthPx
        ) return raw
        // Integer division rounds down, so the cap never exceeds the limit. For example, 1920x720
        // gives maxWidth 410 and maxHeight 256, so 240 dpi at 135% (raw 324) comes out as 256.
        val maxWidth = visibleWidthPx * HANDHELD_DPI / MIN_WIDTH_DP
        val maxHeight = visibleHeightPx * HANDHELD_DPI / MIN_HEIGHT_DP
        return minOf(raw, maxWidth, maxHeight)
    }

    /**
     * Density assuming the long side spans [HANDHELD_MEDIUM_WIDTH_MM],
     * never above the device's own density.
     */
    private fun handheldDpi(
        deviceDpi: Int,
        visibleWidthPx: Int,
        visibleHeightPx: Int,
    ): Int {
        val longPx = maxOf(visibleWidthPx, visibleHeightPx)
        // With no usable size, the result is the device density, capped at 160.
        if (longPx <= 0) return minOf(deviceDpi, HANDHELD_DPI)
        // For example, a 2400 px long side gives 2400 * 25.4 / 250 = 243.84, which rounds to 244.
        // A 400 dpi device then gets 244.
        val formula = (longPx * MM_PER_INCH / HANDHELD_MEDIUM_WIDTH_MM).roundToInt()
        return minOf(deviceDpi, formula)
    }

    /**
     * The largest size percent at which the handheld density still leaves
     * [MIN_WIDTH_DP] x [MIN_HEIGHT_DP]; [Int.MAX_VALUE] when the size is unknown.
     */
    fun turningMaxPercent(
        deviceDpi: Int,
        widthPx: Int,
        heightPx: Int,
    ): Int {
        if (widthPx <= 0 || heightPx <= 0) return Int.MAX_VALUE
        val baseDpi = automaticDensityDpi(
            deviceDpi = deviceDpi,
            visibleWidthPx = widthPx,
            visibleHeightPx = heightPx,
            handheld = true,
            sizePercent = 100,
        ).coerceAtLeast(1)
        // Float math keeps the fraction. For example, 1920x720 at 320 dpi gives a base of 195, so
        // the width limit is 2.10 and the height limit is 1.31, which yields 131.
        val widthMax = widthPx * HANDHELD_DPI.toFloat() / (baseDpi * MIN_WIDTH_DP)
        val heightMax = heightPx * HANDHELD_DPI.toFloat() / (baseDpi * MIN_HEIGHT_DP)
        return (minOf(widthMax, heightMax) * 100).toInt()
    }

    /** The size percent matching a CarPlay width, kept in [CUSTOM_PERCENT_RANGE]. */
    fun percentForCarPlayWidth(widthMm: Int): Int {
        val points = getSizePairs().map { it.first.toFloat() to it.second.toFloat() }
        val percent = interpolate(widthMm.toFloat(), points)
        // Results outside 50..300 are clamped to its ends.
        return percent.roundToInt().coerceIn(CUSTOM_PERCENT_RANGE)
    }

    /** The CarPlay width matching a size percent, in 5 mm steps. */
    fun carPlayWidthForPercent(percent: Int): Int {
        val points = getSizePairs().map { (mm, pct) -> pct.toFloat() to mm.toFloat() }
        val widthMm = interpolate(percent.toFloat(), points)
        // Rounds to the nearest multiple of 5. For example, 97.4 mm gives 19.48, which rounds to
        // 19, giving 95.
        return (widthMm / 5f).roundToInt() * 5
    }

    /** (CarPlay width in mm, size percent) for each preset. */
    private fun getSizePairs() = listOf(
        CarPlaySettingsPolicy.widthMm(InterfaceSize.SMALL)!! to sizePercent(InterfaceSize.SMALL),
        CarPlaySettingsPolicy.widthMm(InterfaceSize.MEDIUM)!! to sizePercent(InterfaceSize.MEDIUM),
        CarPlaySettingsPolicy.widthMm(InterfaceSize.LARGE)!! to sizePercent(InterfaceSize.LARGE),
        CarPlaySettingsPolicy.widthMm(InterfaceSize.EXTRA_LARGE)!! to sizePercent(InterfaceSize.EXTRA_LARGE),
    )

    /** Piecewise-linear through the given (x, y) points, extended along the
     *  outer segments past both ends. */
    private fun interpolate(x: Float, points: List<Pair<Float, Float>>): Float {
        val sorted = points.sortedBy { it.first }
        // An index of 0 is raised to 1, so the segment always has a left point, and -1 takes the
        // last segment. This needs at least two points with distinct x values.
        val index = sorted.indexOfFirst { it.first >= x }.let { if (it < 0) sorted.size - 1 else if (it == 0) 1 else it }
            .coerceAtMost(sorted.size - 1)
        val (x0, y0) = sorted[index - 1]
        val (x1, y1) = sorted[index]
        return y0 + (x - x0) * (y1 - y0) / (x1 - x0)
    }

    /** The presets worth offering: the smallest always, each larger one only
     *  while the preset before it stays below [maxPercent]. */
    fun sizesThatGrow(maxPercent: Int): List<InterfaceSize> {
        val ladder = listOf(
            InterfaceSize.SMALL, InterfaceSize.MEDIUM,
            InterfaceSize.LARGE, InterfaceSize.EXTRA_LARGE,
        )
        // The first preset is always offered; each later one depends on the preset before it being
        // below maxPercent. For example, 131 gives SMALL and MEDIUM, and Int.MAX_VALUE gives all
        // four.
        return ladder.filterIndexed { i, _ ->
            if (i == 0) true else sizePercent(ladder[i - 1]) < maxPercent
        }
    }

    fun apply(context: Context, values: AaSessionValues) {
        val bundle = Bundle()
        for ((key, value) in values.values) {
            // Values of any other type are left out of the bundle. Sets are written as string
            // lists in their iteration order.
            when (value) {
                is Int -> bundle.putInt(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is String -> bundle.putString(key, value)
                is Set<*> -> bundle.putStringArrayList(key, ArrayList(value.map { it.toString() }))
            }
        }
        // All keys go to the engine in a single write.
        AndroidAutoSettings.write(context, bundle)
    }
}
