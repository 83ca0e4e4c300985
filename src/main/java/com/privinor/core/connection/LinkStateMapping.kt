package com.privinor.core.connection

import com.privinor.core.core.Engine
import com.privinor.core.core.LinkNotice
import com.privinor.core.core.LinkNoticeKind
import com.privinor.core.core.LinkProblem
import com.privinor.core.core.LinkRecovery
import com.privinor.core.core.LinkStage
import com.privinor.core.core.LinkState
import com.privinor.core.core.Transport
import com.privinor.core.settings.WirelessPath

/**
 * Maps the coordinator's internal [SessionState] to the public [LinkState] consumed by UIs.
 * Everything a UI needs is computed here, once: a UI renders [LinkState] as-is.
 *
 * The [FailureReason] → [LinkProblem] and [Problem] → [LinkProblem] conversions give UIs a
 * problem to key their messages and help on.
 */

/**
 * The [LinkState.detail] code for the "waiting on the phone" notice. It is a wire string, so
 * consumers localise it. Notice.Kind.PHONE_NOT_ANSWERING and ProgressStage.PHONE_NOT_ANSWERING
 * map to this code.
 */
const val DETAIL_PHONE_NOT_ANSWERING: String = "phone_not_answering"

/** Total number of connection steps shown to the user. */
private const val STEPS: Int = 4

/**
 * directVideoOutput only affects the notice: false lets a CarPlay session starting its projection
 * show NO_PICTURE. The stage, steps and detail never depend on it.
 */
fun SessionState.toLinkState(directVideoOutput: Boolean = true): LinkState = when (this) {
    SessionState.Idle -> LinkState.Idle
    is SessionState.Blocked -> LinkState(
        stage = LinkStage.FAILED,
        engine = request.engine,
        transport = request.shownTransport,
        phoneName = request.phoneName,
        problem = problems.first().toLinkProblem(),
    )
    is SessionState.Failed -> LinkState(
        stage = LinkStage.FAILED,
        engine = request.engine,
        transport = request.shownTransport,
        phoneName = request.phoneName,
        // A dead link keeps the stage it died at.
        step = stage?.let { stepOf(it) } ?: 0,
        // No stage = no steps at all: the detail replaces the steps.
        stepCount = if (stage != null) STEPS else 0,
        detail = detail,
        problem = reason.toLinkProblem(),
    )
    is SessionState.Active -> activeLinkState().copy(notice = linkNotice(directVideoOutput))
}

private fun SessionState.Active.activeLinkState(): LinkState = when (phase) {
    // Starting has no progress stage yet, so it always sits at step 1 of 4.
    SessionState.Phase.Starting -> LinkState(
        stage = LinkStage.WAITING,
        engine = request.engine,
        transport = request.shownTransport,
        phoneName = request.phoneName,
        step = 1,
        stepCount = STEPS,
        detail = notice?.message,
    )

    is SessionState.Phase.Progress -> {
        // The phone has stopped answering: shown as waiting, with its own detail code.
        val silent = phase.stage == ProgressStage.PHONE_NOT_ANSWERING
        LinkState(
            stage = if (silent || phase.stage == ProgressStage.WAITING_FOR_PHONE) {
                LinkStage.WAITING
            } else {
                LinkStage.CONNECTING
            },
            engine = request.engine,
            transport = request.shownTransport,
            phoneName = request.phoneName,
            step = stepOf(phase.stage),
            stepCount = STEPS,
            detail = when {
                // The detail code replaces any notice message, so consumers can localise it.
                silent -> DETAIL_PHONE_NOT_ANSWERING
                else -> notice?.message
            },
        )
    }

    is SessionState.Phase.Retrying -> {
        // A retry at the first step while the phone doesn't answer is shown as waiting
        // on the phone, like the silent stage.
        val stuck = notice?.kind == Notice.Kind.PHONE_NOT_ANSWERING && stepOf(phase.stage) == 1
        LinkState(
            stage = if (stuck) LinkStage.WAITING else LinkStage.CONNECTING,
            engine = request.engine,
            transport = request.shownTransport,
            phoneName = request.phoneName,
            // Keep the step the attempt died at.
            step = stepOf(phase.stage),
            stepCount = STEPS,
            detail = when {
                stuck -> DETAIL_PHONE_NOT_ANSWERING
                else -> notice?.message ?: phase.detail?.let { "Retrying: $it" } ?: "retrying"
            },
        )
    }

    // Connected fills every step (4 of 4) and carries no detail.
    SessionState.Phase.Connected -> LinkState(
        stage = LinkStage.CONNECTED,
        engine = request.engine,
        transport = request.shownTransport,
        phoneName = request.phoneName,
        step = STEPS,
        stepCount = STEPS,
    )
}

