package com.evtavan.openheadunit.connection.zjsocket

/**
 * Pure decision core of the vendor-broker transport: dial arming, failure
 * classification and retry backoff.
 */
object ZjSocketPolicy {

    /** Deadline for a single dial. */
    const val CONNECT_DEADLINE_MS = 2_000L

    /** Base delay between dial attempts. */
    const val BASE_RETRY_MS = 3_000L

    /** Upper bound of the refusal backoff. */
    const val CONNECT_BACKOFF_CAP_MS = 30_000L

    const val SOCKET_PATH = "/dev/socket/zj_bt_socket"

    enum class Action { DIAL, WAIT, STOP }

    enum class Outcome { CONNECTS, REFUSED, DENIED, TIMED_OUT, MISSING }

    fun connects(outcome: Outcome): Boolean = outcome == Outcome.CONNECTS

    /** A failed dial is a permission denial if its message says so, otherwise a refusal. */
    fun failureOutcome(message: String?): Outcome =
        if (message?.contains("Permission denied", ignoreCase = true) == true) Outcome.DENIED
        else Outcome.REFUSED

    /**
     * May a dial be (re)armed now?
     *
     * - [running]: `false` means never dial.
     * - [sessionUp]: a session is running — stand by.
     * - [handshakeInFlight]: a handshake is live.
     * - [settling]: a dial exists but its session has not come up yet.
     * - [mayServe]: per-pass serve arming.
     */
    fun decide(
        running: Boolean,
        sessionUp: Boolean,
        handshakeInFlight: Boolean,
        settling: Boolean,
        mayServe: Boolean
    ): Action = when {
        // A stopped transport stops regardless of the other flags.
        !running -> Action.STOP
        // Dial only when nothing is up, in flight or settling, and this pass may serve.
        !sessionUp && !handshakeInFlight && !settling && mayServe -> Action.DIAL
        else -> Action.WAIT
    }

    /**
     * Whether a cancellation ends the carrier: true on confirmed stop, or when
     * the carrier side is no longer active.
     */
    fun cancellationEndsCarrier(stopped: Boolean, carrierActive: Boolean): Boolean =
        stopped || !carrierActive

    /** Refusal backoff: base, doubling per consecutive attempt up to the cap;
     *  after a served session the base delay applies. */
    fun retryDelayMs(afterServed: Boolean, count: Int): Long {
        if (afterServed) return BASE_RETRY_MS
        // Counts of one or less give shift 0; shift stops at 6, so the shifted value stays far
        // below Long overflow.
        val shift = (count - 1).coerceIn(0, 6)
        // Example: count 1 gives 3000, 2 gives 6000, 3 gives 12000, 4 gives 24000, and 5 or more
        // gives 48000 or above, capped at 30000.
        return (BASE_RETRY_MS shl shift).coerceAtMost(CONNECT_BACKOFF_CAP_MS)
    }
}
