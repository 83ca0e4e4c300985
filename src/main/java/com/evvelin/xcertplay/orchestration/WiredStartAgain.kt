/*
 * Decides whether StartSession is sent again, checking in order: an active session or connection
 * attempt ends it, an unopened link waits, and an open link waits out a two-second quiet period.
 */
package com.evvelin.xcertplay.orchestration

import com.evvelin.xcertplay.transport.Iap2WiredControlClient

object WiredStartAgain {
    private const val NANOS_PER_MILLI = 1_000_000L

    /** How long the link must have been open before StartSession is sent again. */
    const val QUIET_MILLIS = 2_000L

    fun decide(
        nowNanos: Long,
        startSentAtNanos: Long,
        linkOpenedAtNanos: Long?,
        sessionActive: Boolean,
        connectionAttemptSinceLinkOpened: Boolean,
    ): Iap2WiredControlClient.StartAgain = when {
        sessionActive || connectionAttemptSinceLinkOpened -> Iap2WiredControlClient.StartAgain.DONE
        linkOpenedAtNanos == null -> Iap2WiredControlClient.StartAgain.WAIT
        // A link opened before StartSession went out gets no resend.
        linkOpenedAtNanos - startSentAtNanos < 0L -> Iap2WiredControlClient.StartAgain.DONE
        // Example: opened at 1.0 s, now 2.5 s gives 1.5 s below 2 s, so WAIT.
        nowNanos - linkOpenedAtNanos < QUIET_MILLIS * NANOS_PER_MILLI ->
            Iap2WiredControlClient.StartAgain.WAIT
        else -> Iap2WiredControlClient.StartAgain.SEND
    }
}
