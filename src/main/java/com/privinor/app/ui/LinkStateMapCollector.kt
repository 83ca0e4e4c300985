package com.privinor.app.ui

import com.privinor.core.connection.SessionState
import com.privinor.core.connection.toLinkState
import com.privinor.core.core.LinkState
import com.evvelin.xcertplay.AirPlayPersistence
import kotlinx.coroutines.flow.FlowCollector

// Maps each emitted SessionState to a coarse LinkState and forwards it to downstream.
internal class LinkStateMapCollector(
    private val downstream: FlowCollector<LinkState>,
    private val model: CarLinkViewModel,
) : FlowCollector<SessionState> {
    override suspend fun emit(value: SessionState) {
        // Loaded on each emission, so a changed setting applies from the next state without
        // resubscribing.
        val mode = AirPlayPersistence.loadDirectVideoOutput(model.app)
        downstream.emit(value.toLinkState(mode))
    }
}
