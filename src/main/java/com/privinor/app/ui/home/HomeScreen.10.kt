package com.privinor.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setLiveRegion
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.offersAndroidAutoOnScreen
import com.privinor.app.ui.components.engineName
import com.privinor.app.ui.components.formatElapsed
import com.privinor.app.ui.components.isolate
import com.privinor.app.ui.components.rememberElapsedMillis
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.ProgressLine
import com.privinor.app.ui.premium.TellTale
import com.privinor.app.ui.premium.TransportBadge
import com.privinor.app.ui.premium.TransportInline
import com.privinor.app.ui.premium.transportIcon
import com.privinor.app.ui.premium.wirelessPathName
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.UiProfile
import com.privinor.core.core.Engine
import com.privinor.core.core.Transport

/**
 * Hero block of the home screen: eyebrow, title, transport badge, body, notices,
 * progress line and the action rows for the current [HomeMode].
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
    val dimens = CarLinkTokens.dimens
    val colors = CarLinkTokens.colors
    val c = MaterialTheme.colorScheme
    val car = CarLinkTokens.profile == UiProfile.CAR
    // One gap between the hero's sections; wider when not dense.
    val sectionGap = if (dense) dimens.gutter else dimens.gutter * 1.5f
    val align = if (centered) TextAlign.Center else TextAlign.Start
    val link = ui.home.link
    val engine = link.engine
    // Empty when the link has no engine, so engine-formatted titles still render with a blank name
    // rather than failing.
    val engineName = engine?.let { engineName(it) } ?: ""
    // The link's phone name, else the default phone's, else the generic "iPhone" label.
    val phone = ui.home.defaultPhone
    val phoneName = isolate(
        link.phoneName ?: phone?.name ?: stringResource(R.string.carlink_home_kind_iphone),
    )
    // Null unless the mode is READY_PHONE and the remembered usual path equals the current network
    // path, so the "usually" line never describes a different network than the one in use.
    val usual = ui.usual?.takeIf { mode == HomeMode.READY_PHONE && it.path == ui.network?.path }

    TellTale(
        text = stringResource(
            when (mode) {
                HomeMode.CONNECTED -> R.string.carlink_home_eyebrow_connected
                HomeMode.CONNECTING -> R.string.carlink_home_eyebrow_connecting
                HomeMode.FAILED, HomeMode.BLUETOOTH_OFF -> R.string.carlink_home_eyebrow_problem
                HomeMode.PERMISSION -> R.string.carlink_home_eyebrow_setup
                HomeMode.NOT_ANSWERING -> R.string.carlink_home_eyebrow_not_answering
                else -> R.string.carlink_home_eyebrow_ready
            },
        ),
        color = modeColor(mode),
        pulse = !dense,
    )

    Spacer(Modifier.height(if (dense) 12.dp else if (car) 28.dp else 18.dp))

    val (head, body) = when (mode) {
        HomeMode.CONNECTED -> {
            val startedAt = ui.home.connectedSince
            // Called only inside the CONNECTED branch, so the elapsed ticker runs just while
            // connected. It counts from connectedSince, not from when this screen appeared.
            val elapsed by rememberElapsedMillis(startedAt)
            stringResource(R.string.carlink_home_connected_title, engineName) to
                stringResource(
                    R.string.carlink_home_connected_body,
                    phoneName,
                    pathName(ui.network?.path, link.transport),
                    formatElapsed(elapsed),
                )
        }
        // Order matters here. A head-unit server wait wins over everything. Without an Android
        // wait, the generic connecting body shows. With one, the body asks for Bluetooth until the
        // session phone connects, then switches to the wireless wording.
        HomeMode.CONNECTING -> stringResource(R.string.carlink_home_connecting_title, engineName) to
            when {
                headUnitServer(ui) -> stringResource(R.string.carlink_home_server_waiting, phoneName)
                !androidWaiting(ui) -> stringResource(R.string.carlink_home_connecting_body, phoneName)
                !sessionPhoneConnected(ui) -> stringResource(R.string.carlink_home_connecting_connect_bluetooth, phoneName)
                else -> stringResource(R.string.carlink_home_connecting_android_wireless, phoneName)
            }
        HomeMode.READY_PHONE -> stringResource(
            R.string.carlink_home_ready_phone_title,
            phoneName,
        ) to
            stringResource(
                R.string.carlink_home_ready_phone_body,
                phone?.kind?.engine?.let { engineName(it) } ?: "",
                pathName(ui.network?.path, Transport.WIRELESS),
            )
        HomeMode.READY_EMPTY -> stringResource(R.string.carlink_home_ready_title) to
            stringResource(
                if (ui.bluetoothViaModule) R.string.carlink_home_ready_module_body else R.string.carlink_home_ready_body,
            )
        HomeMode.CABLE_ONLY -> stringResource(R.string.carlink_home_cable_only_title) to
            stringResource(R.string.carlink_home_cable_only_body)
        HomeMode.FAILED -> failureCopy(link)
        HomeMode.PERMISSION -> stringResource(R.string.carlink_home_permission_title) to
            stringResource(R.string.carlink_home_permission_body)
        HomeMode.BLUETOOTH_OFF -> stringResource(R.string.carlink_home_bt_off_title) to
            stringResource(R.string.carlink_home_bt_off_body)
        HomeMode.NOT_ANSWERING -> {
            val usb = link.transport == Transport.USB
            stringResource(
                if (usb || link.engine != Engine.CARPLAY) {
                    R.string.carlink_home_not_answering_title
                } else {
                    R.string.carlink_home_not_answering_title_iphone
                },
            ) to
                stringResource(
                    when {
                        // USB is tested first, so a cable link never shows the server-waiting
                        // body. The else branch also catches a null engine.
                        usb -> R.string.carlink_home_not_answering_body_usb
                        headUnitServer(ui) -> R.string.carlink_home_server_waiting
                        link.engine == Engine.ANDROID_AUTO -> R.string.carlink_home_not_answering_body_android
                        else -> R.string.carlink_home_not_answering_body_iphone
                    },
                    phoneName,
                )
        }
    }

    // Longer titles step down the display scale.
    val headStyle = when {
        // Thresholds are in characters: a 14-character title stays displayLarge, 15 to 26 uses
        // displayMedium, and 27 or more drops to displaySmall.
        head.length <= 14 -> MaterialTheme.typography.displayLarge
        head.length <= 26 -> MaterialTheme.typography.displayMedium
        else -> MaterialTheme.typography.displaySmall
    }.copy(
        lineBreak = LineBreak.Heading,
    )
    Text(
        text = head,
        color = c.onSurface,
        textAlign = align,
        style = headStyle,
        modifier =
            Modifier.semantics {
                heading()
                // Polite live region, so a title change (for example connecting to connected) is
                // announced without interrupting current speech.
                liveRegion = LiveRegionMode.Polite
            },
    )
    // Transport badge on the active link: glyph plus the transport phrase.
    if (link.transport != null &&
        (mode == HomeMode.CONNECTING || mode == HomeMode.NOT_ANSWERING || mode == HomeMode.CONNECTED)
    ) {
        val transport = link.transport
        Spacer(Modifier.height(if (car) 18.dp else 12.dp))
        val usb = transport == Transport.USB
        val base =
            when {
                usb && mode == HomeMode.CONNECTED -> R.string.carlink_transport_connected_cable
                usb -> R.string.carlink_transport_connecting_cable
                mode == HomeMode.CONNECTED -> R.string.carlink_transport_connected_wireless
                else -> R.string.carlink_transport_connecting_wireless
            }
        // Cable links carry no wireless path. This leaves the phrase without a path suffix and
        // passes null to transportIcon.
        val path = if (usb) null else ui.network?.path
        var text = stringResource(base)
        val iconRes = transportIcon(transport, path)
        // A wireless path is appended to the transport phrase via carlink_transport_with_path.
        if (path != null) text = stringResource(R.string.carlink_transport_with_path, text, wirelessPathName(path))
        TransportBadge(
            icon = iconRes,
            label = text,
            color = if (mode == HomeMode.CONNECTED) colors.success else modeColor(mode),
        )
    }
    Spacer(Modifier.height(if (car) 16.dp else 10.dp))
    Text(
        text = body,
        color = c.onSurfaceVariant,
        textAlign = align,
        // Body copy uses paragraph line breaking.
        style = MaterialTheme.typography.bodyLarge.copy(lineBreak = LineBreak.Paragraph),
        modifier =
            Modifier.widthIn(
                max =
                    if (car) {
                        760.dp
                    } else {
                        520.dp
                    },
            ),
    )
    // The contextual notice, shown only while connecting.
    if (mode == HomeMode.CONNECTING) {
        // Nothing is drawn, not even the spacer, when noticeText returns null.
        noticeText(link)?.let { notice ->
            Spacer(Modifier.height(if (car) 18.dp else 12.dp))
            NoticeLine(text = notice, icon = noticeIcon(link))
        }
    }
    // The "usually this way" line (READY_PHONE only, when the usual path is the current one).
    usual?.let { u ->
        Spacer(Modifier.height(if (car) 14.dp else 8.dp))
        TransportInline(
            icon = R.drawable.carlink_ic_schedule,
            text = usualText(u),
            color = colors.onSurfaceTertiary,
        )
    }

    // The failed stage, marked inside the progress row.
    if (mode == HomeMode.FAILED) {
        // The failure progress row appears only when failedStep can place the failure. Otherwise
        // FAILED shows title and body alone.
        failedStep(link)?.let { f ->
            Spacer(Modifier.height(sectionGap))
            ProgressLine(
                names = failureStepNames(link.transport),
                active = f,
                failed = true,
                modifier = Modifier.widthIn(max = 720.dp),
            )
        }
    }
    // The stage line while a link is forming; holds at the start when not answering.
    if (mode == HomeMode.CONNECTING || mode == HomeMode.NOT_ANSWERING) {
        // The caller can suppress the stage line with steps, for example in dense layouts. The
        // surrounding spacer goes with it, so no empty gap remains.
        if (steps) {
            Spacer(Modifier.height(sectionGap))
            // When the phone is not answering, the line holds at stage 0 instead of tracking
            // activeStep.
            val holding = mode == HomeMode.NOT_ANSWERING
            ProgressLine(
                names = stepNames(),
                active = if (holding) 0 else activeStep(link),
                modifier = Modifier.widthIn(max = 720.dp),
                holding = holding,
            )
        }
    }

    Spacer(Modifier.height(sectionGap))
    // Action row: FlowRow wraps when the width gets tight.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(dimens.targetGap, if (centered) Alignment.CenterHorizontally else Alignment.Start),
        verticalArrangement = Arrangement.spacedBy(dimens.targetGap),
        itemVerticalAlignment = Alignment.CenterVertically,
        modifier = Modifier,
    ) { ConnectingActions(mode, ui, actions, engineName, phoneName, car, dimens, colors, this) }

    // Offers starting Android Auto on this screen.
    if (offersAndroidAutoOnScreen(ui.connection, isIdle(mode))) {
        Spacer(Modifier.height(dimens.targetGap))
        GlassButton(
            label = stringResource(R.string.carlink_home_aa_on_screen),
            onClick = actions::startSelf,
            icon = R.drawable.carlink_ic_android,
        )
    }

    // When auto-connect is paused, name it and offer a deliberate retry.
    if (ui.connection.autoConnectPaused && (mode == HomeMode.READY_PHONE || mode == HomeMode.READY_EMPTY)) {
        // Retry is offered only in the two ready modes. Other modes already carry their own
        // actions in the row above.
        Spacer(Modifier.height(dimens.targetGap))
        FlowRow(
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(
                text = stringResource(R.string.carlink_home_retry_auto),
                onClick = actions::retry,
                color = colors.onSurfaceTertiary,
            )
        }
    }
}
