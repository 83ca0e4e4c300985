package com.privinor.app.ui.settings

import android.annotation.SuppressLint
import android.os.Build
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privinor.app.R
import com.privinor.app.ui.ConnectionPrefs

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
        // The divider sits inside the condition, so the group never ends with a divider when the
        // link is hidden.
        GroupDivider()
        LinkRow(
            stringResource(R.string.carlink_settings_autostart_permission),
            actions::goAutostartPermission,
            stringResource(R.string.carlink_settings_autostart_permission_detail),
            R.drawable.carlink_ic_lock, warn = true,
        )
    }
}

/**
 * BatteryLife is lint's check on asking to ignore battery optimizations, which the second row can
 * do.
 */
@SuppressLint("BatteryLife", "AppCompatMethod")
@Composable
fun ColumnScope.AutostartPage(ui: SettingsUi) {
    // The page reports which of the permissions needed for a boot-time start
    // are still missing.
    SecondaryPageHeader(titleRes = R.string.carlink_settings_item_autostart, subtitleRes = R.string.carlink_settings_autostart_sub)

    // Read once and shared by both rows, so every unmet requirement shows the same status text.
    val missing = stringResource(R.string.carlink_settings_autostart_missing)
    GroupTitle(stringResource(R.string.carlink_settings_autostart_needed))
    SettingsCard {
        // The status text and the warning style both follow overlayAllowed, so the row is only
        // highlighted while the permission is missing.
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
        val ignoring = ui.batteryIgnoringOptimizations
        // Once the app is exempt, tapping opens the battery optimization settings so the user can
        // review it, rather than asking for the exemption again.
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
