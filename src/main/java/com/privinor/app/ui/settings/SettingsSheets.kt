package com.privinor.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.privinor.app.R
import com.privinor.app.ui.theme.RenderingMode
import com.privinor.app.ui.theme.ThemeMode
import com.privinor.app.ui.theme.UiProfileMode
import com.privinor.core.settings.Applies
import com.privinor.core.settings.AudioDelay
import com.privinor.core.settings.AudioLevels
import com.privinor.core.settings.ConnectionMethod
import com.privinor.core.settings.Control
import com.privinor.core.settings.DayNight
import com.privinor.core.settings.InterfaceSize
import com.privinor.core.settings.Picture
import com.privinor.core.settings.UnifiedSettings

private val MiniScreen = Color(0xFF0E141B)

private val MiniApps = listOf(
    Color(0xFF5BD6F0),
    Color(0xFF7EE2A8),
    Color(0xFFFFB547),
    Color(0xFF9DB8FF),
    Color(0xFFFF7A70),
    Color(0xFFEEF2F6),
)

// Picks the sheet for a key and wires its choices to the settings actions.
@Composable
fun SettingsSheetHost(
    key: String?,
    ui: SettingsUi,
    actions: SettingsActions,
    onDismiss: () -> Unit,
) {
    // Advanced keys are checked first. A key that resolves to an advanced setting never reaches
    // the essential sheets, even when that setting is not a Choice and nothing is shown.
    SheetKey.advanced(key)?.let { setting ->
        val choice = setting.control as? Control.Choice ?: return
        ChoiceSheet(
            title = stringResource(setting.title),
            body = stringResource(setting.description),
            nextConnection = setting.applies == Applies.NEXT_CONNECTION,
            options = choice.options.map { Preset(it.value, it.displayLabel()) },
            selected = ui.advancedValues?.get(setting.id),
            onSelect = remember(actions, setting, onDismiss) {
                { value ->
                    actions.setAdvanced(setting, value)
                    // The advanced sheet closes only after the new value has been handed to
                    // setAdvanced.
                    onDismiss()
                }
            },
            onDismiss = onDismiss,
        )
        // Without this return the essential lookup below would run for the same key after the
        // advanced sheet is composed.
        return
    }
    val u = ui.unified
    // Shared by every sheet that writes UnifiedSettings. It applies the change and then closes the
    // sheet. It is remembered on actions and onDismiss so each sheet's own remembered callback
    // keeps a stable target.
    val select = remember(actions, onDismiss) {
        { change: (UnifiedSettings) -> UnifiedSettings ->
            actions.update(change)
            onDismiss()
        }
    }
    // A null key, or a key that matches no essential sheet, falls through to the null branch and
    // shows nothing.
    when (SheetKey.essential(key)) {
        EssentialSheet.MEDIA_LEVEL,
        EssentialSheet.NAVIGATION_LEVEL,
        EssentialSheet.CALL_LEVEL,
        EssentialSheet.MIC_GAIN,
        -> {
            // This branch is entered only for the four level sheets. The lookup is repeated here
            // to get the value as a local for the nested whens.
            val sheet = SheetKey.essential(key)!!
            // Only the four level values reach this when, so the else branch is MIC_GAIN. All
            // three playback levels share one sheet body string.
            val (title, body, current) = when (sheet) {
                EssentialSheet.MEDIA_LEVEL -> Triple(
                    R.string.carlink_settings_level_media, R.string.carlink_settings_level_sheet_body,
                    u.mediaLevelDb,
                )
                EssentialSheet.NAVIGATION_LEVEL -> Triple(
                    R.string.carlink_settings_level_navigation, R.string.carlink_settings_level_sheet_body,
                    u.navigationLevelDb,
                )
                EssentialSheet.CALL_LEVEL -> Triple(
                    R.string.carlink_settings_level_calls, R.string.carlink_settings_level_sheet_body,
                    u.callLevelDb,
                )
                else -> Triple(
                    R.string.carlink_settings_mic_gain, R.string.carlink_settings_mic_gain_sheet_body,
                    u.micGainDb,
                )
            }
            // Media and calls share the PLAYBACK_DB list. Navigation and microphone each have
            // their own list, so adding a level sheet means picking its list here as well.
            val choices = when (sheet) {
                EssentialSheet.NAVIGATION_LEVEL -> AudioLevels.NAVIGATION_DB
                EssentialSheet.MIC_GAIN -> AudioLevels.MIC_DB
                else -> AudioLevels.PLAYBACK_DB
            }
            // Every level sheet is marked as taking effect on the next connection, whichever level
            // it edits.
            ChoiceSheet(
                title = stringResource(title),
                body = stringResource(body),
                nextConnection = true,
                options = choices.map { Preset(it, levelLabel(it)) },
                selected = current,
                onSelect = remember(select, sheet) {
                    { v: Int ->
                        select { s ->
                            when (sheet) {
                                EssentialSheet.MEDIA_LEVEL -> s.copy(mediaLevelDb = v)
                                EssentialSheet.NAVIGATION_LEVEL -> s.copy(navigationLevelDb = v)
                                EssentialSheet.CALL_LEVEL -> s.copy(callLevelDb = v)
                                else -> s.copy(micGainDb = v)
                            }
                        }
                    }
                },
                onDismiss = onDismiss,
            )
        }
        EssentialSheet.CONNECTION_METHOD -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_method),
            body = stringResource(R.string.carlink_settings_method_sheet_body),
            nextConnection = true,
            options = ConnectionMethod.entries.map { method ->
                val detail = when (method) {
                    ConnectionMethod.AUTOMATIC -> R.string.carlink_settings_method_auto_detail
                    ConnectionMethod.SAME_WIFI -> R.string.carlink_settings_method_same_wifi_detail
                    ConnectionMethod.CAR_HOTSPOT -> R.string.carlink_settings_method_hotspot_detail
                    ConnectionMethod.WIFI_DIRECT -> R.string.carlink_settings_method_direct_detail
                    ConnectionMethod.HEADUNIT_SERVER -> R.string.carlink_settings_method_server_detail
                }
                Preset(method, connectionMethodLabel(method), stringResource(detail), methodIcon(method))
            },
            selected = u.connectionMethod,
            onSelect = remember(select) { { v -> select { it.copy(connectionMethod = v) } } },
            onDismiss = onDismiss,
        )
        // The car hotspot is saved through its own action, not copied into UnifiedSettings. No
        // joined network is passed. readCurrent lets the sheet fetch the stored value itself.
        EssentialSheet.CAR_HOTSPOT -> WifiSheet(
            title = stringResource(R.string.carlink_settings_hotspot),
            body = stringResource(R.string.carlink_settings_hotspot_sheet_body),
            wifi = u.carHotspot,
            joined = null,
            onSave = remember(actions, onDismiss) { { w -> actions.saveCarHotspot(w); onDismiss() } },
            onDismiss = onDismiss,
            readCurrent = actions::readCarHotspot,
        )
        // Home Wi-Fi is written into UnifiedSettings through select. The currently joined network
        // and a saved-password reader are passed to the sheet.
        EssentialSheet.SAME_WIFI -> WifiSheet(
            title = stringResource(R.string.carlink_settings_same_wifi),
            body = stringResource(R.string.carlink_settings_same_wifi_sheet_body),
            wifi = u.homeWifi,
            joined = ui.joinedWifi,
            readPassword = actions::readSavedWifiPassword,
            onSave = remember(select) { { v -> select { it.copy(homeWifi = v) } } },
            onDismiss = onDismiss,
        )
        // CUSTOM is added through customPreset with a flag that is true only when CUSTOM is
        // already the stored picture. The four fixed presets are always listed.
        EssentialSheet.PICTURE -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_picture),
            body = stringResource(R.string.carlink_settings_picture_detail),
            nextConnection = true,
            options = listOf(
                Preset(Picture.AUTOMATIC, pictureLabel(Picture.AUTOMATIC), stringResource(R.string.carlink_settings_picture_auto_detail), R.drawable.carlink_ic_brightness_auto),
                Preset(Picture.BEST, pictureLabel(Picture.BEST), stringResource(R.string.carlink_settings_picture_best_detail), preview = { PicturePreview(Picture.BEST) }),
                Preset(Picture.BALANCED, pictureLabel(Picture.BALANCED), stringResource(R.string.carlink_settings_picture_balanced_detail), preview = { PicturePreview(Picture.BALANCED) }),
                Preset(Picture.LIGHT, pictureLabel(Picture.LIGHT), stringResource(R.string.carlink_settings_picture_light_detail), preview = { PicturePreview(Picture.LIGHT) }),
            ) + customPreset(u.picture == Picture.CUSTOM, Picture.CUSTOM),
            selected = u.picture,
            onSelect = remember(select) { { v -> select { it.copy(picture = v) } } },
            onDismiss = onDismiss,
        )
        // Preview scales are 0.8, 0.9, 1.1 and 1.2 for small through extra large. CUSTOM is
        // handled the same way as for picture.
        EssentialSheet.INTERFACE_SIZE -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_interface_size),
            body = stringResource(R.string.carlink_settings_interface_size_detail),
            nextConnection = true,
            options = listOf(
                Preset(InterfaceSize.SMALL, interfaceSizeLabel(InterfaceSize.SMALL), stringResource(R.string.carlink_settings_size_small_detail), preview = { ScalePreview(0.8f, true) }),
                Preset(InterfaceSize.MEDIUM, interfaceSizeLabel(InterfaceSize.MEDIUM), stringResource(R.string.carlink_settings_size_medium_detail), preview = { ScalePreview(0.9f, true) }),
                Preset(InterfaceSize.LARGE, interfaceSizeLabel(InterfaceSize.LARGE), stringResource(R.string.carlink_settings_size_large_detail), preview = { ScalePreview(1.1f, true) }),
                Preset(InterfaceSize.EXTRA_LARGE, interfaceSizeLabel(InterfaceSize.EXTRA_LARGE), stringResource(R.string.carlink_settings_size_extra_large_detail), preview = { ScalePreview(1.2f, true) }),
            ) + customPreset(u.interfaceSize == InterfaceSize.CUSTOM, InterfaceSize.CUSTOM),
            selected = u.interfaceSize,
            onSelect = remember(select) { { v -> select { it.copy(interfaceSize = v) } } },
            onDismiss = onDismiss,
        )
        // This is display-only, so nextConnection is false. The value goes through a dedicated
        // setter rather than select, and the callback closes the sheet itself.
        EssentialSheet.APPEARANCE -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_appearance),
            body = stringResource(R.string.carlink_settings_appearance_detail),
            nextConnection = false,
            options = ThemeMode.entries.map { mode ->
                val detail = when (mode) {
                    ThemeMode.FOLLOW_SYSTEM -> R.string.carlink_settings_appearance_follow_detail
                    ThemeMode.DARK -> R.string.carlink_settings_appearance_dark_detail
                    ThemeMode.LIGHT -> R.string.carlink_settings_appearance_light_detail
                }
                Preset(mode, themeLabel(mode), stringResource(detail),
                    preview = { AppearancePreview(mode) })
            },
            selected = ui.display.themeMode,
            onSelect = remember(actions, onDismiss) { { v -> actions.setThemeMode(v); onDismiss() } },
            onDismiss = onDismiss,
        )
        EssentialSheet.CAR_SCREEN_LAYOUT -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_layout),
            body = stringResource(R.string.carlink_settings_layout_detail),
            nextConnection = false,
            options = UiProfileMode.entries.map { mode ->
                val detail = when (mode) {
                    UiProfileMode.AUTO -> R.string.carlink_settings_layout_auto_detail
                    UiProfileMode.CAR -> R.string.carlink_settings_layout_car_detail
                    UiProfileMode.HANDHELD -> R.string.carlink_settings_layout_handheld_detail
                }
                Preset(mode, layoutLabel(mode), stringResource(detail), layoutIcon(mode))
            },
            selected = ui.display.uiProfileMode,
            onSelect = remember(actions, onDismiss) { { v -> actions.setUiProfileMode(v); onDismiss() } },
            onDismiss = onDismiss,
        )
        // The stored scale is snapped with nearestScale. A value that is not one of carLinkScales
        // still marks the closest option as selected.
        EssentialSheet.CARLINK_SIZE -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_carlink_size),
            body = stringResource(R.string.carlink_settings_carlink_size_detail),
            nextConnection = false,
            options = carLinkScales.map { scale ->
                Preset(scale, carLinkScaleLabel(scale), percentText(scale),
                    preview = { ScalePreview(scale, true) })
            },
            selected = ui.display.interfaceScale.nearestScale(),
            onSelect = remember(actions, onDismiss) { { v -> actions.setInterfaceScale(v); onDismiss() } },
            onDismiss = onDismiss,
        )
        EssentialSheet.PHONE_RENDERING -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_rendering),
            body = stringResource(R.string.carlink_settings_rendering_detail),
            nextConnection = false,
            options = RenderingMode.entries.map { mode ->
                val detail = when (mode) {
                    // The AUTO description depends on autoLite, so it reflects which rendering
                    // AUTO currently resolves to.
                    RenderingMode.AUTO -> if (ui.display.autoLite)
                        R.string.carlink_settings_rendering_auto_detail_lite
                    else R.string.carlink_settings_rendering_auto_detail_full
                    RenderingMode.FULL -> R.string.carlink_settings_rendering_full_detail
                    RenderingMode.LITE -> R.string.carlink_settings_rendering_lite_detail
                }
                val icon = when (mode) {
                    RenderingMode.AUTO -> R.drawable.carlink_ic_devices
                    RenderingMode.FULL -> R.drawable.carlink_ic_dashboard_filled
                    RenderingMode.LITE -> R.drawable.carlink_ic_dashboard
                }
                Preset(mode, renderingLabel(mode), stringResource(detail), icon)
            },
            selected = ui.display.renderingMode,
            onSelect = remember(actions, onDismiss) { { v -> actions.setRenderingMode(v); onDismiss() } },
            onDismiss = onDismiss,
        )
        EssentialSheet.DAY_NIGHT -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_daynight),
            body = stringResource(R.string.carlink_settings_daynight_detail),
            nextConnection = false,
            options = DayNight.entries.map { mode ->
                val detail = when (mode) {
                    DayNight.AUTOMATIC -> R.string.carlink_settings_daynight_auto_detail
                    DayNight.DAY -> R.string.carlink_settings_daynight_day_detail
                    DayNight.NIGHT -> R.string.carlink_settings_daynight_night_detail
                    DayNight.SCHEDULE -> R.string.carlink_settings_daynight_schedule_detail
                }
                Preset(mode, dayNightLabel(mode), stringResource(detail), dayNightIcon(mode))
            },
            selected = u.dayNight,
            onSelect = remember(select) { { v -> select { it.copy(dayNight = v) } } },
            onDismiss = onDismiss,
        )
        // Presets are minutes since midnight. For example, 18 * 60 = 1080 is 18:00. onChange calls
        // actions.update directly, not select, so picking a time leaves the sheet open.
        EssentialSheet.NIGHT_START -> TimeSheet(
            title = stringResource(R.string.carlink_settings_night_start),
            minute = u.nightStartMinute,
            presets = listOf(18, 19, 20, 21).map { it * 60 },
            onChange = remember(actions) { { v -> actions.update { it.copy(nightStartMinute = v) } } },
            onDismiss = onDismiss,
        )
        // Minutes since midnight again: 5 * 60 = 300 is 05:00. As with the start time, a change
        // does not dismiss the sheet.
        EssentialSheet.NIGHT_END -> TimeSheet(
            title = stringResource(R.string.carlink_settings_night_end),
            minute = u.nightEndMinute,
            presets = listOf(5, 6, 7, 8).map { it * 60 },
            onChange = remember(actions) { { v -> actions.update { it.copy(nightEndMinute = v) } } },
            onDismiss = onDismiss,
        )
        // The option value is rightHandDrive: false is the left-side option and true is the
        // right-side option.
        EssentialSheet.DRIVING_SIDE -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_driving_side),
            body = stringResource(R.string.carlink_settings_driving_side_detail),
            nextConnection = true,
            options = listOf(
                Preset(false, stringResource(R.string.carlink_settings_drive_left), stringResource(R.string.carlink_settings_drive_left_detail), preview = { SidePreview(false) }),
                Preset(true, stringResource(R.string.carlink_settings_drive_right), stringResource(R.string.carlink_settings_drive_right_detail), preview = { SidePreview(true) }),
            ),
            selected = u.rightHandDrive,
            onSelect = remember(select) { { v -> select { it.copy(rightHandDrive = v) } } },
            onDismiss = onDismiss,
        )
        // The option value is soundThroughCarBluetooth: false keeps sound on the Carlink path and
        // true routes it through the car's Bluetooth.
        EssentialSheet.SOUND -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_sound),
            body = stringResource(R.string.carlink_settings_sound_detail),
            nextConnection = true,
            options = listOf(
                Preset(false, stringResource(R.string.carlink_settings_sound_carlink), stringResource(R.string.carlink_settings_sound_carlink_detail), R.drawable.carlink_ic_volume_up),
                Preset(true, stringResource(R.string.carlink_settings_sound_bluetooth), stringResource(R.string.carlink_settings_sound_bluetooth_detail), R.drawable.carlink_ic_bluetooth),
            ),
            selected = u.soundThroughCarBluetooth,
            onSelect = remember(select) { { v -> select { it.copy(soundThroughCarBluetooth = v) } } },
            onDismiss = onDismiss,
        )
        EssentialSheet.AUDIO_DELAY -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_audio_delay),
            body = stringResource(R.string.carlink_settings_audio_delay_detail),
            nextConnection = true,
            options = AudioDelay.entries.map { delay ->
                val detail = when (delay) {
                    AudioDelay.LOW -> R.string.carlink_settings_audio_delay_low_detail
                    AudioDelay.NORMAL -> R.string.carlink_settings_audio_delay_normal_detail
                    AudioDelay.HIGH -> R.string.carlink_settings_audio_delay_high_detail
                }
                Preset(delay, audioDelayLabel(delay), stringResource(detail))
            },
            selected = u.audioDelay,
            onSelect = remember(select) { { v -> select { it.copy(audioDelay = v) } } },
            onDismiss = onDismiss,
        )
        // The option value is callAudioAsMedia: false uses the phone call stream and true uses the
        // media stream.
        EssentialSheet.CALL_STREAM -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_call_stream),
            body = stringResource(R.string.carlink_settings_call_stream_detail),
            nextConnection = true,
            options = listOf(
                Preset(false, stringResource(R.string.carlink_settings_call_stream_phone), stringResource(R.string.carlink_settings_call_stream_phone_detail), R.drawable.carlink_ic_call),
                Preset(true, stringResource(R.string.carlink_settings_call_stream_media), stringResource(R.string.carlink_settings_call_stream_media_detail), R.drawable.carlink_ic_volume_up),
            ),
            selected = u.callAudioAsMedia,
            onSelect = remember(select) { { v -> select { it.copy(callAudioAsMedia = v) } } },
            onDismiss = onDismiss,
        )
        // PowerSheet receives ui, actions and onDismiss directly and makes its own changes inside
        // the generic sheet container.
        EssentialSheet.POWER -> SettingsSheet(onDismiss = onDismiss) { PowerSheet(ui, actions, onDismiss) }
        // Like the night times, key changes go through actions.update without dismissing, so
        // several keys can be edited in one visit.
        EssentialSheet.WHEEL_KEYS ->
            WheelKeysSheet(
                keys = u.wheelKeys,
                onChange = remember(actions) { { v -> actions.update { it.copy(wheelKeys = v) } } },
                onDismiss = onDismiss,
            )
        null -> {}
    }
}
