/*
 * Renders the home screen from a HomeUi state and forwards every user choice through HomeActions
 * callbacks. HomeContent derives a display mode and picks one background layer. Over it sits a
 * scrolling column of hero text, one or two dials and, in failure mode, recovery buttons. HeroText
 * and HeroCopy turn the mode into headline and support strings via ui.copy. FailureActions maps
 * the failed LinkState to a fixed-priority set of buttons. WifiPasswordDialog stands apart: it
 * keeps its own SSID and password state and calls onSave only when both pass validation.
 */
package com.privinor.app.ui.home

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsControllerCompat
import com.privinor.app.R
import com.privinor.app.ui.NetworkPreview
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.IonButton
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.core.Engine
import com.privinor.core.core.LinkFailure
import com.privinor.core.core.LinkState
import com.privinor.core.core.Transport
import com.privinor.core.detect.PairedPhone

/**
 * Root of the screen. It keeps no state of its own beyond the column's scroll position: it reads
 * everything from ui and reports taps only through actions.
 */
@Composable
fun HomeContent(
    ui: HomeUi,
    actions: HomeActions,
) {
    // mode drives every later branch: the headline copy, the dial state and whether failure
    // buttons appear.
    val mode = homeMode(ui)
    // native needs private streaming plus either a connected link or live playback. For example,
    // privateStream true with mode Idle and nothing playing gives false, so the normal backdrop is
    // kept.
    val native = ui.privateStream && (mode == HomeMode.Connected || isLivePlaying(ui))
    val view = LocalView.current
    // Keyed on native, so the status-bar update runs once per change rather than on every
    // recomposition. On the black native backdrop light appearance is turned off, so the icons
    // turn light. If the view's context isn't an Activity, the safe cast yields null and nothing
    // changes.
    LaunchedEffect(native) { (view.context as? Activity)?.window?.let { WindowInsetsControllerCompat(it, view).isAppearanceLightStatusBars = !native } }

    Box(
        modifier = Modifier.fillMaxSize()
            .homeBackdrop(ui.headUnit, if (native) CarlinkBlack else null)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // Only counts of 1 and 2 get centered layouts; any other count falls back to a
        // start-aligned column with a single dial.
        val dials = ui.head.dials
        val single = dials == 1
        val twin = dials == 2
        // Any status other than Idle counts as streaming.
        val streaming = ui.home.status !is StageStatus.Idle

        // Exactly one background layer is chosen, first match wins. Native comes first: only a
        // veil while recovering, otherwise nothing over the black backdrop. Then an active stream
        // stage, then the provider logo effect for private streaming, else the ambient visual.
        when {
            native -> {
                if (ui.recovering) RecoveringVeil()
            }
            streaming -> StreamingStage(ui)
            ui.privateStream -> {
                providerLogoRainIfAvailable(ui)
            }
            else -> Ambient(ui.visual.config)
        }

        // Drawn after the background layer, so it sits on top. Scrolling keeps the hero text,
        // dials and failure buttons reachable on short screens.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 32.dp, vertical = 40.dp),
            horizontalAlignment = if (single || twin) Alignment.CenterHorizontally else Alignment.Start,
        ) {
            // Copy is compact on a single-dial head unit or during any stage. The step layout is
            // used only for a Stage while androidWaiting(ui) holds.
            HeroText(mode, ui, actions, dense = single || mode is HomeMode.Stage, steps = mode is HomeMode.Stage && androidWaiting(ui), centered = single || twin)
            Spacer(Modifier.height(36.dp))

            // Only the single-dial layout adds a settings button under the dial.
            if (single) {
                HomeDial(mode, ui, Modifier.align(Alignment.CenterHorizontally))
                Spacer(Modifier.height(36.dp))
                Button(
                    onClick = actions.openSettings,
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(containerColor = CarLinkTokens.colors.brandRed, contentColor = Color.White),
                ) { Text(stringResource(R.string.carlink_home_settings), maxLines = 1, overflow = TextOverflow.Ellipsis) }
            } else {
                // A dial given a phone is drawn in HomeMode.Idle; only a null phone makes it show
                // the current mode.
                val dial: @Composable (PairedPhone?) -> Unit = { phone ->
                    HomeDial(if (phone == null) mode else HomeMode.Idle, ui, Modifier)
                }
                // Side-by-side dials need two dials with split off. With split set, a two-dial
                // unit still shows one dial.
                if (twin && !ui.split) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(40.dp)) {
                        Box(Modifier.weight(1f), Alignment.Center) { dial(ui.head.wiredPhone) }
                        Box(Modifier.weight(1f), Alignment.Center) { dial(ui.head.wirelessPhone) }
                    }
                } else {
                    // Passing null makes this dial reflect the current mode.
                    dial(null)
                }
            }

            // Failure buttons appear only in Failure mode, below the dials, and use the failed
            // link, the network preview and the repair phone from home state.
            if (mode is HomeMode.Failure) {
                Spacer(Modifier.height(28.dp))
                FailureActions(mode.link, ui.home.network, actions, ui.home.repairPhone)
            }
        }
    }
}

