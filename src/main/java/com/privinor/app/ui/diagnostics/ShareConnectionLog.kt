package com.privinor.app.ui.diagnostics

import android.content.Context

/**
 * Shares the connection log ([shareConnectionLog]).
 */
internal suspend fun shareConnectionLogAction(context: Context) = shareConnectionLog(context)
