package com.evvelin.xcertplay

private const val ECARX_FAILURES_BEFORE_RECONNECT = 3

private const val ECARX_RECONNECT_MIN_MILLIS = 30_000L

private const val ECARX_ASK_AGAIN_MILLIS = 5_000L

/** Whether a refusal of the speed sensor is still recent enough not to ask again. */
internal fun ecarxStillDenied(deniedAt: Long?, now: Long): Boolean =
    deniedAt != null && now - deniedAt < ECARX_ASK_AGAIN_MILLIS

/** Whether the sensor manager should be looked up again: after enough failed calls, once
 *  the last successful one is long enough ago. */
internal fun ecarxReconnectDue(failures: Int, sinceAnswerMillis: Long): Boolean =
    failures >= ECARX_FAILURES_BEFORE_RECONNECT &&
        sinceAnswerMillis >= ECARX_RECONNECT_MIN_MILLIS
