/*
 * Builds the setup screen's cards, each drawn inside a GlassCard whose padding is larger when
 * isCar() is true. NameCard sizes its padding from whether SetupUi already holds a phone and
 * passes the rendering to NameCardContent. FoundCard shows the found phone, a spinner or the link
 * session's stage and failure details. CableCard shows a single success-colored cable message.
 * sessionOf chooses wireless before usb, and it yields null when the chosen value is not a
 * LinkState, even if usb holds one.
 */
package com.privinor.app.ui.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.privinor.app.BuildConfig
import com.privinor.app.R
import com.privinor.app.ui.home.NoticeLine
import com.privinor.app.ui.premium.GlassCard
import com.privinor.app.ui.settings.isCar
import com.privinor.app.ui.theme.CarLinkExtColors
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.connection.PairingSession
import com.privinor.core.core.LinkProblem
import com.privinor.core.core.LinkStage
import com.privinor.core.core.LinkState

@Composable
private fun NameCard(
    ui: SetupUi,
    actions: SetupActions,
) {
    // Theme values are read here and passed to NameCardContent as arguments.
    val scheme = MaterialTheme.colorScheme
    val colors = CarLinkTokens.colors
    val dimens = CarLinkTokens.dimens
    // Only the BluetoothOff pairing state sets this flag; every other pairing state leaves it
    // false.
    val bluetoothOff = ui.pairing is PairingSession.State.BluetoothOff
    // Compact once a phone has been found.
    val compact = ui.phone != null
    // Padding picks from four cases: compact in car 24dp, compact elsewhere 16dp, full size in car
    // 36dp, full size elsewhere 24dp.
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(if (compact) (if (isCar()) 24 else 16).dp else if (isCar()) 36.dp else 24.dp),
    ) {
        NameCardContent(compact, ui, scheme, bluetoothOff, dimens, colors, actions)
    }
}

@Composable
private fun FoundCard(
    ui: SetupUi,
    session: LinkState?,
) {
    // The width is fixed to the panel token and does not fill the row, unlike the other two cards.
    GlassCard(
        modifier = Modifier.width(CarLinkTokens.dimens.panelWidth),
        padding =
            PaddingValues(
                if (isCar()) 24.dp else 16.dp,
            ),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(CarLinkTokens.dimens.gutter),
        ) {
            // The branches assume session and phone are independent: a phone card appears only
            // while there is no session, and the spinner appears only when both are missing.
            if (ui.phone != null && session == null) {
                // Phone found but not yet selected.
                val card = ui.phone
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        card.name,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // pairSub may return null, and the subtitle line is then left out so the
                    // column has no empty gap.
                    val sub = pairSub(card)
                    if (sub != null) {
                        Text(
                            sub,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            } else if (session == null) {
                // No phone and no session yet: bare progress only.
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier.size(CarLinkTokens.dimens.iconPrimary),
                    strokeWidth = 2.5.dp,
                )
            }
            // Any session, including a failed one, shows its stage label above whatever details
            // follow.
            if (session != null) {
                Text(
                    pairLabel(session.stage),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            if (session != null && session.stage == LinkStage.FAILED) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // This flag controls both the error text and the USB notice below.
                    val external =
                        session.problem == LinkProblem.EXTERNAL_BLUETOOTH
                    // Release builds hide raw error details unless the failure comes from external
                    // Bluetooth. Debug builds show them for every failure.
                    if (BuildConfig.DEBUG || external) {
                        // When the session carries no error, the generic pairing error string is
                        // used so the line is never blank.
                        Text(
                            session.error?.let(::friendlyError)
                                ?: stringResource(R.string.carlink_setup_pair_error),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    if (external) {
                        // The USB icon points the user toward a cable connection when another
                        // Bluetooth stack is blocking pairing.
                        NoticeLine(
                            stringResource(R.string.carlink_setup_pair_external_bt),
                            R.drawable.carlink_ic_usb,
                        )
                    }
                    // Every failed session shows the cable prompt, whatever the problem type.
                    Text(
                        stringResource(R.string.carlink_setup_pair_cable_prompts),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

// ─── Cards ────────────────────────────────────────────────────────────

@Composable
private fun CableCard() {
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(if (isCar()) 24.dp else 16.dp),
    ) {
        // The success color marks the cable message as a positive state.
        Text(
            stringResource(R.string.carlink_setup_pair_cable),
            style = MaterialTheme.typography.bodyLarge,
            color = CarLinkTokens.colors.success,
        )
    }
}

/** The active link session: wireless first, else USB. */
private fun sessionOf(ui: SetupUi): LinkState? = (ui.wireless ?: ui.usb) as? LinkState
