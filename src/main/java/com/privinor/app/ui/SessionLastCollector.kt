package com.privinor.app.ui

import com.privinor.app.diagnostics.LastSession
import com.privinor.core.connection.SessionState
import kotlinx.coroutines.flow.FlowCollector

// Records the latest state per engine and remembers the phone once a session
// reaches the connected phase.
internal class SessionLastCollector(
    private val model: CarLinkViewModel,
) : FlowCollector<SessionState> {
    override suspend fun emit(value: SessionState) {
        // States without an engine are not recorded, and a newer state replaces the older one for
        // the same engine.
        value.engine?.let {
            model.lastSessions[it] = LastSession(value, System.currentTimeMillis())
        }
        // Only the connected phase remembers the phone; earlier active phases do not.
        if (value is SessionState.Active && value.phase == SessionState.Phase.Connected) {
            model.rememberPhone(value.request)
        }
    }
}
