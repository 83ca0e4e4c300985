package com.privinor.app.update

/** Where an update comes from. */
interface ReleaseSource {
    /**
     * Reports the result of looking up the newest release as a CheckOutcome.
     */
    fun latest(): CheckOutcome
}
