package com.privinor.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privinor.app.R
import com.privinor.app.ui.ConnectionPrefs
import com.privinor.core.settings.ConnectionMethod

// ── Connection ────────────────────────────────────────────────────────────────

@Composable
private fun ColumnScope.connectionEssentialsContent(
    method: ConnectionMethod,
    openSheet: (SheetKey) -> Unit,
    ui: SettingsUi,
    actions: SettingsActions,
    c: ConnectionPrefs,
) {
    // This row is always shown, so each optional row below can start with its own divider and
    // dividers only ever fall between rows.
    ChoiceRow(
        title = stringResource(R.string.carlink_settings_method),
        summary = connectionMethodLabel(method),
        onClick = { openSheet(SheetKey.of(EssentialSheet.CONNECTION_METHOD)) },
        detail = stringResource(R.string.carlink_settings_method_detail),
        iconRes = methodIcon(method),
    )

    // The car-hotspot row appears for Automatic and Car hotspot.
    if (method == ConnectionMethod.AUTOMATIC || method == ConnectionMethod.CAR_HOTSPOT) {
        // An empty SSID shows the "not set" label instead of a blank summary.
        GroupDivider()
        ChoiceRow(
            title = stringResource(R.string.carlink_settings_hotspot),
            summary = ui.unified.carHotspot.ssid.ifEmpty { stringResource(R.string.carlink_settings_not_set) },
            onClick = { openSheet(SheetKey.of(EssentialSheet.CAR_HOTSPOT)) },
            detail = stringResource(R.string.carlink_settings_hotspot_detail),
            iconRes = R.drawable.carlink_ic_wifi_tethering,
        )
    }

    // The same-Wi-Fi row appears for Automatic and Same Wi-Fi.
    if (method == ConnectionMethod.AUTOMATIC || method == ConnectionMethod.SAME_WIFI) {
        GroupDivider()
        ChoiceRow(
            title = stringResource(R.string.carlink_settings_same_wifi),
            summary = ui.unified.homeWifi.ssid.ifEmpty { stringResource(R.string.carlink_settings_not_set) },
            onClick = { openSheet(SheetKey.of(EssentialSheet.SAME_WIFI)) },
            detail = stringResource(R.string.carlink_settings_same_wifi_detail),
            iconRes = R.drawable.carlink_ic_wifi,
        )
        // Advanced option, shown only for the Same Wi-Fi method.
        if (ui.unified.showAdvanced && method == ConnectionMethod.SAME_WIFI) {
            // This row sits inside the Automatic/Same Wi-Fi block, but the extra method check
            // hides it for Automatic.
            GroupDivider()
            SwitchRow(
                title = stringResource(R.string.carlink_settings_same_wifi_wired),
                checked = ui.unified.sameWifiWired,
                onCheckedChange = { on ->
                    actions.update { it.copy(sameWifiWired = on) }
                },
                detail = stringResource(R.string.carlink_settings_same_wifi_wired_detail),
                iconRes = R.drawable.carlink_ic_wifi,
            )
        }
    }

    // Advanced option on head units whose stereo Bluetooth is external.
    if (ui.unified.showAdvanced && ui.stereoBluetoothExternal) {
        GroupDivider()
        val detail = stringResource(R.string.carlink_settings_external_bt_detail)
        SwitchRow(
            title = stringResource(R.string.carlink_settings_external_bt),
            checked = c.wirelessOnExternalBluetooth,
            onCheckedChange = actions::setWirelessOnExternalBluetooth,
            // FYT units get an extra note under the detail text.
            detail = if (ui.stereoBluetoothFyt) {
                // The FYT note goes on its own line under the shared detail text.
                detail + "\n" + stringResource(R.string.carlink_settings_external_bt_fyt_note)
            } else {
                detail
            },
            iconRes = R.drawable.carlink_ic_bluetooth,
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
            iconRes = R.drawable.carlink_ic_lock,
        )

        GroupDivider()
        SwitchRow(
            title = stringResource(R.string.carlink_settings_auto_hotspot),
            checked = c.autoCarHotspot,
            onCheckedChange = actions::setAutoCarHotspot,
            detail = stringResource(R.string.carlink_settings_auto_hotspot_detail),
            iconRes = R.drawable.carlink_ic_wifi,
        )
    }

    // Android Auto on the head-unit screen; the toggle is disabled where it cannot run.
    if (ui.unified.showAdvanced && c.androidAutoInstalled) {
        GroupDivider()
        // The switch shows off whenever Android Auto cannot run on the car, even if the stored
        // preference is on. The preference itself is left unchanged, so it shows again once
        // running becomes possible.
        SwitchRow(
            title = stringResource(R.string.carlink_settings_aa_on_screen),
            checked = c.androidAutoOnScreen && c.androidAutoCanRunCar,
            onCheckedChange = actions::setAndroidAutoOnScreen,
            enabled = c.androidAutoCanRunCar,
            detail = stringResource(
                if (c.androidAutoCanRunCar) R.string.carlink_settings_aa_on_screen_detail
                else R.string.carlink_settings_aa_on_screen_unsupported,
            ),
            iconRes = R.drawable.carlink_ic_android,
        )
    }

}
