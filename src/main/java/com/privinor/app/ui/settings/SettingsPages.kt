/*
 * Builds the body of one settings category as Jetpack Compose content. CategoryPage picks the
 * essentials block for the category, then appends engine-driven Advanced and Lab sections when
 * those flags in ui.unified are set. Each row reads its current value from SettingsUi, which
 * carries the unified settings, connection prefs and display prefs. Each row writes back only
 * through SettingsActions, either with a dedicated setter or with actions.update and a copy of the
 * unified settings. Rows that need a picker do not edit inline: they call openSheet with a key
 * from SheetKey.of, so the sheet host does the editing.
 */
package com.privinor.app.ui.settings

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.ConnectionPrefs
import com.privinor.app.ui.Route
import com.privinor.app.ui.home.ForgetRepairDialog
import com.privinor.app.ui.premium.GlassCard
import com.privinor.app.ui.premium.IonButton
import com.privinor.app.ui.theme.CarLinkExtColors
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.ThemeMode
import com.privinor.app.ui.theme.UiProfileMode
import com.privinor.core.detect.PairedPhone
import com.privinor.core.settings.AdvancedSetting
import com.privinor.core.settings.Applies
import com.privinor.core.settings.ConnectionMethod
import com.privinor.core.settings.Control
import com.privinor.core.settings.DayNight
import com.privinor.core.settings.SettingsCategory
import com.privinor.core.settings.Tier
import com.privinor.core.settings.UnifiedSettings

/**
 * Tap count the Version row's countdown hint works toward: after 3 taps the hint reports 4
 * remaining.
 */
const val LAB_TAPS = 7

/**
 * Lays out the category's cards in one column, with the gutter spacing between them. The
 * essentials block always comes first and the engine sections follow it. versionTaps and
 * onVersionTap are passed only to the General page.
 */
@Composable
fun CategoryPage(
    category: SettingsCategory,
    ui: SettingsUi,
    actions: SettingsActions,
    openSheet: (String) -> Unit,
    versionTaps: Int,
    onVersionTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(CarLinkTokens.dimens.gutter)) {
        when (category) {
            SettingsCategory.CONNECTION -> ConnectionEssentials(ui, actions, openSheet)
            SettingsCategory.DISPLAY -> DisplayEssentials(ui, openSheet)
            // The sound block gets ui.unified twice. One copy is whole; the other is its
            // soundThroughCarBluetooth flag, which picks the sound row's label and icon.
            SettingsCategory.SOUND -> SoundEssentials(ui.unified.soundThroughCarBluetooth, openSheet, ui, ui.unified, actions)
            SettingsCategory.NAVIGATION -> NavigationEssentials(ui, actions)
            SettingsCategory.CAR -> CarEssentials(ui, actions, openSheet)
            SettingsCategory.GENERAL -> GeneralEssentials(ui, actions, openSheet, versionTaps, onVersionTap)
        }
        // showAdvanced and labUnlocked are checked separately, so a Lab section can appear without
        // the Advanced one. When both are on, Advanced is drawn first.
        if (ui.unified.showAdvanced) EngineSection(category, Tier.ADVANCED, ui, actions, openSheet)
        if (ui.unified.labUnlocked) EngineSection(category, Tier.LAB, ui, actions, openSheet)
    }
}

@Composable
private fun ConnectionEssentials(ui: SettingsUi, actions: SettingsActions, openSheet: (String) -> Unit) {
    val c = ui.connection
    // The paused card sits above the groups and appears only while auto-connect is paused. Its
    // button calls resumeAutoConnect.
    if (c.autoConnectPaused) PausedCard(onResume = actions::resumeAutoConnect)
    // Three separate cards in fixed order: the connection method and its dependent rows, then the
    // auto-connect and boot switches, then the system links and the repair flow.
    GlassGroup { connectionEssentialsContent(ui.unified.connectionMethod, openSheet, ui, actions, c) }
    // This call resolves to the public ColumnScope overload, because its argument types are
    // ConnectionPrefs, SettingsActions and SettingsUi. It does not call the enclosing private
    // function.
    GlassGroup { ConnectionEssentials(c, actions, ui) }
    GlassGroup { ConnectionEssentialsContent(actions, ui) }
}

