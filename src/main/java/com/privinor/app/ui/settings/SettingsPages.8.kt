package com.privinor.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.Route
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.settings.SettingsCategory
import com.privinor.core.settings.Tier

@Composable
private fun ColumnScope.GeneralEssentialsContent(
  versionTaps: Int,
  ui: SettingsUi,
  onVersionTap: () -> Unit,
  actions: SettingsActions,
) {
  // Hidden Lab menu: the "Version" row counts down the taps still needed
  // to unlock it once a few taps have been made.
  val remaining = 7 - versionTaps
  // With 3 taps this reads 4 remaining. The hint stays hidden below 2 taps and for good once the
  // Lab is unlocked.
  val versionHint = when {
    ui.unified.labUnlocked -> null
    versionTaps >= 2 ->
      pluralStringResource(R.plurals.carlink_settings_lab_taps, remaining, remaining)
    else -> null
  }
  SettingsRow(
    title = stringResource(R.string.carlink_settings_version),
    summary = versionHint,
    leadingIcon = R.drawable.carlink_ic_info,
    onClick = onVersionTap,
    subtitle = ui.versionName,
  )

  if (ui.unified.labUnlocked) {
    GroupDivider()
    // This row is only composed while the Lab is unlocked, so the switch is always on. Turning it
    // off writes labUnlocked = false and the row disappears.
    SwitchRow(
      label = stringResource(R.string.carlink_settings_lab_toggle),
      checked = true,
      onCheckedChange = { on -> actions.update { it.copy(labUnlocked = on) } },
      summary = stringResource(R.string.carlink_settings_lab_toggle_detail),
      leadingIcon = R.drawable.carlink_ic_science,
    )
  }

  GroupDivider()
  LinkRow(
    title = stringResource(R.string.carlink_settings_about_open),
    onClick = { actions.navigate(Route.ABOUT) },
    summary = stringResource(R.string.carlink_settings_about_summary),
    leadingIcon = R.drawable.carlink_ic_gavel,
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
  val groups = engineRows(category, tier)
  // With no rows for this category and tier, nothing is drawn, not even the header.
  if (groups.isEmpty()) return
  val colors = CarLinkTokens.colors
  val isLab = tier == Tier.LAB
  // The Lab tier uses the warning color for the header, group tint and engine headers. Other tiers
  // get a neutral header and no tint.
  val accent = if (isLab) colors.warning else colors.onSurfaceTertiary
  Column(
    modifier = Modifier.padding(start = 8.dp, top = CarLinkTokens.dimens.gutter / 2, end = 8.dp),
  ) {
    GroupHeader(
      title = stringResource(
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
      tint = if (isLab) colors.warning else null,
      header = { EngineHeader(engine, if (isLab) colors.warning else null) },
    ) {
      // Dividers go only between rows, never above the first one.
      rows.forEachIndexed { i, row ->
        if (i > 0) GroupDivider()
        EngineSettingRow(row, ui.advancedValues, actions, openSheet)
      }
    }
  }
}