/**
 * The public notice for the active session. Recoveries are derived from the session's path so
 * they match the path the session is running.
 *
 * Without a domain notice, a retry shows a RECOVERING notice naming the next path when a
 * path-related failure repeats on the current attempt; any other retry shows a RETRYING notice
 * carrying the failure's problem.
 */
private fun SessionState.Active.linkNotice(directVideoOutput: Boolean): LinkNotice? =
    if (phase == SessionState.Phase.Connected) {
        // A connected session shows no notice, even when a domain notice is still set.
        null
    } else {
        notice?.let { domain ->
            if (!directVideoOutput && request.engine == Engine.CARPLAY && domain.stage == ProgressStage.STARTING_PROJECTION) {
                LinkNotice(LinkNoticeKind.NO_PICTURE)
            } else {
                when (domain.kind) {
                    Notice.Kind.PHONE_NOT_ANSWERING -> LinkNotice(LinkNoticeKind.NOT_ANSWERING)
                    Notice.Kind.SLOW -> LinkNotice(LinkNoticeKind.SLOW)
                    Notice.Kind.RECOVERING -> LinkNotice(
                        kind = LinkNoticeKind.RECOVERING,
                        recovery = domain.action?.let { recoveryOf(it, path) },
                    )
                }
            }
        }
            ?: run {
                // Without a domain notice, Starting and Progress get no notice at all. Only
                // Retrying can produce one here.
                val retrying = phase as? SessionState.Phase.Retrying
                // The notice names the next path only when every condition holds: the failure is
                // path-related, this is not the first attempt, the retry belongs to the current
                // attempt, and a path is known. Otherwise a retry falls back to RETRYING.
                val movedPath = retrying?.reason?.pathRelated == true &&
                    attempt > 1 && retrying.attempt == attempt && path != null
                // When movedPath is false, this gives null and falls through to the RETRYING
                // notice.
                movedPath.takeIf { it }
                    ?.let {
                        LinkNotice(
                            kind = LinkNoticeKind.RECOVERING,
                            recovery = tryPath(path),
                        )
                    }
                    ?: retrying?.let {
                        LinkNotice(
                            kind = LinkNoticeKind.RETRYING,
                            reason = retrying.reason.toLinkProblem(),
                        )
                    }
            }
    }

private fun recoveryOf(action: RecoveryAction, path: WirelessPath?): LinkRecovery? = when (action) {
    RecoveryAction.NUDGE -> LinkRecovery.WAKE_PHONE
    RecoveryAction.RESWITCH_USB -> LinkRecovery.RESTART_USB
    RecoveryAction.RETRY_STEP -> LinkRecovery.RETRY
    RecoveryAction.RESET_WIFI_DIRECT -> LinkRecovery.FRESH_WIFI_DIRECT
    RecoveryAction.NEXT_PATH -> tryPath(path)
    RecoveryAction.ASK_REPLUG -> LinkRecovery.REPLUG
    // GIVE_UP gives a RECOVERING notice with no recovery attached.
    RecoveryAction.GIVE_UP -> null
}

/** "Try another setting", naming the path when one is handed over. */
private fun tryPath(path: WirelessPath?): LinkRecovery = when (path) {
    // The head unit server path and an unknown path both get the generic "try another setting"
    // recovery.
    WirelessPath.HEADUNIT_SERVER, null -> LinkRecovery.TRY_OTHER_PATH
    WirelessPath.WIFI_DIRECT -> LinkRecovery.TRY_WIFI_DIRECT
    WirelessPath.CAR_HOTSPOT -> LinkRecovery.TRY_CAR_HOTSPOT
    WirelessPath.SAME_WIFI -> LinkRecovery.TRY_SAME_WIFI
}

/** The transport worth naming: none in self mode. */
private val SessionRequest.shownTransport: Transport? get() = if (selfMode) null else transport

/** Which step of [STEPS] the running work is on: 1 wait for the phone, 2 handshake,
 *  3 join Wi-Fi, 4 start the projection. */