// The connection essentials group: the Bluetooth, USB and boot switches, plus an
// autostart link that appears only on one product build when the overlay permission
// is missing and boot start or Bluetooth auto-connect is on.
@Composable
fun ColumnScope.ConnectionEssentials(c: ConnectionPrefs, actions: SettingsActions, ui: SettingsUi) {
    SwitchRow(
        stringResource(R.string.carlink_settings_auto_bluetooth), c.autoConnectBluetooth,
        actions::setAutoConnectBluetooth,
        detail = stringResource(R.string.carlink_settings_auto_bluetooth_detail),
        icon = R.drawable.carlink_ic_bluetooth,
    )
    GroupDivider()
    SwitchRow(
        stringResource(R.string.carlink_settings_auto_usb), c.autoConnectUsb,
        actions::setAutoConnectUsb,
        detail = stringResource(R.string.carlink_settings_auto_usb_detail),
        icon = R.drawable.carlink_ic_usb,
    )
    GroupDivider()
    SwitchRow(
        stringResource(R.string.carlink_settings_start_boot), c.startOnBoot,
        actions::setStartOnBoot,
        detail = stringResource(R.string.carlink_settings_start_boot_detail),
        icon = R.drawable.carlink_ic_power_settings_new,
    )
    // On the T22 build, when the overlay permission (自动启动) is off while boot start
    // or Bluetooth auto-connect is wanted, offer a link to enable it right here.
    if (Build.PRODUCT == "g7ph_t22_int" && !ui.overlayAllowed && (c.startOnBoot || c.autoConnectBluetooth)) {
        GroupDivider()
        LinkRow(
            stringResource(R.string.carlink_settings_autostart_permission),
            actions::openOverlayPermission,
            stringResource(R.string.carlink_settings_autostart_permission_detail),
            R.drawable.carlink_ic_lock, external = true,
        )
    }
}

// ── Connection ────────────────────────────────────────────────────────────────

