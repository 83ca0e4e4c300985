package com.evtavan.openheadunit.aap

import com.evtavan.openheadunit.utils.AppLog

/** Syncs the log backend state; a failure is only logged. */
internal fun AapService.syncLogBackendSafely() {
    try {
        syncLogBackendState()
    } catch (e: Exception) {
        // Caught so a sync failure never propagates to the caller.
        AppLog.e("LogExporter: failed to sync state", e)
    }
}
