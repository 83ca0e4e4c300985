package com.privinor.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.privinor.app.R
import com.privinor.app.ui.theme.ThemeMode
import com.privinor.app.ui.theme.UiProfileMode
import com.privinor.core.settings.AdvancedSetting
import com.privinor.core.settings.Applies
import com.privinor.core.settings.ConnectionMethod
import com.privinor.core.settings.Control
import com.privinor.core.settings.DayNight

@Composable
fun EngineSettingRow(
    setting: AdvancedSetting,
    values: Map<String, String>?,
    actions: SettingsActions,
    openSheet: (String) -> Unit,
) {
    val value = values?.get(setting.id)
    // A null map and an id missing from the map both count as not loaded, so the row shows its
    // loading state instead of a default value.
    val loaded = value != null
    // Only settings that apply on the next connection get the trailing tag; others pass null.
    val applyTag: (@Composable () -> Unit)? =
        if (setting.applies == Applies.NEXT_CONNECTION) {
            { ApplyTag(stringResource(R.string.carlink_settings_apply_next_connection)) }
        } else {
            null
        }
    // Toggles are checked only for the exact string "true" and write back on.toString(). Choice
    // rows show the loading label when no value label is produced.
    when (setting.control) {
        is Control.Toggle -> SwitchRow(
            title = stringResource(setting.title),
            checked = value == "true",
            onChange = remember(actions, setting) { { on: Boolean -> actions.setAdvanced(setting, on.toString()) } },
            description = stringResource(setting.description),
            loaded = loaded,
            trailing = applyTag,
        )
        is Control.Choice -> ChoiceRow(
            title = stringResource(setting.title),
            value = advancedValueLabel(setting, value) ?: stringResource(R.string.carlink_settings_loading),
            onOpen = remember(openSheet, setting) { { openSheet(SheetKey.of(setting)) } },
            description = stringResource(setting.description),
            loaded = loaded,
            trailing = applyTag,
        )
    }
}

/**
 * This when has no else branch, so a new ConnectionMethod constant won't compile until it gets an
 * icon.
 */
fun methodIcon(method: ConnectionMethod): Int = when (method) {
    ConnectionMethod.AUTOMATIC -> R.drawable.carlink_ic_sync
    ConnectionMethod.SAME_WIFI -> R.drawable.carlink_ic_wifi
    ConnectionMethod.CAR_HOTSPOT -> R.drawable.carlink_ic_wifi_tethering
    ConnectionMethod.WIFI_DIRECT -> R.drawable.carlink_ic_p2p
    ConnectionMethod.HEADUNIT_SERVER -> R.drawable.carlink_ic_phone_android
}

fun dayNightIcon(mode: DayNight): Int = when (mode) {
    DayNight.AUTOMATIC -> R.drawable.carlink_ic_brightness_auto
    DayNight.DAY -> R.drawable.carlink_ic_light_mode
    DayNight.NIGHT -> R.drawable.carlink_ic_dark_mode
    DayNight.SCHEDULE -> R.drawable.carlink_ic_schedule
}

/**
 * Uses the same drawables as dayNightIcon for light, dark and automatic.
 */
fun themeIcon(mode: ThemeMode): Int = when (mode) {
    ThemeMode.LIGHT -> R.drawable.carlink_ic_light_mode
    ThemeMode.DARK -> R.drawable.carlink_ic_dark_mode
    ThemeMode.FOLLOW_SYSTEM -> R.drawable.carlink_ic_brightness_auto
}

fun layoutIcon(mode: UiProfileMode): Int = when (mode) {
    UiProfileMode.AUTO -> R.drawable.carlink_ic_devices
    UiProfileMode.HANDHELD -> R.drawable.carlink_ic_tablet_android
    UiProfileMode.CAR -> R.drawable.carlink_ic_directions_car
}