@Composable
private fun ColumnScope.connectionEssentialsContent(
    method: ConnectionMethod,
    openSheet: (String) -> Unit,
    ui: SettingsUi,
    actions: SettingsActions,
    c: ConnectionPrefs,
) {
    // The method row is always present. Its value text and its icon both follow the current
    // method, and tapping it opens the method picker sheet.
    ChoiceRow(
        title = stringResource(R.string.carlink_settings_method),
        value = connectionMethodLabel(method),
        onClick = { openSheet(SheetKey.of(EssentialSheet.CONNECTION_METHOD)) },
        detail = stringResource(R.string.carlink_settings_method_detail),
        icon = methodIcon(method),
    )

    // The car-hotspot row appears for Automatic and Car hotspot.
    if (method == ConnectionMethod.AUTOMATIC || method == ConnectionMethod.CAR_HOTSPOT) {
        GroupDivider()
        ChoiceRow(
            title = stringResource(R.string.carlink_settings_hotspot),
            value = ui.unified.carHotspot.ssid.ifEmpty { stringResource(R.string.carlink_settings_not_set) },
            onClick = { openSheet(SheetKey.of(EssentialSheet.CAR_HOTSPOT)) },
            detail = stringResource(R.string.carlink_settings_hotspot_detail),
            icon = R.drawable.carlink_ic_wifi_tethering,
        )
    }

    // The same-Wi-Fi row appears for Automatic and Same Wi-Fi.
    if (method == ConnectionMethod.AUTOMATIC || method == ConnectionMethod.SAME_WIFI) {
        GroupDivider()
        ChoiceRow(
            title = stringResource(R.string.carlink_settings_same_wifi),
            value = ui.unified.homeWifi.ssid.ifEmpty { stringResource(R.string.carlink_settings_not_set) },
            onClick = { openSheet(SheetKey.of(EssentialSheet.SAME_WIFI)) },
            detail = stringResource(R.string.carlink_settings_same_wifi_detail),
            icon = R.drawable.carlink_ic_wifi,
        )
        // Advanced option, shown only for the Same Wi-Fi method.
        if (ui.unified.showAdvanced && method == ConnectionMethod.SAME_WIFI) {
            // Under AUTOMATIC this switch stays hidden even when showAdvanced is on, because the
            // inner check needs SAME_WIFI exactly. WIFI_DIRECT and HEADUNIT_SERVER show neither
            // SSID row.
            GroupDivider()
            SwitchRow(
                title = stringResource(R.string.carlink_settings_same_wifi_wired),
                checked = ui.unified.sameWifiWired,
                onCheckedChange = { on ->
                    actions.update { it.copy(sameWifiWired = on) }
                },
                detail = stringResource(R.string.carlink_settings_same_wifi_wired_detail),
                icon = R.drawable.carlink_ic_wifi,
            )
        }
    }

    // Advanced option on head units whose stereo Bluetooth is external.
    if (ui.unified.showAdvanced && ui.stereoBluetoothExternal) {
        GroupDivider()
        // The base detail is resolved once so both branches can use it. When ui.stereoBluetoothFyt
        // is set, the note is added after a line break.
        val detail = stringResource(R.string.carlink_settings_external_bt_detail)
        SwitchRow(
            title = stringResource(R.string.carlink_settings_external_bt),
            checked = c.wirelessOnExternalBluetooth,
            onCheckedChange = actions::setWirelessOnExternalBluetooth,
            // FYT units get an extra note under the detail text.
            detail = if (ui.stereoBluetoothFyt) {
                detail + "\n" + stringResource(R.string.carlink_settings_external_bt_fyt_note)
            } else {
                detail
            },
            icon = R.drawable.carlink_ic_bluetooth,
        )
    }

    // Advanced toggles: root mode and automatic car-hotspot join.
    if (ui.unified.showAdvanced) {
        GroupDivider()
        SwitchRow(
            title = stringResource(R.string.carlink_settings_root),
            checked = c.rootMode,
            onCheckedChange = actions::setRootMode,
            detail = stringResource(R.string.carlink_settings_root_detail),
            icon = R.drawable.carlink_ic_lock,
        )

        GroupDivider()
        SwitchRow(
            title = stringResource(R.string.carlink_settings_auto_hotspot),
            checked = c.autoCarHotspot,
            onCheckedChange = actions::setAutoCarHotspot,
            detail = stringResource(R.string.carlink_settings_auto_hotspot_detail),
            icon = R.drawable.carlink_ic_wifi,
        )
    }

    // Android Auto on the head-unit screen; the toggle is disabled where it cannot run.
    if (ui.unified.showAdvanced && c.androidAutoInstalled) {
        GroupDivider()
        // The Android Auto row needs both showAdvanced and c.androidAutoInstalled. When
        // c.androidAutoCanRunCar is false, the switch shows unchecked even if androidAutoOnScreen
        // is stored as true. In that case the row is also disabled and its detail switches to the
        // unsupported text.
        SwitchRow(
            title = stringResource(R.string.carlink_settings_aa_on_screen),
            checked = c.androidAutoOnScreen && c.androidAutoCanRunCar,
            onCheckedChange = actions::setAndroidAutoOnScreen,
            enabled = c.androidAutoCanRunCar,
            detail = stringResource(
                if (c.androidAutoCanRunCar) R.string.carlink_settings_aa_on_screen_detail
                else R.string.carlink_settings_aa_on_screen_unsupported,
            ),
            icon = R.drawable.carlink_ic_android,
        )
    }

}

// Connection essentials group of the settings page: Bluetooth, permissions and,
// when phones are paired, the forget-and-repair flow.
@Composable
private fun ColumnScope.ConnectionEssentialsContent(actions: SettingsActions, ui: SettingsUi) {
    // The trailing positional true fills LinkRow's fifth parameter, which the autostart row passes
    // by name as external. The repair row below leaves it at its default.
    LinkRow(
        title = stringResource(R.string.carlink_settings_bluetooth),
        onClick = actions::openBluetoothSettings,
        detail = stringResource(R.string.carlink_settings_bluetooth_detail),
        icon = R.drawable.carlink_ic_bluetooth_searching,
        true,
    )
    GroupDivider()
    LinkRow(
        title = stringResource(R.string.carlink_settings_permissions),
        onClick = actions::openAppSettings,
        detail = stringResource(R.string.carlink_settings_permissions_detail),
        icon = R.drawable.carlink_ic_lock,
        true,
    )
    if (ui.phones.isNotEmpty()) {
        // repairing is kept with rememberSaveable, so an open dialog survives activity recreation.
        // It is declared inside the phones check, so if the list empties and fills again the
        // dialog starts closed.
        var repairing by rememberSaveable { mutableStateOf(false) }
        GroupDivider()
        LinkRow(
            title = stringResource(R.string.carlink_repair_action),
            onClick = { repairing = true },
            detail = stringResource(R.string.carlink_repair_settings_detail),
            icon = R.drawable.carlink_ic_bluetooth_searching,
        )
        if (repairing) {
            // The dialog lists ui.phones. Confirming closes it first and then calls
            // forgetAndRepair with the chosen phone; dismissing only closes it.
            ForgetRepairDialog(
                ui.phones,
                null,
                onConfirm = { phone: PairedPhone ->
                    repairing = false
                    actions.forgetAndRepair(phone)
                },
                onDismiss = { repairing = false },
            )
        }
    }
}

