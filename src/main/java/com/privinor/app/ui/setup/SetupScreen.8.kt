package com.privinor.app.ui.setup

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import com.privinor.app.R
import com.privinor.app.ui.components.engineName
import com.privinor.app.ui.components.isolate
import com.privinor.app.ui.home.failureCopy
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.connection.PairingSession
import com.privinor.core.core.LinkProblem
import com.privinor.core.core.LinkStage
import com.privinor.core.core.LinkState
import com.privinor.core.core.PhoneKind

@Composable
private fun copyOf(ui: SetupUi): Copy {
    val colors = MaterialTheme.colorScheme
    val ext = CarLinkTokens.colors
    return when (ui.step) {
        SetupStep.WELCOME -> Copy(
            eyebrow = stringResource(R.string.carlink_setup_welcome_eyebrow),
            eyebrowTint = colors.primary,
            title = stringResource(R.string.carlink_setup_welcome_title).plain(),
            body = stringResource(R.string.carlink_setup_welcome_body),
        )

        SetupStep.PERMISSIONS -> Copy(
            eyebrow = stringResource(R.string.carlink_setup_permissions_eyebrow),
            eyebrowTint = colors.primary,
            title = stringResource(R.string.carlink_setup_permissions_title).plain(),
            body = stringResource(R.string.carlink_setup_permissions_body),
        )

        SetupStep.CAR -> Copy(
            eyebrow = stringResource(R.string.carlink_setup_car_eyebrow),
            eyebrowTint = colors.primary,
            title = stringResource(R.string.carlink_setup_car_title).plain(),
            body = stringResource(R.string.carlink_setup_car_body),
        )

        SetupStep.SIZE -> Copy(
            eyebrow = stringResource(R.string.carlink_setup_size_eyebrow),
            eyebrowTint = colors.primary,
            title = stringResource(R.string.carlink_setup_size_title).plain(),
            body = stringResource(R.string.carlink_setup_size_body),
        )

        SetupStep.PAIR -> pairCopy(ui)

        SetupStep.DONE -> Copy(
            eyebrow = stringResource(R.string.carlink_setup_done_eyebrow),
            eyebrowTint = ext.success,
            title = stringResource(R.string.carlink_setup_done_title).plain(),
            body = ui.phone
                ?.let { stringResource(R.string.carlink_setup_done_body_phone, it.name.isolate()) }
                ?: stringResource(R.string.carlink_setup_done_body_none),
        )
    }
}

/**
 * Copy for the pairing step, built from the current link session as well as
 * the setup state. A failed session is shown first; the pairing prompts only
 * apply when the session has not failed.
 */
