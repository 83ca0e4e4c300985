package com.privinor.app.update

import com.privinor.core.connection.SessionRequest
import com.privinor.core.connection.SessionState

/** Pure rules for when to check for, and offer, updates. */
object UpdatePolicy {
    /** Automatic checks never fire more often than this. */
    const val CHECK_INTERVAL_MILLIS = 6L * 60 * 60 * 1000

    /** True when an automatic check should be made now. */
    fun autoCheckDue(now: Long, lastCheck: Long, enabled: Boolean, supported: Boolean): Boolean {
        // A clock that has moved backwards is treated as due.
        return supported && enabled &&
            (lastCheck <= 0 || now < lastCheck || now - lastCheck >= CHECK_INTERVAL_MILLIS)
    }

    /**
     * True when no session switch is pending and the session is idle or
     * has failed.
     */
    fun sessionQuiet(state: SessionState, pendingSwitch: SessionRequest?): Boolean =
        pendingSwitch == null && (state is SessionState.Idle || state is SessionState.Failed)

    /**
     * Whether an available release may be offered: it must be newer than
     * [current], and an ignored tag only hides it for non-manual checks.
     */
    fun shouldOffer(
        release: ReleaseInfo,
        current: AppVersion,
        ignoredTag: String?,
        manual: Boolean,
    ): Boolean {
        // Equal versions are never offered, even on a manual check. A null ignoredTag matches no
        // tag, so it hides nothing.
        if (release.version <= current) return false
        // A manual check overrides the ignored tag.
        return manual || !release.tag.equals(ignoredTag, ignoreCase = true)
    }
}
