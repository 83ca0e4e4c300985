package com.privinor.app.ui.diagnostics

import android.content.Context

/**
 * Copies the connection log again (see [copyConnectionLogAction]).
 */
internal suspend fun copyConnectionLogAgain(context: Context) = copyConnectionLog(context)
