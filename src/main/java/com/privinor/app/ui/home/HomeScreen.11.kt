package com.privinor.app.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.privinor.app.R
import com.privinor.app.ui.components.QrCode
import com.privinor.app.ui.components.TertiaryButton
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.IonButton
import com.privinor.app.ui.theme.CarLinkExt
import com.privinor.app.ui.theme.CarLinkExtColors
import com.privinor.core.core.LinkNoticeKind

/** The hero's action row, one set of actions per [HomeMode]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HeroCopy(
    mode: HomeMode,
    ui: HomeUi,
    car: Boolean,
    actions: HomeActions,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    val link = ui.link
    val colors: CarLinkExtColors = CarLinkExt.colors
    val phone = connectingTargetPhone(ui)
    val engine = engineBrandName()

    FlowRow(modifier) {
        when (mode) {
            HomeMode.CONNECTED -> {
                IonButton(
                    text = stringResource(R.string.carlink_home_return, engine),
                    onClick = remember(actions) { { actions.home() } },
                    icon = R.drawable.carlink_ic_play_arrow_filled,
                )
                GlassButton(
                    text = stringResource(R.string.carlink_home_disconnect),
                    onClick = remember(actions) { { actions.disconnectAndroid() } },
                    icon = R.drawable.carlink_ic_link_off,
                )
            }
            HomeMode.CONNECTING -> {
                // The direct video action shows only for a NO_PICTURE notice; a null notice or any
                // other kind hides it.
                if (
                    link.notice?.kind ==
                    LinkNoticeKind.NO_PICTURE
                ) {
                    IonButton(
                        text =
                            stringResource(
                                R.string.carlink_home_direct_video_action,
                            ),
                        onClick =
                            remember(actions) {
                                { actions.openDirectSettings() }
                            },
                        icon =
                            R.drawable.carlink_ic_display_settings,
                    )
                }
                // Bluetooth settings are offered only while Android is waiting and the session
                // phone is not yet connected; once it connects the button goes away.
                if (androidWaiting(ui) && !sessionPhoneConnected(ui)) {
                    IonButton(
                        text =
                            stringResource(R.string.carlink_home_bluetooth_settings),
                        onClick =
                            remember(actions) {
                                { actions.openBluetoothSettings() }
                            },
                        icon = R.drawable.carlink_ic_bluetooth,
                    )
                }
                // Cancel is shown in every CONNECTING state, so the row is never empty here.
                GlassButton(
                    text = stringResource(R.string.carlink_home_cancel),
                    onClick = remember(actions) { { actions.stop() } },
                    icon = R.drawable.carlink_ic_close,
                )
            }
            HomeMode.READY_PHONE -> {
                // With no connecting target phone this mode shows no action at all.
                if (phone != null) {
                    IonButton(
                        text = stringResource(R.string.carlink_home_connect),
                        onClick = remember(actions, phone) { { actions.connect(phone) } },
                        icon = R.drawable.carlink_ic_link,
                    )
                }
            }
            HomeMode.CABLE_ONLY -> {
                // rememberSaveable keeps the dialog open across configuration changes; the state
                // lives only while this branch is composed, so leaving CABLE_ONLY and coming back
                // starts with it closed.
                var cableHelp by rememberSaveable { mutableStateOf(false) }
                IonButton(
                    text = stringResource(R.string.carlink_home_how_to_connect),
                    onClick = { cableHelp = true },
                    icon = R.drawable.carlink_ic_usb,
                )
                if (cableHelp) {
                    CableHelpDialog(
                        onDismiss = { cableHelp = false },
                    )
                }
            }
            HomeMode.FAILED -> {
                FailureActions(
                    link = link,
                    network = ui.network,
                    actions = actions,
                    repairPhone = failedPhone(ui).takeIf { offersRepair(link) },
                )
                TertiaryButton(
                    text = stringResource(R.string.carlink_report_action),
                    onClick = remember(actions) { { actions.report() } },
                    icon = R.drawable.carlink_ic_bug_report,
                )
                // The QR row and its dialog appear only while a report exists; if report turns
                // null, the expanded flag is dropped with it and the dialog closes.
                ui.report?.let { report ->
                    var expanded by rememberSaveable { mutableStateOf(false) }
                    if (expanded) {
                        ReportQrDialog(
                            report = report,
                            onDismiss = { expanded = false },
                        )
                    }
                    Row(
                        Modifier.clickable(
                            onClickLabel =
                                stringResource(
                                    R.string.carlink_home_report_expand,
                                ),
                            onClick = { expanded = true },
                        ),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        QrCode(
                            text = report.quickUrl,
                            size = if (car) 132.dp else 112.dp,
                            contentDescription =
                                stringResource(
                                    R.string.carlink_report_qr_a11y,
                                ),
                        )
                        Text(
                            text =
                                stringResource(
                                    R.string.carlink_home_report_scan,
                                ),
                            modifier = Modifier.widthIn(max = 220.dp),
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.onSurfaceTertiary,
                        )
                    }
                }
            }
            HomeMode.PERMISSION ->
                IonButton(
                    text = stringResource(R.string.carlink_home_permission_action),
                    onClick = remember(actions) { { actions.requestPermission() } },
                    icon = R.drawable.carlink_ic_check,
                )
            HomeMode.BLUETOOTH_OFF ->
                IonButton(
                    text = stringResource(R.string.carlink_home_bt_off_action),
                    onClick = remember(actions) { { actions.requestBluetooth() } },
                    icon = R.drawable.carlink_ic_bluetooth,
                )
            HomeMode.NOT_ANSWERING -> {
                IonButton(
                    text = stringResource(R.string.carlink_home_try_again),
                    onClick = remember(actions) { { actions.tryAgain() } },
                    icon = R.drawable.carlink_ic_refresh,
                )
                // This cancel calls stopAnswering, not stop as the CONNECTING cancel does.
                GlassButton(
                    text = stringResource(R.string.carlink_home_cancel),
                    onClick = remember(actions) { { actions.stopAnswering() } },
                    icon = R.drawable.carlink_ic_close,
                )
            }
            // When bluetoothViaModule is true this mode leaves the row empty.
            HomeMode.READY_EMPTY -> {
                // No pairing button when Bluetooth goes through the module.
                if (!ui.bluetoothViaModule) {
                    GlassButton(
                        text = stringResource(R.string.carlink_home_pair_action),
                        onClick = remember(actions) { { actions.pairPhone() } },
                        icon = R.drawable.carlink_ic_bluetooth,
                    )
                }
            }
        }
    }
}
