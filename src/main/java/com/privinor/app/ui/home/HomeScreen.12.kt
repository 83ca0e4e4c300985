/*
 * Renders the home screen's status copy from a LinkState by running a prioritized `when`, where
 * the first matching condition wins and the rest are ignored. The order is: paused while attention
 * is needed, then a failure, then a firmware cable-only report, then USB reachable, then running,
 * and finally a phase-dependent connecting message. The only outward call is the resume button,
 * which passes `true` to `actions.onStartStop`. For CarPlay failures, a local toggle opens and
 * closes a cable-only help panel. That toggle resets when the composable leaves composition.
 */
package com.privinor.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.components.TertiaryButton
import com.privinor.app.ui.components.engineName
import com.privinor.app.ui.theme.CarLinkExtColors
import com.privinor.core.connection.WifiDirectSupport
import com.privinor.core.core.Engine
import com.privinor.core.core.LinkPhase
import com.privinor.core.core.LinkProblem
import com.privinor.core.core.LinkStage
import com.privinor.core.core.LinkState

/**
 * Takes a snapshot of the link state, the extended theme colors and the action callbacks, and
 * emits one status layout. It returns nothing and reads nothing from `actions` except the resume
 * handler.
 */
@Composable
private fun HeroCopy(
    link: LinkState,
    colors: CarLinkExtColors,
    actions: HomeActions,
) {
    // Uses plain `remember`, not `rememberSaveable`, so the open help panel collapses again after
    // a configuration change or state restore.
    var cableHelp by remember { mutableStateOf(false) }
    var expanded by rememberSaveable { mutableStateOf(false) }
    // Holds the secondary on-surface color, which is shared by every body text line below so they
    // stay visually consistent.
    val multiline = colors.onSurfaceSecondary

    // Branch order decides precedence. For example, a link that is paused with `needsAttention`
    // set shows the resume row even if `problem` is also non-null. A firmware cable-only report is
    // shown only when there is no problem.
    when {
        // Paused while attention is needed: neutral status + resume.
        link.needsAttention != null && link.paused ->
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Uses the tertiary color rather than the error color, so a paused link reads as a
                // neutral status and not as a failure.
                Text(
                    text = stringResource(R.string.carlink_home_paused),
                    color = colors.onSurfaceTertiary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Keying `remember` on `actions` keeps the same click lambda across recompositions
                // and rebuilds it only when a different `actions` instance arrives.
                TertiaryButton(
                    text = stringResource(R.string.carlink_home_resume),
                    onClick = remember(actions) { { actions.onStartStop(true) } },
                )
            }

        // A genuine failure.
        link.problem != null ->
            run {
                // `failureCopy` supplies both strings as a pair, destructured into the headline
                // and the explanatory text.
                val (title, body) = failureCopy(link)
                // The failure headline uses the theme's error color, which sets this branch apart
                // from the neutral branches below.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = title,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(body, color = multiline, style = MaterialTheme.typography.bodyMedium)
                    // CarPlay only: the expandable cable-only help link.
                    if (link.engine == Engine.CARPLAY) {
                        // Each click flips `cableHelp`, which recomposes this branch. The chevron
                        // swaps between the less and more icons to match the panel's state.
                        TextButton(
                            onClick = { cableHelp = !cableHelp },
                            colors = ButtonDefaults.textButtonColors(contentColor = colors.accentBright),
                        ) {
                            Text(stringResource(R.string.carlink_home_cableonly_help_link))
                            Icon(
                                if (cableHelp) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                                contentDescription = null,
                                tint = colors.accentBright,
                            )
                        }
                        // Modifier order matters here. The first 4dp padding sits outside the
                        // rounded surfaceVariant fill, while the trailing 12dp padding insets the
                        // content inside it.
                        if (cableHelp) {
                            Column(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(top = 4.dp)
                                        .background(
                                            MaterialTheme.colorScheme.surfaceVariant,
                                            androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
                                        ).padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                Text(
                                    text =
                                        stringResource(
                                            R.string.carlink_home_cableonly_help_title,
                                        ),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.titleSmall,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(2.dp),
                                    modifier = Modifier.padding(start = 4.dp),
                                ) {
                                    // The bullet is prepended as a literal character. The resource
                                    // string itself carries no list marker.
                                    Text(
                                        "• " + stringResource(R.string.carlink_home_cableonly_help_model),
                                        color = multiline,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                    Text(
                                        "• " + stringResource(
                                            R.string.carlink_home_cableonly_help_firmware,
                                        ),
                                        color = multiline,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                }
                                Text(
                                    text =
                                        stringResource(
                                            R.string.carlink_home_cableonly_help_gesture,
                                        ),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                }
            }

        // The firmware reports this connect as running over the cable only.
        link.firmwareStatus?.cableOnlyDetected == true -> {
            // This branch is only reached when there is no failure and no paused-with-attention
            // state.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    stringResource(R.string.carlink_home_cableonly_title),
                    color = colors.onSurfaceSecondary,
                    style = MaterialTheme.typography.titleMedium,
                )
                // When `phoneName` is known, a fixed English sentence with the name embedded
                // replaces the localized resource text. A null name falls back to
                // `carlink_home_cableonly_body`.
                Text(
                    link.phoneName?.let { "Detected over the cable. Wireless on $it is off." }
                        ?: stringResource(R.string.carlink_home_cableonly_body),
                    color = multiline,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // The phone refuses Wi-Fi while USB is still reachable.
        link.usbReachable -> {
            // This branch is reached only when the firmware did not report cable-only and there is
            // no failure. It shows a fixed title and body with no arguments.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    stringResource(R.string.carlink_home_cable_reachable_title),
                    color = colors.onSurfaceSecondary,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    stringResource(R.string.carlink_home_cable_reachable_body),
                    color = multiline,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // Only the RUNNING stage shows the listening message. When `engine` is null, an empty
        // string is passed as the format argument, so the name slot is left blank.
        link.stage == LinkStage.RUNNING ->
            Text(
                stringResource(R.string.carlink_home_engine_listening, link.engine?.let { engineName(it) } ?: ""),
                color = colors.onSurfaceSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )

        else -> {
            // Not established: say which phase the link is in. For CarPlay the
            // phase decides the copy, not the stage.
            val title =
                if (link.engine == Engine.CARPLAY) {
                    // For CarPlay, the phase selects the resource. CABLE_ONLY and IDLE both map to
                    // the idle copy, RESUMING has its own string, and every other phase falls to
                    // the "later" copy.
                    stringResource(
                        when (link.phase) {
                            LinkPhase.RESUMING -> R.string.carlink_home_carplay_resuming
                            LinkPhase.CABLE_ONLY -> R.string.carlink_home_carplay_idle
                            LinkPhase.IDLE -> R.string.carlink_home_carplay_idle
                            // Fallback: never claim the link is not running.
                            else -> R.string.carlink_home_carplay_later
                        },
                    )
                } else {
                    // Non-CarPlay engines, and a null engine, always get the generic connecting
                    // text regardless of phase. The engine name is filled in when known and left
                    // empty otherwise.
                    stringResource(R.string.carlink_home_connecting, link.engine?.let { engineName(it) } ?: "")
                }
            // This uses the same secondary color and body style as the running message, so the
            // not-yet-established states look like the running state rather than an error.
            Text(
                title,
                color = colors.onSurfaceSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
