package com.privinor.app.ui

import com.privinor.core.connection.SessionState
import kotlinx.coroutines.flow.FlowCollector

// Forwards the phone address of an active session's request to downstream.
internal class PhoneAddressCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<SessionState> {
    override suspend fun emit(value: SessionState) {
        // Inactive states emit null instead of being skipped, so downstream sees the address
        // clear.
        downstream.emit((value as? SessionState.Active)?.request?.phoneAddress)
    }
}
