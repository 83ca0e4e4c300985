package com.evtavan.openheadunit.aap

/**
 * Pure decision logic for the native AA → AA-over-Wi-Fi handoff supervisor. Kept free of
 * Android dependencies so the supervisor's timers and gates can be unit-tested.
 *
 * All constants are exposed for tests.
 */
object NativeHandoffPolicy {

    /** Default window during which a Wi-Fi settle is still considered in progress. */
    const val SETTLE_TIMEOUT_MS = 45_000L

    /** Upper bound for settling. */
    const val MAX_SETTLE_MS = 90_000L

    /** Default window during which a handshake attempt is still considered in flight. */
    const val HANDSHAKE_TIMEOUT_MS = 90_000L

    /**
     * After this many consecutive handshake failures, the host stops serving further
     * handshakes.
     */
    const val MAX_CONSECUTIVE_HANDSHAKE_FAILURES = 5

    /**
     * Every Nth poke without an accepted handshake logs a "phone never called back" warning,
     * so that not every silent poke spams the log.
     */
    const val SILENT_POKE_WARN_INTERVAL = 3

    /**
     * Decides whether to enqueue another poke. All three gates must be clear:
     *   - `settling` — Wi-Fi is still settling.
     *   - `handshakeInFlight` — a handshake is already running.
     *   - `sessionConnected` — the session is already up; no more pokes needed.
     */
    fun shouldPoke(
        settling: Boolean,
        handshakeInFlight: Boolean,
        sessionConnected: Boolean,
    ): Boolean = !settling && !handshakeInFlight && !sessionConnected

    /**
     * Decides whether to log a "phone never called back" warning at the current poke tick.
     * Only fires when no handshake was ever accepted and a multiple of
     * [SILENT_POKE_WARN_INTERVAL] silent pokes have accumulated since the last accept.
     */
    fun shouldWarnPhoneNeverCallsBack(
        pokesSinceLastAccept: Int,
        everAccepted: Boolean,
    ): Boolean =
        !everAccepted &&
            pokesSinceLastAccept > 0 &&
            (pokesSinceLastAccept % SILENT_POKE_WARN_INTERVAL == 0)

    /** True while fewer than [MAX_CONSECUTIVE_HANDSHAKE_FAILURES] handshakes have failed in a row. */
    fun shouldServeHandshake(consecutiveFailures: Int): Boolean =
        consecutiveFailures < MAX_CONSECUTIVE_HANDSHAKE_FAILURES

    /**
     * True if a handshake started at `startedAtMs` is, at `nowMs`, still inside the
     * [timeoutMs] window (default [HANDSHAKE_TIMEOUT_MS]).
     */
    fun isHandshaking(startedAtMs: Long, nowMs: Long, timeoutMs: Long = HANDSHAKE_TIMEOUT_MS): Boolean =
        isWithinWindow(startedAtMs, nowMs, timeoutMs)

    /**
     * True if a Wi-Fi settle observed at `settlingSinceMs` is, at `nowMs`, still inside its
     * [timeoutMs] window (default [SETTLE_TIMEOUT_MS]).
     */
    fun isSettling(
        settlingSinceMs: Long,
        nowMs: Long,
        timeoutMs: Long = SETTLE_TIMEOUT_MS,
    ): Boolean = isWithinWindow(settlingSinceMs, nowMs, timeoutMs)

    /**
     * Discovery should be restarted when a client was present before, is gone now, and the
     * host is not in native AA mode.
     */
    fun shouldRestartDiscovery(
        nativeAaMode: Boolean,
        hadClient: Boolean,
        hasClient: Boolean,
    ): Boolean = hadClient && !hasClient && !nativeAaMode

    /** A start time of `0` means "not started"; otherwise the elapsed time must be in `[0, timeoutMs)`. */
    private fun isWithinWindow(sinceMs: Long, nowMs: Long, timeoutMs: Long): Boolean {
        // 0 is the "not started" sentinel. A cleared timestamp never counts as settling or
        // handshaking, so it cannot hold back shouldPoke.
        if (sinceMs == 0L) return false
        // This is negative when nowMs is earlier than sinceMs, for example if a later start time
        // was recorded than the clock now reads.
        val elapsed = nowMs - sinceMs
        // `until` excludes timeoutMs, and a negative elapsed time is also false. For example, with
        // since=1_000 and the default 45_000 settle timeout, now=45_999 gives elapsed 44_999, so
        // the result is true. Now=46_000 gives elapsed 45_000, so the result is false.
        return elapsed in 0 until timeoutMs
    }
}
