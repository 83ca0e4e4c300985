package com.privinor.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privinor.app.R
import com.privinor.app.ui.DisplayPrefs
import com.privinor.app.ui.UiPreferences
import com.privinor.app.ui.theme.RenderingMode
import com.privinor.app.ui.theme.ThemeMode
import com.privinor.app.ui.theme.UiProfileMode
import com.privinor.core.core.Engine
import com.privinor.core.settings.AdvancedSetting
import com.privinor.core.settings.AdvancedSettings
import com.privinor.core.settings.AudioDelay
import com.privinor.core.settings.CarBrand
import com.privinor.core.settings.ConnectionMethod
import com.privinor.core.settings.Control
import com.privinor.core.settings.DayNight
import com.privinor.core.settings.InterfaceSize
import com.privinor.core.settings.Picture
import com.privinor.core.settings.SettingOption
import com.privinor.core.settings.SettingsCategory
import com.privinor.core.settings.Tier
import com.privinor.core.settings.VehicleProfile
import java.util.Locale
import kotlin.math.abs
import com.privinor.core.R as CoreR

// ---------------------------------------------------------------------------
// Shared settings-UI model & formatting
//
// The category order and metadata, the scale ladder, and the display-label
// helpers that turn a setting's value into something to show.
// ---------------------------------------------------------------------------

/** The order the grouped category list is shown in. */
val categoryOrder: List<SettingsCategory> =
    listOf(
        SettingsCategory.CONNECTION,
        SettingsCategory.DISPLAY,
        SettingsCategory.SOUND,
        SettingsCategory.NAVIGATION,
        SettingsCategory.CAR,
        SettingsCategory.GENERAL,
    )

/** The interface-scale ladder that scale values snap to. */
val carLinkScales = UiPreferences.INTERFACE_SCALES

/** The settings category's label. */
val SettingsCategory.title: Int
    get() =
        when (this) {
            // Each of these four getters is an exhaustive when, so a new SettingsCategory will not
            // compile until it is mapped in all of them. categoryOrder is a plain list, though, so
            // the new category must also be added there by hand or it will not appear in the
            // grouped list.
            SettingsCategory.CONNECTION -> R.string.carlink_settings_cat_connection
            SettingsCategory.DISPLAY -> R.string.carlink_settings_cat_display
            SettingsCategory.SOUND -> R.string.carlink_settings_cat_sound
            SettingsCategory.NAVIGATION -> R.string.carlink_settings_cat_navigation
            SettingsCategory.CAR -> R.string.carlink_settings_cat_car
            SettingsCategory.GENERAL -> R.string.carlink_settings_cat_general
        }

/** The one-line summary under a category's title in the grouped list. */
val SettingsCategory.summary: Int
    get() =
        when (this) {
            SettingsCategory.CONNECTION -> R.string.carlink_settings_cat_connection_summary
            SettingsCategory.DISPLAY -> R.string.carlink_settings_cat_display_summary
            SettingsCategory.SOUND -> R.string.carlink_settings_cat_sound_summary
            SettingsCategory.NAVIGATION -> R.string.carlink_settings_cat_navigation_summary
            SettingsCategory.CAR -> R.string.carlink_settings_cat_car_summary
            SettingsCategory.GENERAL -> R.string.carlink_settings_cat_general_summary
        }

/** The category's OUTLINED icon (shown when the category is not selected). */
val SettingsCategory.icon: Int
    get() =
        when (this) {
            SettingsCategory.CONNECTION -> R.drawable.carlink_ic_link
            SettingsCategory.DISPLAY -> R.drawable.carlink_ic_display_settings
            SettingsCategory.SOUND -> R.drawable.carlink_ic_volume_up
            SettingsCategory.NAVIGATION -> R.drawable.carlink_ic_navigation
            SettingsCategory.CAR -> R.drawable.carlink_ic_directions_car
            SettingsCategory.GENERAL -> R.drawable.carlink_ic_tune
        }

/** The category's FILLED icon (shown when the category is selected). */
val SettingsCategory.selectedIcon: Int
    get() =
        when (this) {
            SettingsCategory.CONNECTION -> R.drawable.carlink_ic_link_filled
            SettingsCategory.DISPLAY -> R.drawable.carlink_ic_display_settings_filled
            SettingsCategory.SOUND -> R.drawable.carlink_ic_volume_up_filled
            SettingsCategory.NAVIGATION -> R.drawable.carlink_ic_navigation_filled
            SettingsCategory.CAR -> R.drawable.carlink_ic_directions_car_filled
            SettingsCategory.GENERAL -> R.drawable.carlink_ic_tune_filled
        }