private fun stepOf(stage: ProgressStage): Int = when (stage) {
    // A phone that stops answering is still on step 1. It does not count as progress past waiting.
    ProgressStage.WAITING_FOR_PHONE, ProgressStage.PHONE_NOT_ANSWERING -> 1
    ProgressStage.HANDSHAKE -> 2
    ProgressStage.JOINING_WIFI -> 3
    ProgressStage.STARTING_PROJECTION -> 4
}

/** Exhaustive by design: a new [Problem] must get a mapping before it compiles. */
fun Problem.toLinkProblem(): LinkProblem = when (this) {
    Problem.BLUETOOTH_OFF -> LinkProblem.BLUETOOTH_OFF
    Problem.PHONE_NOT_PAIRED -> LinkProblem.PHONE_NOT_PAIRED
    Problem.WIFI_OFF -> LinkProblem.WIFI_OFF
    Problem.LOCATION_OFF -> LinkProblem.LOCATION_OFF
    Problem.PERMISSIONS -> LinkProblem.PERMISSIONS
    Problem.OVERLAY -> LinkProblem.OVERLAY
    Problem.VPN_CONSENT -> LinkProblem.VPN_CONSENT
    Problem.CARPLAY_AUTH_MISSING -> LinkProblem.CARPLAY_AUTH_MISSING
    Problem.NO_IPHONE_SELECTED -> LinkProblem.NO_IPHONE_SELECTED
    Problem.SAME_WIFI_DETAILS -> LinkProblem.SAME_WIFI_DETAILS_MISSING
    Problem.SAME_WIFI_NOT_JOINED -> LinkProblem.SAME_WIFI_NOT_JOINED
    Problem.CAR_HOTSPOT_DETAILS -> LinkProblem.CAR_HOTSPOT_DETAILS_MISSING
    Problem.CAR_HOTSPOT_OFF -> LinkProblem.CAR_HOTSPOT_OFF
    Problem.EXTERNAL_BLUETOOTH -> LinkProblem.EXTERNAL_BLUETOOTH
    Problem.PAIRING_LOST -> LinkProblem.PAIRING_LOST
}

/** Exhaustive by design: a new [FailureReason] must decide its problem here, or compilation
 *  fails. [FailureReason.WIFI_SETUP_FAILED] maps to the engine problem. */
fun FailureReason.toLinkProblem(): LinkProblem = when (this) {
    FailureReason.PHONE_REFUSED_WIFI -> LinkProblem.PHONE_REFUSED_WIFI
    FailureReason.PHONE_NEVER_REACHED_CAR -> LinkProblem.PHONE_NEVER_REACHED_CAR
    FailureReason.LINK_TOO_WEAK -> LinkProblem.LINK_TOO_WEAK
    FailureReason.WIFI_SETUP_FAILED -> LinkProblem.ENGINE
    FailureReason.BLUETOOTH -> LinkProblem.BLUETOOTH
    FailureReason.EXTERNAL_BLUETOOTH -> LinkProblem.EXTERNAL_BLUETOOTH
    FailureReason.EXTERNAL_MODULE -> LinkProblem.EXTERNAL_MODULE
    FailureReason.PHONE_DID_NOT_ANSWER -> LinkProblem.PHONE_DID_NOT_ANSWER
    FailureReason.PHONE_WIFI_OFF -> LinkProblem.PHONE_WIFI_OFF
    FailureReason.USB -> LinkProblem.USB
    // Failures of the head unit's own radios and location reuse the same problems as their
    // preconditions, so UIs give the same help for both.
    FailureReason.HEAD_UNIT_WIFI_OFF -> LinkProblem.WIFI_OFF
    FailureReason.HEAD_UNIT_LOCATION_OFF -> LinkProblem.LOCATION_OFF
    FailureReason.HEAD_UNIT_BLUETOOTH_OFF -> LinkProblem.BLUETOOTH_OFF
    // BLOCKED surfaces as a permissions problem.
    FailureReason.BLOCKED -> LinkProblem.PERMISSIONS
    FailureReason.AUTHENTICATION -> LinkProblem.CARPLAY_AUTH_MISSING
    FailureReason.HEAD_UNIT_SERVER_OFF -> LinkProblem.HEAD_UNIT_SERVER_OFF
    FailureReason.HEAD_UNIT_SERVER_STUCK -> LinkProblem.HEAD_UNIT_SERVER_STUCK
    FailureReason.ENGINE -> LinkProblem.ENGINE
}
