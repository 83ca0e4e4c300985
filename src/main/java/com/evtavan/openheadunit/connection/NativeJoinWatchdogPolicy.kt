package com.evtavan.openheadunit.connection

/**
 * Tells whether a join watchdog should treat the group as offered to a phone.
 */
object NativeJoinWatchdogPolicy {

    /**
     * Whether credentials were delivered at all and no earlier than the watch started.
     */
    fun groupWasOfferedToAPhone(
        lastCredentialsDeliveredAtMs: Long,
        watchStartedAtMs: Long
    ): Boolean =
        lastCredentialsDeliveredAtMs > 0L && lastCredentialsDeliveredAtMs >= watchStartedAtMs
}