/**
 * Lays out HeroCopy. With steps, its lines get 10dp spacing in an inner column; otherwise HeroCopy
 * emits straight into this column.
 */
@Composable
private fun HeroText(
    mode: HomeMode,
    ui: HomeUi,
    actions: HomeActions,
    dense: Boolean,
    steps: Boolean,
    centered: Boolean,
) {
    Column(
        horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
        modifier = Modifier.fillMaxWidth(),
    ) {
        val content: @Composable ColumnScope.() -> Unit = {
            HeroCopy(mode, ui, actions, dense, steps, centered)
        }
        // content is a ColumnScope extension, so calling content() here runs it in the outer
        // Column's scope.
        if (steps) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
        } else {
            content()
        }
    }
}

/**
 * Shows a headline, a support line and at most one mode-specific note, all string resources chosen
 * by ui.copy for the given mode.
 */
@Composable
private fun ColumnScope.HeroCopy(
    mode: HomeMode,
    ui: HomeUi,
    actions: HomeActions,
    dense: Boolean,
    steps: Boolean,
    centered: Boolean,
) {
    val textAlign = if (centered) TextAlign.Center else TextAlign.Start
    val scheme = MaterialTheme.colorScheme
    Text(
        text = stringResource(ui.copy.headline(mode)),
        style = MaterialTheme.typography.titleLarge,
        color = scheme.onSurface,
        textAlign = textAlign,
    )
    // dense shrinks both this gap and the support text style.
    Spacer(Modifier.height(if (dense) 6.dp else 10.dp))
    if (steps) {
        // In step mode the support string is formatted with the linked phone's name, so that
        // resource must take one argument; the other branch passes none.
        Text(stringResource(ui.copy.support(mode), ui.home.link.phoneName), style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant, textAlign = textAlign)
    } else {
        // When not centered, the support text is limited to the scrollMax token width instead of
        // the full row.
        Text(
            text = stringResource(ui.copy.support(mode)),
            style = if (dense) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge,
            color = scheme.onSurfaceVariant,
            modifier = if (centered) Modifier else Modifier.width(CarLinkTokens.dimens.scrollMax),
            textAlign = textAlign,
        )
    }

    // Exhaustive over the four modes; Connected and Idle add nothing.
    when (mode) {
        is HomeMode.Failure -> { Spacer(Modifier.height(12.dp)); Text(stringResource(R.string.carlink_failure_recovery_status), style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant) }
        is HomeMode.Stage -> {
            // The wireless hint is added only while waiting for a transport and only when the
            // network preview is Ready.
            if (mode.stage == StageKind.WaitingTransport && ui.home.network is NetworkPreview.Ready) {
                Spacer(Modifier.height(10.dp))
                Text(stringResource(R.string.carlink_home_transport_wireless), style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant)
            }
        }
        is HomeMode.Connected, is HomeMode.Idle -> Unit
    }
}

/**
 * Picks recovery buttons for a failed link. Branches are checked top to bottom and the first match
 * wins, so order sets priority: a specific failure code beats the engine, and the engine beats the
 * transport. For example, a CarPlay link over wireless gets the CarPlay row, never a generic
 * wireless row.
 */
