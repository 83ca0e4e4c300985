package com.privinor.app.ui

import com.privinor.core.connection.SessionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each session state to the phone address of its request (null when the
// session is not active or has no request).
internal class PhoneAddressFlow(private val upstream: Flow<SessionState>) : Flow<String?> {
    /**
     * Each collect starts a new upstream collection and emits one address per state, duplicates
     * included.
     */
    override suspend fun collect(collector: FlowCollector<String?>) =
        upstream.collect(PhoneAddressCollector(collector))
}