@Composable
private fun pairCopy(ui: SetupUi): Copy {
    val colors = MaterialTheme.colorScheme
    val ext = CarLinkTokens.colors
    val fallbackEyebrow = stringResource(R.string.carlink_setup_pair_eyebrow)
    val session = sessionOf(ui)
    val phone = ui.phone
    // A blank phone name counts as missing, so the session's name is used, then a generic label.
    // Whichever is chosen is isolated before it goes into a template.
    val name = (phone?.name?.takeIf { it.isNotBlank() }
        ?: session?.phoneName
        ?: stringResource(R.string.carlink_notice_phone_other)
        ).isolate()
    // The live session's engine takes precedence over the one implied by the found phone's kind.
    val engine = session?.engine ?: phone?.kind?.engine

    return when {
        // Branch order sets priority: a connected or failed session outranks the cable prompt,
        // Bluetooth state, found phone and pairing progress.
        session?.stage == LinkStage.CONNECTED -> Copy(
            eyebrow = stringResource(R.string.carlink_home_eyebrow_connected),
            eyebrowTint = ext.success,
            title = stringResource(R.string.carlink_setup_pair_connected_title, name).plain(),
            body = stringResource(
                R.string.carlink_setup_pair_connected_body,
                engine?.let { engineName(it) }.orEmpty(),
            ),
        )

        // Only failures with a known problem get problem-specific copy. A null problem or
        // LinkProblem.ENGINE falls through to the generic failure copy below, so this branch must
        // stay ahead of it.
        session?.stage == LinkStage.FAILED && knownProblem(session) != null -> {
            val (title, body) = session.failureCopy()
            // Bluetooth and module problems outside the app are tinted as warnings. Every other
            // known problem is tinted as an error.
            val external =
                session.problem == LinkProblem.EXTERNAL_BLUETOOTH ||
                    session.problem == LinkProblem.EXTERNAL_MODULE
            Copy(
                eyebrow = stringResource(R.string.carlink_home_eyebrow_problem),
                eyebrowTint = if (external) ext.warning else colors.error,
                title = title.plain(),
                body = body,
            )
        }

        session?.stage == LinkStage.FAILED -> Copy(
            eyebrow = stringResource(R.string.carlink_home_eyebrow_problem),
            eyebrowTint = colors.error,
            title = stringResource(R.string.carlink_setup_pair_failed_title).plain(),
            body = stringResource(R.string.carlink_setup_pair_failed_body),
        )

        ui.cable -> Copy(
            eyebrow = fallbackEyebrow,
            eyebrowTint = colors.primary,
            title = stringResource(R.string.carlink_setup_pair_cable_title).plain(),
            body = stringResource(R.string.carlink_setup_pair_cable_body),
        )

        // Bluetooth being off is reported only while no phone has been found. A found phone
        // outranks it.
        ui.pairing is PairingSession.State.BluetoothOff && phone == null -> Copy(
            eyebrow = fallbackEyebrow,
            eyebrowTint = ext.warning,
            title = stringResource(R.string.carlink_setup_pair_bt_off_title).plain(),
            body = stringResource(R.string.carlink_setup_pair_bt_off_body),
        )

        // UNKNOWN is checked before the iPhone branch. Every remaining kind of found phone falls
        // to the Android copy.
        phone != null && phone.kind == PhoneKind.UNKNOWN -> Copy(
            eyebrow = stringResource(R.string.carlink_setup_pair_found),
            eyebrowTint = ext.success,
            title = stringResource(R.string.carlink_setup_pair_kind_title, name).plain(),
            body = stringResource(R.string.carlink_setup_pair_kind_body),
        )

        phone != null && phone.kind == PhoneKind.IPHONE -> Copy(
            eyebrow = stringResource(R.string.carlink_setup_pair_found_iphone),
            eyebrowTint = ext.success,
            title = stringResource(R.string.carlink_setup_pair_accept_iphone).plain(),
            body = stringResource(R.string.carlink_setup_pair_accept_iphone_body, name),
        )

        phone != null -> Copy(
            eyebrow = stringResource(R.string.carlink_setup_pair_found_android),
            eyebrowTint = ext.success,
            title = stringResource(R.string.carlink_setup_pair_accept_android).plain(),
            body = stringResource(R.string.carlink_setup_pair_accept_android_body, name),
        )

        ui.pairing is PairingSession.State.Pairing -> Copy(
            eyebrow = fallbackEyebrow,
            eyebrowTint = colors.primary,
            title =
                (
                    (ui.pairing as PairingSession.State.Pairing).phoneName
                        ?.let { stringResource(R.string.carlink_setup_pair_pairing_title, it.isolate()) }
                        ?: stringResource(R.string.carlink_setup_pair_pairing_title_unnamed)
                    ).plain(),
            body = stringResource(R.string.carlink_setup_pair_pairing_body),
        )

        else -> Copy(
            eyebrow = fallbackEyebrow,
            eyebrowTint = colors.primary,
            // The car's name is highlighted in the primary colour.
            title =
                ui.carName
                    ?.let { name ->
                        val text =
                            stringResource(R.string.carlink_setup_pair_waiting_title, name)
                        buildAnnotatedString {
                            // Only the first occurrence of the name is styled. For example, the
                            // name "Car" in "Connect to Car" gives start 11 and a span of 11 to
                            // 14. If the formatted text does not contain the name unchanged, start
                            // is -1 and the title stays unstyled.
                            val start = text.indexOf(name)
                            append(text)
                            if (start >= 0) {
                                addStyle(
                                    SpanStyle(color = colors.primary),
                                    start,
                                    start + name.length,
                                )
                            }
                        }
                    }
                    ?: stringResource(R.string.carlink_setup_pair_waiting_title_unnamed).plain(),
            body = stringResource(R.string.carlink_setup_pair_waiting_body),
        )
    }
}

/**
 * The session's problem, or null when it has none or the problem is
 * [LinkProblem.ENGINE].
 */
private fun knownProblem(session: LinkState): LinkProblem? =
    session.problem?.takeIf { it != LinkProblem.ENGINE }

/**
 * Wraps the text with no styles, so every branch returns the same AnnotatedString type as the
 * highlighted title.
 */
private fun String.plain(): AnnotatedString = AnnotatedString(this)
