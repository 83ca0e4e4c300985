/*
 * Renders connection, sound and autostart settings sections from a SettingsUi snapshot, with no
 * state of their own beyond remembered callbacks. Each row reads its value from the snapshot. Each
 * change goes out through SettingsActions, usually as a copy of the unified settings with one
 * field replaced and passed to setUnified. Rows that need more detail call openSheet with a string
 * key instead of changing anything here. The autostart page only reports status and links out to
 * system screens through SettingsClicks.
 */
package com.privinor.app.ui.settings

import android.annotation.SuppressLint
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
import com.privinor.app.BuildConfig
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

// Kept out of the build: an older API generation of the settings pages (members that
// SettingsUi/SettingsActions do not have). The built versions stand in SettingsPages.kt.

@Composable
private fun ConnectionEssentials(ui: SettingsUi, actions: SettingsActions, openSheet: (String) -> Unit) {
    // The method is read once so the WIFI branch below and the Segmented control see the same
    // value in one composition.
    val c = ui.connection
    val method = ui.unified.connectionMethod
    // The paused card appears above the groups only while auto-connect is paused, and its button
    // hands resuming to actions.
    if (c.autoConnectPaused) PausedCard(onResume = actions::resumeAutoConnect)
    GlassGroup(title = { SectionHeader("Connection") }) {
        InfoRow("Status", c.statusText, value = c.deviceInfo ?: "Not connected")
        // Picking a method copies the unified settings with only connectionMethod replaced, so
        // every other field keeps its current value.
        Segmented("Method", ConnectionMethod.entries, ui.unified.connectionMethod, { it.displayName }) { actions.setUnified(ui.unified.copy(connectionMethod = it)) }
    }
    GlassGroup(title = { SectionHeader("Phone + car") }) {
        // The saved car and Reconnect rows exist only for the WIFI method, so switching the method
        // away hides them on the next recomposition.
        if (method == ConnectionMethod.WIFI) {
            SettingRow.Chevron("Saved car", subtitle = "Manage connections") { openSheet(SettingsSheets.SAVED_CARS) }
            // Only THIS_PHONE maps to the phone label and every other backgroundChoice maps to the
            // car label, so THIS_CAR shows RECONNECT_SOURCE_CAR.
            val from = if (ui.unified.backgroundChoice == CarChoice.THIS_PHONE) RECONNECT_SOURCE_PHONE else RECONNECT_SOURCE_CAR
            // Reconnect and the Background control in the Secondary group both write
            // backgroundChoice, so a change in one shows in the other after recomposition; this
            // row only ever writes THIS_PHONE or THIS_CAR.
            SettingRow.Switcher("Reconnect", value = from, options = listOf(RECONNECT_SOURCE_PHONE, RECONNECT_SOURCE_CAR),
                onValueChange = { actions.setUnified(ui.unified.copy(backgroundChoice = if (it == RECONNECT_SOURCE_PHONE) CarChoice.THIS_PHONE else CarChoice.THIS_CAR)) },
                subtitle = c.adapterBrand)
        }
        // Touch and logs rows show for every connection method and only open sheets, leaving the
        // settings untouched.
        SettingRow.Chevron("Touch", subtitle = "Calibration") { openSheet(SettingsSheets.TOUCH) }
        SettingRow.Chevron("Car connection", subtitle = "Logs") { openSheet(SettingsSheets.CAR_CONNECTION_LOGS) }
    }
    GlassGroup(title = { SectionHeader("Secondary") }) {
        // Any CarChoice entry can be set here, while the Reconnect switcher reduces anything other
        // than THIS_PHONE to the car option.
        Segmented("Background", CarChoice.entries, ui.unified.backgroundChoice, { it.displayName }) { actions.setUnified(ui.unified.copy(backgroundChoice = it)) }
    }
}

@Composable
private fun SoundEssentials(ui: SettingsUi, actions: SettingsActions, openSheet: (String) -> Unit) {
    val u = ui.unified
    val bluetooth = u.soundThroughCarBluetooth
    GlassGroup(title = { GroupTitle(stringResource(R.string.carlink_settings_sound)) }) {
        SwitchRow(
            stringResource(R.string.carlink_settings_sound_bluetooth),
            bluetooth,
            { actions.setSoundThroughCarBluetooth(it) },
        )
        // The audio output row is hidden while sound goes through car Bluetooth, and when shown it
        // stays disabled until ui.connected is true.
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
    // The media and call volume rows show whether or not sound goes through Bluetooth, each
    // opening its own sheet key.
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

/**
 * BatteryLife is the lint check about asking for exemption from battery optimization, which the
 * battery row below can trigger.
 */
@SuppressLint("BatteryLife", "AppCompatMethod")
@Composable
fun ColumnScope.AutostartPage(ui: SettingsUi) {
    // The page reports which of the permissions needed for a boot-time start
    // are still missing.
    SecondaryPageHeader(titleRes = R.string.carlink_settings_item_autostart, subtitleRes = R.string.carlink_settings_autostart_sub)

    // The missing label is resolved once and shared by both rows, so they show identical wording
    // for an unmet requirement.
    val missing = stringResource(R.string.carlink_settings_autostart_missing)
    GroupTitle(stringResource(R.string.carlink_settings_autostart_needed))
    SettingsCard {
        // Status and the warn flag both come from overlayAllowed, so the row shows the ok text
        // without a warning only when that permission is granted.
        LinkRow(
            stringResource(R.string.carlink_settings_autostart_permission),
            SettingsClicks::goAutostartPermission,
            if (ui.overlayAllowed) {
                stringResource(R.string.carlink_settings_autostart_ok)
            } else {
                missing
            },
            R.drawable.carlink_ic_lock, warn = !ui.overlayAllowed,
        )
        GroupDivider()
        // When the app is already exempt, the row opens the optimization settings list; otherwise
        // it asks for the exemption, and it warns only in that second case.
        val ignoring = ui.batteryIgnoringOptimizations
        LinkRow(
            stringResource(R.string.carlink_settings_battery_unrestricted),
            if (ignoring) SettingsClicks::openBatteryOptimizationSettings
            else SettingsClicks::requestIgnoreBatteryOptimizations,
            if (ignoring) stringResource(R.string.carlink_settings_autostart_ok) else missing,
            R.drawable.carlink_ic_battery_saver, warn = !ignoring,
        )
    }

    // Vendor-specific entries that can't be checked from inside the app.
    OemLinks()
}
