/*
 * Tracks a deadline for wireless iAP2 control bring-up and hands out poll timeouts capped at five
 * minutes. requireRemaining throws once time runs out.
 */
package com.evvelin.xcertplay.transport

internal class WirelessControlDeadline(
    timeoutMillis: Long,
    private val nowNanos: () -> Long = System::nanoTime,
) {
    /**
     * Long.MAX_VALUE means no deadline; a deadline past the Long range saturates to it too.
     */
    private val deadlineNanos =
        if (timeoutMillis == Long.MAX_VALUE) Long.MAX_VALUE
        else {
            val now = nowNanos()
            val offset = timeoutMillis.times(NANOS_PER_MILLISECOND)
            if (now > Long.MAX_VALUE - offset) Long.MAX_VALUE else now + offset
        }
    private var extendedForLiveSession = false

    fun remainingMillis(keepAlive: () -> Boolean = { false }): Long =
        if (extendedForLiveSession) {
            // Once the deadline has passed while keepAlive held, this mode sticks: each call gives
            // five minutes while keepAlive is true and 0 otherwise.
            if (keepAlive()) MAX_POLL_MILLIS else 0L
        } else if (deadlineNanos == Long.MAX_VALUE) {
            MAX_POLL_MILLIS
        } else {
            val remainingNanos = deadlineNanos - nowNanos()
            when {
                remainingNanos <= 0 && keepAlive() -> {
                    extendedForLiveSession = true
                    MAX_POLL_MILLIS
                }
                // Rounds up, so 1 ns remaining yields 1 ms rather than 0.
                remainingNanos > 0 ->
                    ((remainingNanos + NANOS_PER_MILLISECOND - 1) / NANOS_PER_MILLISECOND)
                        .coerceAtMost(MAX_POLL_MILLIS)
                else -> 0L
            }
        }

    fun requireRemaining(keepAlive: () -> Boolean = { false }): Long =
        remainingMillis(keepAlive).takeIf { it > 0 }
            ?: throw IphoneUsbException.TimedOut("Timed out during wireless iAP2 control bring-up")

    private companion object {
        const val NANOS_PER_MILLISECOND = 1_000_000L
        const val MAX_POLL_MILLIS = 5L * 60L * 1_000L
    }
}
