package com.privinor.core.connection

import com.privinor.core.core.Engine
import com.privinor.core.settings.WirelessPath

/** Immutable snapshot of the session attempt. */
sealed interface SessionState {

    data object Idle : SessionState

    /** A launch was rejected because of the listed problems. */
    data class Blocked(val request: SessionRequest, val problems: List<Problem>) : SessionState

    data class Active(
        val request: SessionRequest,
        /** null when no wireless path is set. */
        val path: WirelessPath?,
        val attempt: Int,
        val phase: Phase,
        /** Optional status notice for the session. */
        val notice: Notice? = null,
    ) : SessionState

    /**
     * Keeps the request and path, so engine still resolves after a failure.
     */
    data class Failed(
        val request: SessionRequest,
        val path: WirelessPath?,
        val reason: FailureReason,
        val detail: String?,
        /** Optional stage at which the failure happened. */
        val stage: ProgressStage? = null,
    ) : SessionState

    /** Phase of an active session. */
    sealed interface Phase {
        data object Starting : Phase

        /** Progress through the path's stages: step [step] of [stepCount]. */
        data class Progress(
            val step: Int,
            val stepCount: Int,
            val stage: ProgressStage,
        ) : Phase

        /** A failure is being retried. */
        data class Retrying(
            val attempt: Int,
            val reason: FailureReason,
            val stage: ProgressStage = ProgressStage.WAITING_FOR_PHONE,
            val detail: String? = null,
        ) : Phase

        /** Session is connected. */
        data object Connected : Phase
    }

    /**
     * Null only for Idle, since every other state carries a request. The when has no else branch,
     * so a new state fails to compile until it is handled here.
     */
    val engine: Engine?
        get() = when (this) {
            is Idle -> null
            is Active -> request.engine
            is Failed -> request.engine
            is Blocked -> request.engine
        }

    /**
     * True only for Active; Blocked and Failed also hold a request and engine but count as
     * inactive.
     */
    val isActive: Boolean get() = this is Active
}
