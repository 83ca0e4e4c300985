package com.privinor.core.connection

/**
 * Adapter-layer events reported while a connection is being set up, running or torn down.
 */
sealed interface AdapterEvent {
    /** A restart of the connection cycle, with a description. */
    data class Restart(val detail: String) : AdapterEvent

    /** A failed attempt that is being retried. */
    data class Retrying(
        val attempt: Int,
        val reason: FailureReason,
        val detail: String? = null,
    ) : AdapterEvent

    /** Advanced a progress step (step out of stepCount, at the given stage). */
    data class Progress(val step: Int, val stepCount: Int, val stage: ProgressStage) : AdapterEvent

    /** Session established. */
    data object Connected : AdapterEvent

    /** The connection failed. */
    data class Failed(
        val reason: FailureReason,
        val detail: String? = null,
    ) : AdapterEvent

    /** The session ended; [byUser] tells whether the user ended it. */
    data class Ended(val byUser: Boolean) : AdapterEvent

    /** The connection stopped making progress. */
    data class Stalled(
        val reason: FailureReason,
        val detail: String,
    ) : AdapterEvent
}
