package com.privinor.app.ui.diagnostics

import android.content.Context

/**
 * Copies the connection log. See [copyConnectionLog].
 */
internal suspend fun copyConnectionLogAction(context: Context) = copyConnectionLog(context)
