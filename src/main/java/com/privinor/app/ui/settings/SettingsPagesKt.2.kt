package com.privinor.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privinor.app.BuildConfig
import com.privinor.app.R
import com.privinor.app.ui.Route

@Composable
private fun GeneralEssentials(
    ui: SettingsUi,
    actions: SettingsActions,
    openSheet: (String) -> Unit,
    versionTaps: Int,
    onVersionTap: () -> Unit,
) {
    val d = ui.display
    // Sheets are opened by the string from SheetKey.of, so openSheet takes a String rather than
    // the EssentialSheet value.
    GlassGroup(title = { SettingsGroupHeader(stringResource(R.string.carlink_settings_essentials_group)) }) { ChoiceRow(stringResource(R.string.carlink_settings_appearance), themeLabel(d.themeMode), { openSheet(SheetKey.of(EssentialSheet.APPEARANCE)) }, icon = themeIcon(d.themeMode), detail = stringResource(R.string.carlink_settings_appearance_detail))
        GroupDivider()
        ChoiceRow(stringResource(R.string.carlink_settings_layout), layoutLabel(d.uiProfileMode), { openSheet(SheetKey.of(EssentialSheet.LAYOUT)) }, icon = layoutIcon(d.uiProfileMode), detail = stringResource(R.string.carlink_settings_layout_detail))
        GroupDivider()
        // The value joins the size label and a percentage with a middle dot. The percentage comes
        // from nearestScale(d.interfaceScale), not from the raw scale.
        ChoiceRow(stringResource(R.string.carlink_settings_carlink_size), "${carLinkScaleLabel(d.interfaceScale)} \u00b7 ${percentText(nearestScale(d.interfaceScale))}", { openSheet(SheetKey.of(EssentialSheet.CARLINK_SIZE)) }, icon = R.drawable.carlink_ic_text_fields, detail = stringResource(R.string.carlink_settings_carlink_size_detail))
        GroupDivider()
        ChoiceRow(stringResource(R.string.carlink_settings_rendering), renderingValue(d), { openSheet(SheetKey.of(EssentialSheet.RENDERING)) }, icon = R.drawable.carlink_ic_dashboard, detail = stringResource(R.string.carlink_settings_rendering_detail))
        GroupDivider()
        // Turning this switch on can show the permission row below, because that row depends on
        // this value and on ui.overlayAllowed.
        SwitchRow(stringResource(R.string.carlink_settings_floating_switcher), ui.connection.floatingSwitcher, actions::setFloatingSwitcher, icon = R.drawable.carlink_ic_layers, detail = stringResource(R.string.carlink_settings_floating_switcher_detail))
        // The switcher is on but the overlay permission is missing: offer to grant it.
        if (ui.connection.floatingSwitcher && !ui.overlayAllowed) {
            GroupDivider()
            LinkRow(stringResource(R.string.carlink_settings_floating_switcher_permission), actions::requestOverlayPermission, stringResource(R.string.carlink_settings_floating_switcher_permission_detail), R.drawable.carlink_ic_lock, true)
        }
    }
    // Diagnostics and setup open through navigation routes. Backup and restore call their actions
    // directly.
    GlassGroup(title = { SettingsGroupHeader(stringResource(R.string.carlink_settings_app_group)) }) { LinkRow(stringResource(R.string.carlink_settings_diagnostics), { actions.navigate(Route.DIAGNOSTICS) }, icon = R.drawable.carlink_ic_monitor_heart, detail = stringResource(R.string.carlink_settings_diagnostics_detail))
        GroupDivider()
        LinkRow(stringResource(R.string.carlink_settings_setup_again), { actions.navigate(Route.SETUP) }, icon = R.drawable.carlink_ic_restart_alt, detail = stringResource(R.string.carlink_settings_setup_again_detail))
        GroupDivider()
        LinkRow(stringResource(R.string.carlink_backup_action), actions::exportBackup, icon = R.drawable.carlink_ic_ios_share, detail = stringResource(R.string.carlink_backup_detail))
        GroupDivider()
        LinkRow(stringResource(R.string.carlink_restore_action), actions::importBackup, icon = R.drawable.carlink_ic_download, detail = stringResource(R.string.carlink_restore_detail))
    }
    GlassGroup(title = { SettingsGroupHeader(stringResource(R.string.carlink_settings_about_group)) }) {
        // String.format uses the device's default locale. The version name and code fill the
        // format string's placeholders in that order. Every tap is passed to onVersionTap.
        LinkRow(stringResource(R.string.carlink_settings_version), onVersionTap, icon = R.drawable.carlink_progress_activity, detail = String.format(stringResource(R.string.carlink_settings_version_format), BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE))
    }
}
