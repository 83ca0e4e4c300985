package com.evtavan.openheadunit.connection

/**
 * Pure decision logic for the listener's re-open / shutdown rules, kept free of sockets and
 * coroutines so it can be tested on its own.
 */
object AaListenerRecoveryPolicy {

    /** Failed-listener re-open budget; 0 disables recovery (one-shot listener). */
    const val MAX_REOPEN_ATTEMPTS = 4

    /** Pause in ms before re-arming after the listener dies. */
    const val REOPEN_DELAY_MS = 2000L

    /**
     * Why the accept loop ended. HANDOFF means a connection was taken for a session, even if
     * `running` is still true. STOPPED is a clean shutdown. FAILED is any other listener exit.
     */
    enum class Exit { HANDOFF, STOPPED, FAILED }

    /**
     * Order matters: a handoff wins even after running is false, and FAILED is reached only while
     * running with no handoff. For example, (false, true) gives FAILED and (true, false) gives
     * HANDOFF.
     */
    fun exitKind(closedForSession: Boolean, running: Boolean): Exit = when {
        closedForSession -> Exit.HANDOFF
        !running -> Exit.STOPPED
        else -> Exit.FAILED
    }

    /** Re-arm only when the feature is on and the budget is not exhausted. */
    fun mayReopen(adapterEnabled: Boolean, attemptsSoFar: Int): Boolean =
        adapterEnabled && attemptsSoFar < MAX_REOPEN_ATTEMPTS

    /**
     * Whether the accept loop should take another connection: only while running, not after a
     * connection has been taken for a session, and not once the listener has been lost.
     */
    fun canAccept(running: Boolean, closedForSession: Boolean, listenerLost: Boolean): Boolean =
        running && !closedForSession && !listenerLost
}
