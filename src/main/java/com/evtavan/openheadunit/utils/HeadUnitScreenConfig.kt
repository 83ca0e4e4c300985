package com.evtavan.openheadunit.utils

/** The resolution reported to the phone; locked once a session is negotiated. */
object HeadUnitScreenConfig {
    @Volatile var resolutionLocked = false
        private set

    fun lockResolution() { resolutionLocked = true }

    fun unlockResolution() { resolutionLocked = false }
}
