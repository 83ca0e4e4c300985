package com.privinor.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.privinor.app.R
import com.privinor.core.settings.DayNight

// Display section: picture, interface size and day/night mode, plus the night
// window rows when the mode follows a schedule.
@Composable
private fun DisplayEssentials(ui: SettingsUi, openSheet: (String) -> Unit) {
    val u = ui.unified
    GlassGroup(title = { GroupTitle(stringResource(R.string.carlink_settings_display)) }) {
        ChoiceRow(
            stringResource(R.string.carlink_settings_picture),
            pictureLabel(u.picture),
            remember(openSheet) { { openSheet(SheetKey.of(EssentialSheet.PICTURE)) } },
            detail = stringResource(R.string.carlink_settings_picture_detail),
            icon = R.drawable.carlink_ic_aspect_ratio,
        )
        GroupDivider()
        ChoiceRow(
            stringResource(R.string.carlink_settings_interface_size),
            interfaceSizeLabel(u.interfaceSize),
            remember(openSheet) { { openSheet(SheetKey.of(EssentialSheet.INTERFACE_SIZE)) } },
            detail = stringResource(R.string.carlink_settings_interface_size_detail),
            icon = R.drawable.carlink_ic_text_fields,
        )
        GroupDivider()
        ChoiceRow(
            stringResource(R.string.carlink_settings_daynight),
            dayNightLabel(u.dayNight),
            remember(openSheet) { { openSheet(SheetKey.of(EssentialSheet.DAY_NIGHT)) } },
            detail = stringResource(R.string.carlink_settings_daynight_detail),
            icon = dayNightIcon(u.dayNight),
        )
        // The night start and end rows exist only in SCHEDULE mode. Each divider sits inside this
        // block so no divider is left dangling in other modes.
        if (u.dayNight == DayNight.SCHEDULE) {
            GroupDivider()
            ChoiceRow(
                stringResource(R.string.carlink_settings_night_start),
                clockText(u.nightStartMinute),
                remember(openSheet) { { openSheet(SheetKey.of(EssentialSheet.NIGHT_START)) } },
                icon = R.drawable.carlink_ic_dark_mode,
            )
            GroupDivider()
            ChoiceRow(
                stringResource(R.string.carlink_settings_night_end),
                clockText(u.nightEndMinute),
                remember(openSheet) { { openSheet(SheetKey.of(EssentialSheet.NIGHT_END)) } },
                icon = R.drawable.carlink_ic_light_mode,
            )
        }
    }
}
/**
 * Sound section: the Bluetooth switch and output choice, then separate media and call volume
 * groups.
 */
@Composable
private fun SoundEssentials(ui: SettingsUi, actions: SettingsActions, openSheet: (String) -> Unit) {
    val u = ui.unified
    // Read once so the switch state and the row visibility below always agree within a
    // composition.
    val bluetooth = u.soundThroughCarBluetooth
    GlassGroup(title = { GroupTitle(stringResource(R.string.carlink_settings_sound)) }) {
        SwitchRow(
            stringResource(R.string.carlink_settings_sound_bluetooth),
            bluetooth,
            { actions.setSoundThroughCarBluetooth(it) },
        )
        // The output choice is hidden while sound goes through car Bluetooth. When shown, it can
        // be changed only while connected.
        if (!bluetooth) {
            GroupDivider()
            ChoiceRow(
                stringResource(R.string.carlink_settings_audio_output),
                audioOutputLabel(u.audioOutput),
                remember(openSheet) { { openSheet(SheetKey.of(EssentialSheet.AUDIO_OUTPUT)) } },
                enabled = ui.connected,
            )
        }
    }
    GlassGroup(title = { GroupTitle(stringResource(R.string.carlink_settings_media)) }) {
        ChoiceRow(
            stringResource(R.string.carlink_settings_media_volume),
            volumeLabel(u.mediaVolume),
            remember(openSheet) { { openSheet(SheetKey.of(EssentialSheet.MEDIA_VOLUME)) } },
        )
    }
    GlassGroup(title = { GroupTitle(stringResource(R.string.carlink_settings_calls)) }) {
        ChoiceRow(
            stringResource(R.string.carlink_settings_call_volume),
            volumeLabel(u.callVolume),
            remember(openSheet) { { openSheet(SheetKey.of(EssentialSheet.CALL_VOLUME)) } },
        )
    }
}