@Composable
private fun PausedCard(onResume: () -> Unit) {
    val colors = CarLinkTokens.colors
    // BoxWithConstraints gives the content its available width, so it can choose between the
    // side-by-side and stacked layouts.
    GlassCard(Modifier.fillMaxWidth(), padding = PaddingValues(rowPadding)) {
        BoxWithConstraints {
            pausedCardContent(onResume, colors)
        }
    }
}

// Content of the paused card inside a BoxWithConstraints; on narrow widths the resume button
// is stacked below the text instead of sitting beside it.
@Composable
private fun BoxWithConstraintsScope.pausedCardContent(
    onResume: () -> Unit,
    colors: CarLinkExtColors,
) {
    // Threshold example: at a maxWidth of 400 dp the resume button moves under the text; at 600 dp
    // it sits at the end of the row.
    val stacked = maxWidth < 480.dp
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(if (isCar()) 14.dp else 10.dp)
                    .clip(CircleShape)
                    .background(colors.warning)
            )
            Spacer(Modifier.width(if (isCar()) 20.dp else 14.dp))
            // weight(1f) gives the text column the leftover width. In the side-by-side layout the
            // button keeps its own size and the text wraps.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.carlink_settings_paused_title),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    stringResource(R.string.carlink_settings_paused_body),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // For any width, stacked picks exactly one of the two IonButton blocks, so the resume
            // button is composed once.
            if (!stacked) {
                Spacer(Modifier.width(CarLinkTokens.dimens.gutter))
                IonButton(
                    text = stringResource(R.string.carlink_settings_resume),
                    onClick = onResume,
                    icon = R.drawable.carlink_ic_play_arrow_filled
                )
            }
        }
        if (stacked) {
            Spacer(Modifier.height(CarLinkTokens.dimens.gutter))
            IonButton(
                text = stringResource(R.string.carlink_settings_resume),
                onClick = onResume,
                icon = R.drawable.carlink_ic_play_arrow_filled
            )
        }
    }
}

