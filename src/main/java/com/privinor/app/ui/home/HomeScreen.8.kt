package com.privinor.app.ui.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.components.CarLinkMark
import com.privinor.app.ui.components.formatElapsed
import com.privinor.app.ui.components.phoneIcon
import com.privinor.app.ui.components.rememberElapsedMillis
import com.privinor.app.ui.premium.transportIcon
import com.privinor.app.ui.theme.CarLinkExtColors
import com.privinor.core.core.LinkState
import com.privinor.core.core.PhoneKind
import com.privinor.core.core.Transport

// Content of the home dial: the connection glyph, engine text, transport line and
// step label for each home mode, sized relative to the available width.
@Composable
private fun BoxWithConstraintsScope.HomeDialContent(
    mode: HomeMode,
    c: CarLinkExtColors,
    cs: ColorScheme,
    kind: PhoneKind,
    ui: HomeUi,
    engine: String?,
    link: LinkState,
) {
    // All sizes scale with the dial width; at 200.dp the glyph is 68.dp and the check icon
    // 37.4.dp, while anything under 150.dp switches to the compact typography.
    val dim = maxWidth
    val glyph = dim * 0.34f
    val compact = dim < 150.dp
    val caption = if (compact) MaterialTheme.typography.labelMedium else MaterialTheme.typography.titleSmall

    // The lambda reads m, not mode, so during the 250 ms crossfade the outgoing content keeps
    // drawing its own mode while the incoming one draws the new mode.
    AnimatedContent(
        targetState = mode,
        transitionSpec = {
            fadeIn(tween(250)) togetherWith fadeOut(tween(250))
        },
        label = "dial",
    ) { m ->
        val transport = link.transport
        // The gap between rows is 5% of the width, for example 10.dp on a 200.dp dial.
        Column(
            verticalArrangement = Arrangement.spacedBy(dim * 0.05f),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (m) {
                HomeMode.CONNECTED -> {
                    // This state is remembered inside the CONNECTED branch, so leaving that mode
                    // discards it and re-entering starts it again from ui.home.connectedSince.
                    val elapsed by rememberElapsedMillis(ui.home.connectedSince)
                    Icon(
                        painterResource(R.drawable.carlink_ic_check_circle_filled),
                        null,
                        Modifier.size(glyph * 0.55f),
                        tint = c.success,
                    )
                    Text(
                        formatElapsed(elapsed),
                        color = cs.onSurface,
                        maxLines = 1,
                        style = (if (compact) {
                            MaterialTheme.typography.headlineMedium
                        } else {
                            MaterialTheme.typography.displaySmall
                        }).tabular(),
                    )
                }
                HomeMode.CONNECTING, HomeMode.NOT_ANSWERING, HomeMode.READY_PHONE -> {
                    // The outer branch admits only three modes, so the else case here is
                    // READY_PHONE.
                    val tint = when (m) {
                        HomeMode.CONNECTING -> cs.primary
                        HomeMode.NOT_ANSWERING -> c.warning
                        else -> cs.onSurface
                    }
                    Icon(painterResource(phoneIcon(kind)), null, Modifier.size(glyph), tint = tint)
                }
                HomeMode.CABLE_ONLY ->
                    Icon(painterResource(R.drawable.carlink_ic_usb), null, Modifier.size(glyph), tint = cs.onSurface)
                // These two modes share the brand mark instead of a status icon.
                HomeMode.READY_EMPTY, HomeMode.PERMISSION ->
                    CarLinkMark(Modifier.size(glyph))
                HomeMode.BLUETOOTH_OFF ->
                    Icon(painterResource(R.drawable.carlink_ic_bluetooth_disabled), null, Modifier.size(glyph), tint = c.warning)
                HomeMode.FAILED ->
                    Icon(painterResource(R.drawable.carlink_ic_error_filled), null, Modifier.size(glyph), tint = cs.error)
            }

            // Engine text beneath the glyph (hidden while stepping on a compact dial).
            val stepping = m == HomeMode.CONNECTING || m == HomeMode.NOT_ANSWERING
            // READY_EMPTY, PERMISSION and BLUETOOTH_OFF never show the engine text, even when it
            // is non-null.
            if (engine != null && m != HomeMode.READY_EMPTY && m != HomeMode.PERMISSION && m != HomeMode.BLUETOOTH_OFF && !(compact && stepping)) {
                Text(
                    engine,
                    color = cs.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    style = caption,
                )
            }

            // Transport line in connected mode (hidden when compact).
            if (m == HomeMode.CONNECTED && transport != null && !compact) {
                // Only USB counts as cable; every other transport is labelled wireless.
                val cable = transport == Transport.USB
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        painterResource(transportIcon(transport, ui.network?.path)),
                        null,
                        Modifier.size(dim * 0.08f),
                        tint = c.success,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        stringResource(
                            if (cable) R.string.carlink_transport_cable else R.string.carlink_transport_wireless,
                        ).uppercase(),
                        color = c.success,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }

            // Step label while connecting or not answering.
            if (stepping) {
                // NOT_ANSWERING always shows the first step name; in CONNECTING, activeStep(link)
                // must return an index within stepNames() or the lookup throws.
                val step = if (m == HomeMode.NOT_ANSWERING) 0 else activeStep(link)
                Text(
                    stepNames()[step].uppercase(),
                    color = if (m == HomeMode.NOT_ANSWERING) c.warning else cs.primary,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
