package com.privinor.app.update

/** Persisted update settings and state. */
interface UpdatePrefs {
    var autoCheckUpdates: Boolean
    var testVersions: Boolean
    /**
     * A value of 0 or below means never checked, and autoCheckDue then treats a check as due.
     */
    var lastUpdateCheckMillis: Long
    /**
     * Compared with a release tag ignoring case. null hides nothing.
     */
    var ignoredUpdateTag: String?
}