// Display section: picture, interface size and day/night mode, plus the night
// window rows when the mode follows a schedule.
@Composable
private fun DisplayEssentials(ui: SettingsUi, openSheet: (String) -> Unit) {
    val u = ui.unified
    GlassGroup(title = { GroupHeader(stringResource(R.string.carlink_settings_display)) }) {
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
        if (u.dayNight == DayNight.SCHEDULE) {
            GroupDivider()
            // Each schedule row opens its own sheet key, NIGHT_START or NIGHT_END. clockText
            // formats nightStartMinute and nightEndMinute for display, and neither row has a
            // detail line.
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

// ---------------------------------------------------------------- Sound & Voice

@Composable
fun SoundEssentials(
    bluetooth: Boolean, openSheet: (String) -> Unit,
    ui: SettingsUi, u: UnifiedSettings, actions: SettingsActions,
) {
            // Three cards: output and playback behaviour, then per-stream levels and the call
            // stream, then microphone gain. Most rows open a sheet; resumeMusic and
            // duckMusicForDirections toggle in place through actions.update.
            GlassGroup {
                ChoiceRow(
                    title = stringResource(R.string.carlink_settings_sound),
                    value = stringResource(if (bluetooth) R.string.carlink_settings_sound_bluetooth else R.string.carlink_settings_sound_carlink),
                    onClick = { openSheet(SheetKey.of(EssentialSheet.SOUND)) },
                    detail = stringResource(R.string.carlink_settings_sound_detail),
                    icon = if (bluetooth) R.drawable.carlink_ic_bluetooth else R.drawable.carlink_ic_volume_up,
                )
                GroupDivider()
                ChoiceRow(
                    title = stringResource(R.string.carlink_settings_audio_delay),
                    value = audioDelayLabel(ui.unified.audioDelay),
                    onClick = { openSheet(SheetKey.of(EssentialSheet.AUDIO_DELAY)) },
                    detail = stringResource(R.string.carlink_settings_audio_delay_detail),
                    icon = R.drawable.carlink_ic_graphic_eq,
                    badge = { PlusBadge() },
                )
                GroupDivider()
                SwitchRow(
                    title = stringResource(R.string.carlink_settings_resume_music),
                    checked = u.resumeMusic,
                    onCheckedChange = { v -> actions.update { it.copy(resumeMusic = v) } },
                    detail = stringResource(R.string.carlink_settings_resume_music_detail),
                    icon = R.drawable.carlink_ic_play_arrow,
                )
                GroupDivider()
                SwitchRow(
                    title = stringResource(R.string.carlink_settings_duck_directions),
                    checked = u.duckMusicForDirections,
                    onCheckedChange = { v -> actions.update { it.copy(duckMusicForDirections = v) } },
                    detail = stringResource(R.string.carlink_settings_duck_directions_detail),
                    icon = R.drawable.carlink_ic_navigation,
                )
            }
            GlassGroup {
                ChoiceRow(
                    title = stringResource(R.string.carlink_settings_level_media),
                    value = levelLabel(u.mediaLevelDb),
                    onClick = { openSheet(SheetKey.of(EssentialSheet.MEDIA_LEVEL)) },
                    detail = stringResource(R.string.carlink_settings_level_media_detail),
                    icon = R.drawable.carlink_ic_volume_up,
                    badge = { PlusBadge() },
                )
                GroupDivider()
                ChoiceRow(
                    title = stringResource(R.string.carlink_settings_level_navigation),
                    value = levelLabel(u.navigationLevelDb),
                    onClick = { openSheet(SheetKey.of(EssentialSheet.NAVIGATION_LEVEL)) },
                    detail = stringResource(R.string.carlink_settings_level_navigation_detail),
                    icon = R.drawable.carlink_ic_navigation,
                    badge = { PlusBadge() },
                )
                GroupDivider()
                ChoiceRow(
                    title = stringResource(R.string.carlink_settings_level_calls),
                    value = levelLabel(u.callLevelDb),
                    onClick = { openSheet(SheetKey.of(EssentialSheet.CALL_LEVEL)) },
                    detail = stringResource(R.string.carlink_settings_level_calls_detail),
                    icon = R.drawable.carlink_ic_call,
                    badge = { PlusBadge() },
                )
                GroupDivider()
                ChoiceRow(
                    title = stringResource(R.string.carlink_settings_call_stream),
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
                    title = stringResource(R.string.carlink_settings_mic_gain),
                    value = levelLabel(u.micGainDb),
                    onClick = { openSheet(SheetKey.of(EssentialSheet.MIC_GAIN)) },
                    detail = stringResource(R.string.carlink_settings_mic_gain_detail),
                    icon = R.drawable.carlink_ic_mic,
                    badge = { PlusBadge() },
                )
            }
}

/**
 * Zero shows the normal text. Any other value goes into the dB format string with an explicit
 * sign: 3 becomes "+3", and -6 becomes a typographic minus sign followed by 6. Negative values are
 * printed from -db, so the plain hyphen from the number never appears.
 */
@Composable
fun levelLabel(db: Int): String = if (db == 0) stringResource(R.string.carlink_settings_level_normal)
else stringResource(R.string.carlink_settings_level_db, if (db > 0) "+$db" else "\u2212${-db}")

// ---------------------------------------------------------------- Appearance

@androidx.annotation.DrawableRes
private fun threeBarsIcon(bars: Int): Int = when (bars) {
    // Maps 3, 2 and 1 to their signal drawables. Zero and any other count, negative or above 3,
    // fall to the empty-signal icon.
    3 -> R.drawable.carlink_ic_signal_3; 2 -> R.drawable.carlink_ic_signal_2
    1 -> R.drawable.carlink_ic_signal_1; else -> R.drawable.carlink_ic_signal_0
}

@Composable
private fun ColumnScope.GeneralEssentialsContent(
  versionTaps: Int,
  ui: SettingsUi,
  onVersionTap: () -> Unit,
  actions: SettingsActions,
) {
  // Hidden Lab menu: the "Version" row counts down the taps still needed
  // to unlock it once a few taps have been made.
  val remaining = LAB_TAPS - versionTaps
  // The hint stays null before the second tap and always once labUnlocked is true. At versionTaps
  // 2, remaining is 5, passed both as the plural quantity and as the format argument.
  val versionHint = when {
    ui.unified.labUnlocked -> null
    versionTaps >= 2 ->
      pluralStringResource(R.plurals.carlink_settings_lab_taps, remaining, remaining)
    else -> null
  }
  // A tap is reported to onVersionTap, and the count comes back in as versionTaps from the caller.
  // The version name is shown as the row's description.
  SettingsRow(
    title = stringResource(R.string.carlink_settings_version),
    value = versionHint,
    icon = R.drawable.carlink_ic_info,
    onClick = onVersionTap,
    description = ui.versionName,
  )

  if (ui.unified.labUnlocked) {
    GroupDivider()
    // checked is fixed to true because this row exists only while labUnlocked is on. Switching it
    // off writes labUnlocked = false, which removes this row and the Lab section once the new
    // settings reach the page.
    SwitchRow(
      title = stringResource(R.string.carlink_settings_lab_toggle),
      checked = true,
      onCheckedChange = { on -> actions.update { it.copy(labUnlocked = on) } },
      detail = stringResource(R.string.carlink_settings_lab_toggle_detail),
      icon = R.drawable.carlink_ic_science,
    )
  }

  GroupDivider()
  // About opens a separate route through actions.navigate rather than a sheet.
  LinkRow(
    title = stringResource(R.string.carlink_settings_about_open),
    onClick = { actions.navigate(Route.ABOUT) },
    detail = stringResource(R.string.carlink_settings_about_summary),
    icon = R.drawable.carlink_ic_gavel,
  )
}

// Engine category tabs: one GlassGroup per engine.
@Composable
private fun EngineSection(
  category: SettingsCategory,
  tier: Tier,
  ui: SettingsUi,
  actions: SettingsActions,
  openSheet: (String) -> Unit,
) {
  // Each entry of groups is destructured below into an engine and its rows. When it is empty the
  // function returns before the header, so a tier with no settings in this category leaves nothing
  // on the page.
  val groups = engineRows(category, tier)
  if (groups.isEmpty()) return
  val colors = CarLinkTokens.colors
  val isLab = tier == Tier.LAB
  // Lab uses the warning colour for the section header, each card frame and each engine header.
  // Advanced uses onSurfaceTertiary for the section header and passes null for the frame and
  // engine header colour.
  val accent = if (isLab) colors.warning else colors.onSurfaceTertiary
  Column(
    modifier = Modifier.padding(start = 8.dp, top = CarLinkTokens.dimens.gutter / 2, end = 8.dp),
  ) {
    GroupHeader(
      text = stringResource(
        if (isLab) R.string.carlink_settings_lab else R.string.carlink_settings_advanced,
      ),
      color = accent,
      icon = if (isLab) R.drawable.carlink_ic_science_filled else R.drawable.carlink_ic_tune,
    )
    Spacer(Modifier.height(6.dp))
    Text(
      text = stringResource(
        if (isLab) R.string.carlink_settings_lab_detail else R.string.carlink_settings_advanced_detail,
      ),
      style = MaterialTheme.typography.bodyMedium,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
  for ((engine, rows) in groups) {
    GlassGroup(
      frame = if (isLab) colors.warning else null,
      title = { EngineHeader(engine, if (isLab) colors.warning else null) },
    ) {
      rows.forEachIndexed { i, row ->
        if (i > 0) GroupDivider()
        EngineSettingRow(row, ui.advancedValues, actions, openSheet)
      }
    }
  }
}

@Composable
fun EngineSettingRow(
    setting: AdvancedSetting,
    values: Map<String, String>?,
    actions: SettingsActions,
    openSheet: (String) -> Unit,
) {
    // A null map or a missing setting id both give a null value. loaded is then false, and the row
    // is shown disabled.
    val value = values?.get(setting.id)
    val loaded = value != null
    // Settings that take effect on the next connection get the NextConnectionTag badge; all others
    // get no badge.
    val applyTag: (@Composable () -> Unit)? =
        if (setting.applies == Applies.NEXT_CONNECTION) {
            { NextConnectionTag() }
        } else {
            null
        }
    when (setting.control) {
        is Control.Toggle -> SwitchRow(
            title = stringResource(setting.title),
            checked = value == "true",
            onCheckedChange = remember(actions, setting) { { on: Boolean -> actions.setAdvanced(setting, on.toString()) } },
            detail = stringResource(setting.description),
            enabled = loaded,
            badge = applyTag,
        )
        is Control.Choice -> ChoiceRow(
            title = stringResource(setting.title),
            value = advancedValueLabel(setting, value) ?: stringResource(R.string.carlink_settings_loading),
            onClick = remember(openSheet, setting) { { openSheet(SheetKey.of(setting)) } },
            detail = stringResource(setting.description),
            enabled = loaded,
            badge = applyTag,
        )
    }
}

/**
 * Each icon mapper is a when with no else branch. Adding a constant to ConnectionMethod, DayNight,
 * ThemeMode or UiProfileMode stops the code compiling until it is mapped here.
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
 * Theme icons reuse the day/night drawables: LIGHT and DARK match DAY and NIGHT, and FOLLOW_SYSTEM
 * matches AUTOMATIC.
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

@Composable
private fun NavigationEssentials(
    ui: SettingsUi,
    actions: SettingsActions,
) {
    val u = ui.unified
    GlassGroup(title = { Text(stringResource(R.string.carlink_settings_navigation)) }) {
        // Both switches in this card write through actions.update with a copy that changes one
        // field, sendCarLocation or bydDirections. The second switch is composed only when
        // ui.isByd is true.
        SwitchRow(
            stringResource(R.string.carlink_settings_location),
            u.sendCarLocation,
            { v -> actions.update { it.copy(sendCarLocation = v) } },
            detail = stringResource(R.string.carlink_settings_location_detail),
            icon = R.drawable.carlink_ic_location_on,
        )
        // The BYD directions switch is only offered on BYD cars.
        if (ui.isByd) {
            GroupDivider()
            SwitchRow(
                stringResource(R.string.carlink_settings_byd),
                u.bydDirections,
                { v -> actions.update { it.copy(bydDirections = v) } },
                detail = stringResource(R.string.carlink_settings_byd_detail),
                icon = R.drawable.carlink_ic_navigation,
            )
        }
    }
}

@Composable
private fun CarEssentials(
    ui: SettingsUi,
    actions: SettingsActions,
    openSheet: (String) -> Unit,
) {
    val right = ui.unified.rightHandDrive
    GlassGroup(title = { Text(stringResource(R.string.carlink_settings_car)) }) {
        // The driving side is one boolean, so the row shows the right-hand text when
        // rightHandDrive is true and the left-hand text otherwise.
        ChoiceRow(
            title = stringResource(R.string.carlink_settings_driving_side),
            value = stringResource(
                if (right) R.string.carlink_settings_drive_right else R.string.carlink_settings_drive_left
            ),
            onClick = { openSheet(SheetKey.of(EssentialSheet.DRIVING_SIDE)) },
            detail = stringResource(R.string.carlink_settings_driving_side_detail),
            icon = R.drawable.carlink_ic_directions_car,
        )
        GroupDivider()
        ChoiceRow(
            title = stringResource(R.string.carlink_settings_car_brand),
            value = carBrandLabel(ui.carBrand ?: ui.detectedBrand),
            onClick = { openSheet(SheetKey.of(EssentialSheet.CAR_BRAND)) },
            detail = stringResource(R.string.carlink_settings_car_brand_detail) + "\n" +
                detectedCarLabel(ui.detectedBrand),
            icon = R.drawable.carlink_ic_directions_car_filled,
            badge = { Icon(Icons.Rounded.AutoAwesome, null, modifier = Modifier.size(9.dp), tint = Color(0xFF16110A)) },
        )
        GroupDivider()
        // The size of wheelKeys is the learned count. Zero shows the not-set text; 3 passes 3 as
        // both the plural quantity and the format argument.
        val learnedKeys = ui.unified.wheelKeys.size
        ChoiceRow(
            title = stringResource(R.string.carlink_wheel_keys),
            value = if (learnedKeys == 0) stringResource(R.string.carlink_settings_not_set)
            else pluralStringResource(R.plurals.carlink_wheel_keys_value, learnedKeys, learnedKeys),
            onClick = { openSheet(SheetKey.of(EssentialSheet.WHEEL_KEYS)) },
            detail = stringResource(R.string.carlink_wheel_keys_detail),
            icon = R.drawable.carlink_ic_search_hands_free,
            badge = { Icon(Icons.Rounded.Call, null, modifier = Modifier.size(9.dp)) },
        )
        GroupDivider()
        // The androidAutoBack switch toggles in place through actions.update rather than opening a
        // sheet.
        SwitchRow(
            stringResource(R.string.carlink_settings_aa_back),
            ui.unified.androidAutoBack,
            { v -> actions.update { it.copy(androidAutoBack = v) } },
            detail = stringResource(R.string.carlink_settings_aa_back_detail),
            icon = R.drawable.carlink_ic_android,
            badge = { Icon(Icons.Rounded.AutoAwesome, null, modifier = Modifier.size(9.dp), tint = Color(0xFF16110A)) },
        )
    }
}

@Composable
private fun GeneralEssentials(
    ui: SettingsUi,
    actions: SettingsActions,
    openSheet: (String) -> Unit,
    versionTaps: Int,
    onVersionTap: () -> Unit,
) {
    // This page reads display preferences from ui.display and the floating switcher from
    // ui.connection, not from ui.unified. It builds three cards: essentials, app tools and about.
    val d = ui.display
    GlassGroup(title = { GroupHeader(stringResource(R.string.carlink_settings_essentials_group)) }) { ChoiceRow(stringResource(R.string.carlink_settings_appearance), themeLabel(d.themeMode), { openSheet(SheetKey.of(EssentialSheet.APPEARANCE)) }, icon = themeIcon(d.themeMode), detail = stringResource(R.string.carlink_settings_appearance_detail))
        GroupDivider()
        ChoiceRow(stringResource(R.string.carlink_settings_layout), layoutLabel(d.uiProfileMode), { openSheet(SheetKey.of(EssentialSheet.LAYOUT)) }, icon = layoutIcon(d.uiProfileMode), detail = stringResource(R.string.carlink_settings_layout_detail))
        GroupDivider()
        // The value joins carLinkScaleLabel's text and a percentage with a middle dot. The
        // percentage is computed from nearestScale(d.interfaceScale), not from the raw
        // interfaceScale.
        ChoiceRow(stringResource(R.string.carlink_settings_carlink_size), "${carLinkScaleLabel(d.interfaceScale)} \u00b7 ${percentText(nearestScale(d.interfaceScale))}", { openSheet(SheetKey.of(EssentialSheet.CARLINK_SIZE)) }, icon = R.drawable.carlink_ic_text_fields, detail = stringResource(R.string.carlink_settings_carlink_size_detail))
        GroupDivider()
        ChoiceRow(stringResource(R.string.carlink_settings_rendering), renderingValue(d), { openSheet(SheetKey.of(EssentialSheet.RENDERING)) }, icon = R.drawable.carlink_ic_dashboard, detail = stringResource(R.string.carlink_settings_rendering_detail))
        GroupDivider()
        SwitchRow(stringResource(R.string.carlink_settings_floating_switcher), ui.connection.floatingSwitcher, actions::setFloatingSwitcher, icon = R.drawable.carlink_ic_layers, detail = stringResource(R.string.carlink_settings_floating_switcher_detail))
        // The switcher is on but the overlay permission is missing: offer to grant it.
        if (ui.connection.floatingSwitcher && !ui.overlayAllowed) {
            GroupDivider()
            // The permission link passes external positionally as true, like the Bluetooth and
            // permissions links on the connection page.
            LinkRow(stringResource(R.string.carlink_settings_floating_switcher_permission), actions::openOverlayPermission, stringResource(R.string.carlink_settings_floating_switcher_permission_detail), R.drawable.carlink_ic_lock, true)
        }
    }
    // Diagnostics and setup-again navigate to their routes. Backup and restore call their actions
    // directly, with no sheet in between.
    GlassGroup(title = { GroupHeader(stringResource(R.string.carlink_settings_app_group)) }) { LinkRow(stringResource(R.string.carlink_settings_diagnostics), { actions.navigate(Route.DIAGNOSTICS) }, icon = R.drawable.carlink_ic_monitor_heart, detail = stringResource(R.string.carlink_settings_diagnostics_detail))
        GroupDivider()
        LinkRow(stringResource(R.string.carlink_settings_setup_again), { actions.navigate(Route.SETUP) }, icon = R.drawable.carlink_ic_restart_alt, detail = stringResource(R.string.carlink_settings_setup_again_detail))
        GroupDivider()
        LinkRow(stringResource(R.string.carlink_backup_action), actions::backupSettings, icon = R.drawable.carlink_ic_ios_share, detail = stringResource(R.string.carlink_backup_detail))
        GroupDivider()
        LinkRow(stringResource(R.string.carlink_restore_action), actions::restoreSettings, icon = R.drawable.carlink_ic_download, detail = stringResource(R.string.carlink_restore_detail))
    }
    GlassGroup(title = { GroupHeader(stringResource(R.string.carlink_settings_about_group)) }) {
        // The about card's rows come from GeneralEssentialsContent, which receives the tap count
        // and the tap callback that CategoryPage passed down.
        GeneralEssentialsContent(versionTaps, ui, onVersionTap, actions)
    }
}
