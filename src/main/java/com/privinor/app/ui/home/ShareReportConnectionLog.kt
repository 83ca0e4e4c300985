package com.privinor.app.ui.home

import android.content.Context
import com.privinor.app.ui.diagnostics.shareConnectionLog

/** Suspend body of the report dialog's share action: shares the connection log. */
internal suspend fun shareReportConnectionLog(context: Context) {
    // Only delegates; an exception from the share helper propagates to the dialog's caller.
    shareConnectionLog(context)
}
