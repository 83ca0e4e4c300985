package com.privinor.app.ui.settings

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.privinor.app.R
import com.privinor.app.ui.home.ForgetRepairDialog
import com.privinor.app.ui.premium.GlassCard
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.detect.PairedPhone

// Connection essentials group of the settings page: Bluetooth, permissions and,
// when phones are paired, the forget-and-repair flow.
@Composable
private fun ColumnScope.ConnectionEssentialsContent(actions: SettingsActions, ui: SettingsUi) {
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
        onClick = actions::openPermissionSettings,
        detail = stringResource(R.string.carlink_settings_permissions_detail),
        icon = R.drawable.carlink_ic_lock,
        true,
    )
    if (ui.phones.isNotEmpty()) {
        // Saved across configuration changes, but declared inside the check: once the phone list
        // empties, the flag leaves composition and the dialog starts closed when phones reappear.
        var repairing by rememberSaveable { mutableStateOf(false) }
        GroupDivider()
        LinkRow(
            title = stringResource(R.string.carlink_repair_action),
            onClick = { repairing = true },
            detail = stringResource(R.string.carlink_repair_settings_detail),
            icon = R.drawable.carlink_ic_bluetooth_searching,
        )
        if (repairing) {
            ForgetRepairDialog(
                ui.phones,
                null,
                onForget = { phone: PairedPhone ->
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
    GlassCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(rowPadding)) {
        BoxWithConstraints {
            // Here this is the BoxWithConstraintsScope, giving the content the card's measured
            // constraints.
            pausedCardConstraintsContent(onResume, colors, this)
        }
    }
}
