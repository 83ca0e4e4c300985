package com.privinor.app.ui.setup

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privinor.app.R
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.IonButton
import com.privinor.core.connection.PairingSession
import com.privinor.core.core.LinkProblem
import com.privinor.core.core.LinkStage
import com.privinor.core.core.LinkState
import com.privinor.core.core.PhoneKind

// Pairing action buttons of the setup flow: at most one primary action for the current
// state, then the "other phone" and cable/wireless switches while not yet connected.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PairActions(
    session: LinkState?, problem: LinkProblem?, fix: Pair<Int, Int>?,
    actions: SetupActions, ui: SetupUi,
) {
    FlowRow {
        when {
            // Branch order sets priority: only the first matching branch shows a primary action,
            // so a connected session hides even problem fixes.
            session?.stage == LinkStage.CONNECTED -> Unit
            problem == LinkProblem.EXTERNAL_BLUETOOTH || problem == LinkProblem.EXTERNAL_MODULE -> Unit
            // A problem with no fix entry falls through, so a failed session still offers retry.
            problem != null && fix != null ->
                IonButton(stringResource(fix.first), onClick = { actions.fix(problem) }, icon = fix.second)
            session?.stage == LinkStage.FAILED ->
                IonButton(stringResource(R.string.carlink_home_try_again), onClick = actions::retry, icon = R.drawable.carlink_ic_refresh)
            // In cable mode neither the Bluetooth nor the phone-kind prompt appears.
            ui.cable -> Unit
            // Once a phone is known, Bluetooth being off falls through to the kind check.
            ui.pairing is PairingSession.State.BluetoothOff && ui.phone == null ->
                IonButton(stringResource(R.string.carlink_setup_pair_bt_on), onClick = actions::openBluetoothSettings, icon = R.drawable.carlink_ic_bluetooth)
            ui.phone?.kind == PhoneKind.UNKNOWN -> {
                IonButton(stringResource(R.string.carlink_home_kind_iphone), onClick = { actions.setKind(PhoneKind.IPHONE) }, icon = R.drawable.carlink_ic_phone_iphone)
                GlassButton(stringResource(R.string.carlink_home_kind_android), onClick = { actions.setKind(PhoneKind.ANDROID) }, icon = R.drawable.carlink_ic_phone_android)
            }
            else -> Unit
        }
        // A null session counts as not connected, so the switches show before any session exists.
        val connected = (session?.stage ?: null) == LinkStage.CONNECTED
        if (!connected) {
            if (ui.phone != null) GlassButton(stringResource(R.string.carlink_setup_pair_other), onClick = actions::other, icon = R.drawable.carlink_ic_close)
            // The switch offers the mode not in use.
            if (ui.cable) {
                GlassButton(stringResource(R.string.carlink_setup_pair_wireless), onClick = { actions.useCable(false) }, icon = R.drawable.carlink_ic_bluetooth)
            } else {
                GlassButton(stringResource(R.string.carlink_setup_pair_cable), onClick = { actions.useCable(true) }, icon = R.drawable.carlink_ic_usb)
            }
        }
    }
}
