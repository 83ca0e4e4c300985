package com.privinor.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.settings.ConnectionMethod
import com.privinor.core.settings.SettingsCategory
import com.privinor.core.settings.Tier

const val LAB_TAPS = 7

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
        // Each category gets exactly one essentials block, so a new SettingsCategory needs its own
        // branch here.
        when (category) {
            SettingsCategory.CONNECTION -> ConnectionEssentials(ui, actions, openSheet)
            SettingsCategory.DISPLAY -> DisplayEssentials(ui, openSheet)
            SettingsCategory.SOUND -> SoundEssentials(ui, actions, openSheet)
            SettingsCategory.NAVIGATION -> NavigationEssentials(ui, actions)
            SettingsCategory.CAR -> CarEssentials(ui, actions, openSheet)
            SettingsCategory.GENERAL -> GeneralEssentials(ui, actions, openSheet, versionTaps, onVersionTap)
        }
        // The advanced and lab sections are checked separately, so both can show at once, with
        // advanced always above lab.
        if (ui.unified.showAdvanced) EngineSection(category, Tier.ADVANCED, ui, actions, openSheet)
        if (ui.unified.labUnlocked) EngineSection(category, Tier.LAB, ui, actions, openSheet)
    }
}

@Composable
private fun ConnectionEssentials(ui: SettingsUi, actions: SettingsActions, openSheet: (String) -> Unit) {
    val c = ui.connection
    val method = ui.unified.connectionMethod
    if (c.autoConnectPaused) PausedCard(onResume = actions::resumeAutoConnect)
    GlassGroup(title = { SectionHeader("Connection") }) {
        // A null deviceInfo shows as "Not connected" instead of an empty value.
        InfoRow("Status", c.statusText, value = c.deviceInfo ?: "Not connected")
        Segmented("Method", ConnectionMethod.entries, ui.unified.connectionMethod, { it.displayName }) { actions.setUnified(ui.unified.copy(connectionMethod = it)) }
    }
    GlassGroup(title = { SectionHeader("Phone + car") }) {
        // Saved cars and the reconnect source only appear when the method is WIFI.
        if (method == ConnectionMethod.WIFI) {
            SettingRow.Chevron("Saved car", subtitle = "Manage connections") { openSheet(SettingsSheets.SAVED_CARS) }
            // Any backgroundChoice other than THIS_PHONE displays as the car source.
            val from = if (ui.unified.backgroundChoice == CarChoice.THIS_PHONE) RECONNECT_SOURCE_PHONE else RECONNECT_SOURCE_CAR
            // This switch and the Background control below both write backgroundChoice, so
            // changing one changes the other.
            SettingRow.Switcher("Reconnect", value = from, options = listOf(RECONNECT_SOURCE_PHONE, RECONNECT_SOURCE_CAR),
                onValueChange = { actions.setUnified(ui.unified.copy(backgroundChoice = if (it == RECONNECT_SOURCE_PHONE) CarChoice.THIS_PHONE else CarChoice.THIS_CAR)) },
                subtitle = c.adapterBrand)
        }
        SettingRow.Chevron("Touch", subtitle = "Calibration") { openSheet(SettingsSheets.TOUCH) }
        SettingRow.Chevron("Car connection", subtitle = "Logs") { openSheet(SettingsSheets.CAR_CONNECTION_LOGS) }
    }
    GlassGroup(title = { SectionHeader("Secondary") }) {
        Segmented("Background", CarChoice.entries, ui.unified.backgroundChoice, { it.displayName }) { actions.setUnified(ui.unified.copy(backgroundChoice = it)) }
    }
}
