package com.privinor.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privinor.app.R
import com.privinor.core.settings.UnifiedSettings

// ---------------------------------------------------------------- Sound & Voice

@Composable
fun SoundEssentials(
    bluetooth: Boolean, openSheet: (SheetKey) -> Unit,
    ui: SettingsUi, u: UnifiedSettings, actions: SettingsActions,
) {
            // The bluetooth flag picks both the value text and the icon of the first row, so the
            // two always agree.
            GlassGroup {
                ChoiceRow(
                    label = stringResource(R.string.carlink_settings_sound),
                    value = stringResource(if (bluetooth) R.string.carlink_settings_sound_bluetooth else R.string.carlink_settings_sound_carlink),
                    onClick = { openSheet(SheetKey.of(EssentialSheet.SOUND)) },
                    detail = stringResource(R.string.carlink_settings_sound_detail),
                    icon = if (bluetooth) R.drawable.carlink_ic_bluetooth else R.drawable.carlink_ic_volume_up,
                )
                // Dividers sit only between rows, never after the last row of a group.
                GroupDivider()
                // Unlike the other rows, the delay label reads from ui.unified instead of u.
                ChoiceRow(
                    label = stringResource(R.string.carlink_settings_audio_delay),
                    value = audioDelayLabel(ui.unified.audioDelay),
                    onClick = { openSheet(SheetKey.of(EssentialSheet.AUDIO_DELAY)) },
                    detail = stringResource(R.string.carlink_settings_audio_delay_detail),
                    icon = R.drawable.carlink_ic_graphic_eq,
                    badge = { PlusBadge() },
                )
                GroupDivider()
                // Each switch writes through actions.update with a copy that changes only its own
                // field, leaving every other setting as it was.
                SwitchRow(
                    label = stringResource(R.string.carlink_settings_resume_music),
                    value = u.resumeMusic,
                    onCheckedChange = { v -> actions.update { it.copy(resumeMusic = v) } },
                    detail = stringResource(R.string.carlink_settings_resume_music_detail),
                    icon = R.drawable.carlink_ic_play_arrow,
                )
                GroupDivider()
                SwitchRow(
                    label = stringResource(R.string.carlink_settings_duck_directions),
                    value = u.duckMusicForDirections,
                    onCheckedChange = { v -> actions.update { it.copy(duckMusicForDirections = v) } },
                    detail = stringResource(R.string.carlink_settings_duck_directions_detail),
                    icon = R.drawable.carlink_ic_navigation,
                )
            }
            // Each level row passes its dB value through levelLabel and opens the sheet keyed by
            // its own EssentialSheet entry.
            GlassGroup {
                ChoiceRow(
                    label = stringResource(R.string.carlink_settings_level_media),
                    value = levelLabel(u.mediaLevelDb),
                    onClick = { openSheet(SheetKey.of(EssentialSheet.MEDIA_LEVEL)) },
                    detail = stringResource(R.string.carlink_settings_level_media_detail),
                    icon = R.drawable.carlink_ic_volume_up,
                    badge = { PlusBadge() },
                )
                GroupDivider()
                ChoiceRow(
                    label = stringResource(R.string.carlink_settings_level_navigation),
                    value = levelLabel(u.navigationLevelDb),
                    onClick = { openSheet(SheetKey.of(EssentialSheet.NAVIGATION_LEVEL)) },
                    detail = stringResource(R.string.carlink_settings_level_navigation_detail),
                    icon = R.drawable.carlink_ic_navigation,
                    badge = { PlusBadge() },
                )
                GroupDivider()
                ChoiceRow(
                    label = stringResource(R.string.carlink_settings_level_calls),
                    value = levelLabel(u.callLevelDb),
                    onClick = { openSheet(SheetKey.of(EssentialSheet.CALL_LEVEL)) },
                    detail = stringResource(R.string.carlink_settings_level_calls_detail),
                    icon = R.drawable.carlink_ic_call,
                    badge = { PlusBadge() },
                )
                GroupDivider()
                ChoiceRow(
                    label = stringResource(R.string.carlink_settings_call_stream),
                    value = stringResource(
                        if (u.callAudioAsMedia) R.string.carlink_settings_call_stream_media
                        else R.string.carlink_settings_call_stream_phone
                    ),
                    onClick = { openSheet(SheetKey.of(EssentialSheet.CALL_STREAM)) },
                    detail = stringResource(R.string.carlink_settings_call_stream_detail),
                    icon = R.drawable.carlink_ic_phone_iphone,
                    badge = { PlusBadge() },
                )
            }
            GlassGroup {
                ChoiceRow(
                    label = stringResource(R.string.carlink_settings_mic_gain),
                    value = levelLabel(u.micGainDb),
                    onClick = { openSheet(SheetKey.of(EssentialSheet.MIC_GAIN)) },
                    detail = stringResource(R.string.carlink_settings_mic_gain_detail),
                    icon = R.drawable.carlink_ic_mic,
                    badge = { PlusBadge() },
                )
            }
}

/**
 * Zero shows the "normal" label instead of a number. Positive values get an explicit plus and
 * negative ones use the Unicode minus sign (U+2212) rather than a hyphen, so 4 becomes "+4" and -3
 * becomes "−3" before going into the dB format string.
 */
@Composable
fun levelLabel(db: Int): String = if (db == 0) stringResource(R.string.carlink_settings_level_normal)
else stringResource(R.string.carlink_settings_level_db, if (db > 0) "+$db" else "\u2212${-db}")

// ---------------------------------------------------------------- Appearance

@androidx.annotation.DrawableRes
private fun threeBarsIcon(bars: Int): Int = when (bars) {
    // Only 1 to 3 get their own icon. Zero, negatives and anything above 3 all fall through to the
    // empty signal icon, so 4 does not show as full.
    3 -> R.drawable.carlink_ic_signal_3; 2 -> R.drawable.carlink_ic_signal_2
    1 -> R.drawable.carlink_ic_signal_1; else -> R.drawable.carlink_ic_signal_0
}