/**
 * The settings in a category at the given [tier], grouped by the engine that
 * owns them, in engine-declaration order.
 */
fun engineRows(
    category: SettingsCategory,
    tier: Tier,
): List<Pair<Engine, List<AdvancedSetting>>> =
    AdvancedSettings
        .forCategory(
            category,
            tier == Tier.ADVANCED,
            tier == Tier.LAB,
        ).filter { it.tier == tier }
        .groupBy { it.engine }
        .entries
        .sortedBy { (engine, _) -> engine.ordinal }
        .map { (engine, rows) -> engine to rows }

/** The option's on-screen label, resolving the parameterized width labels. */
@Composable
fun SettingOption.displayLabel(): String =
    when (label) {
        // Only the width labels have a placeholder, which is filled with the option's raw value.
        // Every other label is resolved without arguments.
        CoreR.string.advanced_width, CoreR.string.advanced_width_largest, CoreR.string.advanced_width_smallest ->
            stringResource(label, value)
        else -> stringResource(label)
    }

/** The label of the option a [Control.Choice] setting is set to. */
@Composable
fun advancedValueLabel(
    setting: AdvancedSetting,
    value: String?,
): String? {
    // Settings whose control is not a Choice have no option label, so they return null. So does an
    // unset value.
    val control = setting.control as? Control.Choice ?: return null
    if (value == null) return null
    // A stored value that matches no option falls back to the raw string instead of null, so the
    // row still shows something.
    return control.options.firstOrNull { it.value == value }?.displayLabel() ?: value
}

/** Display label for a [ConnectionMethod]. */
@Composable
fun connectionMethodLabel(method: ConnectionMethod): String =
    stringResource(
        when (method) {
            ConnectionMethod.AUTOMATIC -> R.string.carlink_settings_method_auto
            ConnectionMethod.SAME_WIFI -> R.string.carlink_settings_method_same_wifi
            ConnectionMethod.CAR_HOTSPOT -> R.string.carlink_settings_method_hotspot
            ConnectionMethod.WIFI_DIRECT -> R.string.carlink_settings_method_direct
            ConnectionMethod.HEADUNIT_SERVER -> R.string.carlink_settings_method_server
        },
    )

/** Display label for a [VehicleProfile]. */
@Composable
fun vehicleLabel(profile: VehicleProfile): String =
    stringResource(
        when (profile) {
            VehicleProfile.GENERIC -> R.string.carlink_settings_car_generic
            VehicleProfile.BYD_DILINK -> R.string.carlink_settings_car_byd
        },
    )

/** Display label for the chosen [CarBrand] (null → not chosen yet). */
@Composable
fun carBrandLabel(brand: CarBrand?): String =
    when {
        // The null check must stay first, because the else branch reads displayName on a brand
        // that is only known to be non-null here.
        brand == null -> stringResource(R.string.carlink_settings_car_not_chosen)
        brand == CarBrand.OTHER -> stringResource(R.string.carlink_settings_car_other)
        else -> brand.displayName
    }

/** Label naming the vehicle profile of the detected car (generic if none). */
@Composable
fun detectedCarLabel(detected: CarBrand?): String =
    stringResource(
        R.string.carlink_settings_car_detected,
        vehicleLabel(detected?.profile ?: VehicleProfile.GENERIC),
    )

/** Display label for a [Picture] preset. */
@Composable
fun pictureLabel(picture: Picture): String =
    stringResource(
        when (picture) {
            Picture.AUTOMATIC -> R.string.carlink_settings_picture_auto
            Picture.BEST -> R.string.carlink_settings_picture_best
            Picture.BALANCED -> R.string.carlink_settings_picture_balanced
            Picture.LIGHT -> R.string.carlink_settings_picture_light
            // The CUSTOM preset shares its label with InterfaceSize.CUSTOM.
            Picture.CUSTOM -> R.string.carlink_settings_custom
        },
    )

/** Display label for an [InterfaceSize]. */
@Composable
fun interfaceSizeLabel(size: InterfaceSize): String =
    stringResource(
        when (size) {
            InterfaceSize.SMALL -> R.string.carlink_settings_size_small
            InterfaceSize.MEDIUM -> R.string.carlink_settings_size_medium
            InterfaceSize.LARGE -> R.string.carlink_settings_size_large
            InterfaceSize.EXTRA_LARGE -> R.string.carlink_settings_size_extra_large
            InterfaceSize.CUSTOM -> R.string.carlink_settings_custom
        },
    )

