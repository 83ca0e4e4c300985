package com.privinor.app.ui.diagnostics

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privinor.app.diagnostics.LogLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Polls the connection log on an interval, reloading engine histories only when the log stamp
 * changes. Runs until the calling coroutine is cancelled.
 */
internal suspend fun pollConnectionLog(
    context: Context,
    engines: MutableState<List<List<LogLine>>>,
) {
    // Null means nothing is loaded yet, so the first pass always loads engines.
    var stamp: Long? = null
    while (true) {
        val now = withContext(Dispatchers.IO) { loadNowStamp(context) }
        if (stamp == null || now != stamp) {
            val loaded = withContext(Dispatchers.IO) { loadEngines(context) }
            // Assigned after withContext returns, so the state write runs on the caller's
            // dispatcher, not IO.
            engines.value = loaded
            stamp = now
        }
        delay(2000)
    }
}
