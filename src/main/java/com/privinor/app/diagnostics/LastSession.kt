package com.privinor.app.diagnostics

import com.privinor.core.connection.SessionState

/**
 * The state of the most recent casting session and the time it was recorded.
 */
data class LastSession(
    val state: SessionState,
    val atMillis: Long,
)