/** Display label for an [AudioDelay]. */
@Composable
fun audioDelayLabel(delay: AudioDelay): String =
    stringResource(
        when (delay) {
            AudioDelay.LOW -> R.string.carlink_settings_audio_delay_low
            AudioDelay.NORMAL -> R.string.carlink_settings_audio_delay_normal
            AudioDelay.HIGH -> R.string.carlink_settings_audio_delay_high
        },
    )

/** Display label for a [DayNight] mode. */
@Composable
fun dayNightLabel(mode: DayNight): String =
    stringResource(
        when (mode) {
            DayNight.AUTOMATIC -> R.string.carlink_settings_daynight_auto
            DayNight.DAY -> R.string.carlink_settings_daynight_day
            DayNight.NIGHT -> R.string.carlink_settings_daynight_night
            DayNight.SCHEDULE -> R.string.carlink_settings_daynight_schedule
        },
    )

@Composable
fun themeLabel(mode: ThemeMode): String =
    stringResource(
        when (mode) {
            ThemeMode.FOLLOW_SYSTEM -> R.string.carlink_settings_appearance_follow
            ThemeMode.DARK -> R.string.carlink_settings_appearance_dark
            ThemeMode.LIGHT -> R.string.carlink_settings_appearance_light
        },
    )

/**
 * renderingValue also uses this for every mode except Auto.
 */
@Composable
fun renderingLabel(mode: RenderingMode): String =
    stringResource(
        when (mode) {
            RenderingMode.AUTO -> R.string.carlink_settings_rendering_auto
            RenderingMode.FULL -> R.string.carlink_settings_rendering_full
            RenderingMode.LITE -> R.string.carlink_settings_rendering_lite
        },
    )

/**
 * The rendering row's value: for Auto, the Auto-value label wrapping the mode
 * it resolved to; otherwise the selected mode's label.
 */
@Composable
fun renderingValue(display: DisplayPrefs): String {
    // Only Auto gets the wrapped form. Full and Lite show their plain label.
    if (display.renderingMode != RenderingMode.AUTO) return renderingLabel(display.renderingMode)
    val resolved =
        stringResource(
            if (display.autoLite) {
                // autoLite picks the mode Auto resolved to: true shows the Lite label, false the
                // Full label. That label is then passed as the argument of the Auto-value string.
                R.string.carlink_settings_rendering_lite
            } else {
                R.string.carlink_settings_rendering_full
            },
        )
    return stringResource(R.string.carlink_settings_rendering_auto_value, resolved)
}

/** Display label for a [UiProfileMode] layout. */
@Composable
fun layoutLabel(mode: UiProfileMode): String =
    stringResource(
        when (mode) {
            UiProfileMode.AUTO -> R.string.carlink_settings_layout_auto
            UiProfileMode.CAR -> R.string.carlink_settings_layout_car
            UiProfileMode.HANDHELD -> R.string.carlink_settings_layout_handheld
        },
    )

/** Nearest ladder step for a (possibly raw-preference) scale value. */
fun nearestScale(scale: Float): Float = carLinkScales.minBy { abs(it - scale) }

/** Size-step label for a snapped scale value. */
@Composable
fun carLinkScaleLabel(scale: Float): String =
    stringResource(
        when (carLinkScales.indexOf(nearestScale(scale))) {
            // nearestScale always returns a ladder element, so indexOf never yields -1 here. Index
            // 1 (1.0) and any other index fall to the default label. If steps are added to or
            // reordered in carLinkScales, these indexes must be updated to match. For example, 1.2
            // snaps to 1.15 (index 2, Large), and 0.5 snaps to 0.9 (index 0, Small). On an exact
            // tie, minBy keeps the earlier, smaller step. The ladder must stay non-empty, because
            // minBy throws on an empty list.
            0 -> R.string.carlink_settings_size_small
            2 -> R.string.carlink_settings_size_large
            3 -> R.string.carlink_settings_size_extra_large
            else -> R.string.carlink_settings_size_default
        },
    )

/** Integer-percent readout for a snapped scale: 0.9 → "90%", 1.0 → "100%". */
fun percentText(scale: Float): String = "${Math.round(100f * scale)}%"

/** "19:00" for a minute-of-day; negative indexes wrap. */
fun clockText(minute: Int): String {
    // Kotlin's % keeps the sign of the dividend, so adding 1440 before the second % brings any
    // value into 0..1439. For example, -60 gives -60, then 1380, which reads "23:00". 1500 gives
    // 60, which reads "01:00". 1140 reads "19:00".
    val clamped = ((minute % 1440) + 1440) % 1440 // safe for negative indexes
    // Locale.ROOT keeps ASCII digits and a fixed format whatever the device locale, so the text
    // does not change with regional digit settings.
    return "%02d:%02d".format(Locale.ROOT, clamped / 60, clamped % 60)
}