@Composable
private fun FailureActions(link: LinkState, network: NetworkPreview, actions: HomeActions, repairPhone: PairedPhone?) {
    // Only phone's needsPair flag is read below, and the phone may be null.
    val phone = linkPhone(link, repairPhone)
    when {
        // Throughout this method, each "use wireless" or wireless-related button is hidden when
        // CarLinkTransport.wiredOnly is set.
        link.failure == LinkFailure.NO_ANDROID_AUTO_PHONE -> {
            OutlinedButton(onClick = actions.retryConnection) { Text(stringResource(R.string.carlink_home_retry), maxLines = 1, overflow = TextOverflow.Ellipsis) }
            if (!CarLinkTransport.wiredOnly) TextButton(onClick = actions.retryWireless) { Text(stringResource(R.string.carlink_home_use_wireless), maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        // Both Android Auto buttons call actions.pairPhone, the wired replug one and the pair one;
        // only the label differs.
        link.engine == Engine.ANDROID_AUTO ->
            if (link.transport == Transport.WIRED) {
                OutlinedButton(onClick = actions.pairPhone) { Text(stringResource(R.string.carlink_home_replug), maxLines = 1, overflow = TextOverflow.Ellipsis) }
                if (!CarLinkTransport.wiredOnly) TextButton(onClick = actions.retryWireless) { Text(stringResource(R.string.carlink_home_use_wireless), maxLines = 1, overflow = TextOverflow.Ellipsis) }
            } else {
                OutlinedButton(onClick = actions.pairPhone) { Text(stringResource(R.string.carlink_home_pair_phone), maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        // The CarPlay row uses retryCarPlay rather than the generic retry callbacks, and shows
        // regardless of transport.
        link.engine == Engine.CARPLAY ->
            androidx.compose.foundation.layout.FlowRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                TextButton(onClick = actions.retryCarPlay) { Text(stringResource(R.string.carlink_home_retry), maxLines = 1, overflow = TextOverflow.Ellipsis) }
                TextButton(onClick = actions.reselectPhone) { Text(stringResource(R.string.carlink_home_choose_another), maxLines = 1, overflow = TextOverflow.Ellipsis) }
                TextButton(onClick = actions.editNetwork) { Text(stringResource(R.string.carlink_home_edit_saved_wifi), maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        link.engine == Engine.NATIVE_PHONE -> TextButton(onClick = actions.repairNativePhone) { Text(stringResource(R.string.carlink_native_phone_repair), maxLines = 1, overflow = TextOverflow.Ellipsis) }
        // A null phone counts as not needing pairing here, since null != true. So a wireless link
        // with no phone lands in this row.
        link.transport == Transport.WIRELESS && phone?.needsPair != true ->
            androidx.compose.foundation.layout.FlowRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                TextButton(onClick = actions.retryWireless) { Text(stringResource(R.string.carlink_home_retry), maxLines = 1, overflow = TextOverflow.Ellipsis) }
                TextButton(onClick = actions.reselectPhone) { Text(stringResource(R.string.carlink_home_choose_another), maxLines = 1, overflow = TextOverflow.Ellipsis) }
                TextButton(onClick = actions.editNetwork) { Text(stringResource(R.string.carlink_home_edit_saved_wifi), maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        // Wired failures always offer a cable retry; the switch-to-wireless, reselect and
        // network-edit buttons need wireless to be allowed.
        link.transport == Transport.WIRED ->
            androidx.compose.foundation.layout.FlowRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                TextButton(onClick = actions.retryWired) { Text(stringResource(R.string.carlink_home_retry_cable), maxLines = 1, overflow = TextOverflow.Ellipsis) }
                if (!CarLinkTransport.wiredOnly) {
                    TextButton(onClick = actions.openWiFiSettings) { Text(stringResource(R.string.carlink_home_switch_wireless_qr), maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    TextButton(onClick = actions.reselectPhone) { Text(stringResource(R.string.carlink_home_choose_another), maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    TextButton(onClick = actions.editNetwork) { Text(stringResource(R.string.carlink_home_edit_saved_wifi), maxLines = 1, overflow = TextOverflow.Ellipsis) }
                }
            }
        // Reached only by links not matched above whose phone is flagged for pairing.
        phone?.needsPair == true -> OutlinedButton(onClick = actions.pairPhone) { Text(stringResource(R.string.carlink_home_pair_phone), maxLines = 1, overflow = TextOverflow.Ellipsis) }
        link.transport == Transport.WIRELESS ->
            androidx.compose.foundation.layout.FlowRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                TextButton(onClick = actions.retryWireless) { Text(stringResource(R.string.carlink_home_retry), maxLines = 1, overflow = TextOverflow.Ellipsis) }
                TextButton(onClick = actions.reselectPhone) { Text(stringResource(R.string.carlink_home_choose_another), maxLines = 1, overflow = TextOverflow.Ellipsis) }
                TextButton(onClick = actions.editNetwork) { Text(stringResource(R.string.carlink_home_edit_saved_wifi), maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        else -> androidx.compose.foundation.layout.FlowRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Fallback for every other link: a generic connection retry, plus wireless unless
            // wiredOnly is set.
            TextButton(onClick = actions.retryConnection) { Text(stringResource(R.string.carlink_home_retry), maxLines = 1, overflow = TextOverflow.Ellipsis) }
            if (!CarLinkTransport.wiredOnly) TextButton(onClick = actions.retryWireless) { Text(stringResource(R.string.carlink_home_use_wireless), maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
}

// MARK: - Wi-Fi password dialog

@Composable
internal fun WifiPasswordDialog(
    knownSsid: String?,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Seeded from knownSsid, or empty when it is null. remember has no key, so a later change to
    // knownSsid doesn't reset this field while the dialog stays composed.
    var ssid by remember { mutableStateOf(knownSsid.orEmpty()) }
    var password by remember { mutableStateOf("") }
    var revealed by remember { mutableStateOf(false) }
    // Validation trims the SSID, so whitespace alone is rejected, but onSave receives the SSID
    // untrimmed.
    val ssidOk = ssid.trim().isNotEmpty()
    // At least 8 characters by length. For example, "abc" (3) fails and "abcdefgh" (8) passes.
    val passwordOk = password.length >= 8
    val valid = ssidOk && passwordOk
    // The error shows only once typing starts. An empty password is invalid but not flagged, while
    // "abc" shows the too-short message.
    val showError = password.isNotEmpty() && !passwordOk

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.carlink_home_wifi_dialog_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(CarLinkTokens.dimens.targetGap)) {
                Text(stringResource(R.string.carlink_home_wifi_dialog_body), color = scheme.onSurfaceVariant)
                // The SSID field appears only when no SSID was supplied; a known SSID is saved as
                // given, without editing.
                if (knownSsid == null) {
                    OutlinedTextField(
                        value = ssid,
                        onValueChange = { ssid = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.carlink_home_phone_wifi)) },
                        singleLine = true,
                        shape = RoundedCornerShape(20.dp),
                    )
                }
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.carlink_home_wifi_password)) },
                    singleLine = true,
                    isError = showError,
                    visualTransformation = if (revealed) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    shape = RoundedCornerShape(20.dp),
                    supportingText = if (showError) ({ Text(stringResource(R.string.carlink_home_wifi_password_short)) }) else null,
                    trailingIcon = {
                        TextButton(onClick = { revealed = !revealed }) {
                            // The label matches the current state: hide while the text is
                            // revealed, show while it is masked.
                            Text(stringResource(if (revealed) R.string.carlink_settings_wifi_hide else R.string.carlink_settings_wifi_show))
                        }
                    },
                )
            }
        },
        confirmButton = {
            IonButton(
                stringResource(R.string.carlink_home_same_wifi_save),
                {
                    // With invalid input the save button does nothing, and the dialog stays open
                    // because onDismiss isn't called from here.
                    if (valid) onSave(ssid, password)
                },
                Modifier,
                R.drawable.carlink_ic_check,
            )
        },
        dismissButton = { GlassButton(stringResource(R.string.carlink_home_cancel), onDismiss) },
    )
}
