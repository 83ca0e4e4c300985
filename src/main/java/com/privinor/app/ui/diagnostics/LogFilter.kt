package com.privinor.app.ui.diagnostics

import com.privinor.app.diagnostics.LogSource

/**
 * Which log lines to show, by [source]; [ALL] has no source.
 */
internal enum class LogFilter(
    val source: LogSource?,
) {
    /**
     * Only entry with a null source; each other maps one LogSource.
     */
    ALL(null),
    CARPLAY(LogSource.CARPLAY),
    ANDROID_AUTO(LogSource.ANDROID_AUTO),
    CARLINK(LogSource.CARLINK),
}
