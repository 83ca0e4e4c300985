package com.privinor.app.ui

import com.privinor.core.connection.SessionState
import com.privinor.core.core.LinkState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps an upstream flow to [LinkState]. Owns no work of its own — collection work
 * is performed by the [LinkStateMapCollector] this hands the downstream collector off to.
 */
class LinkStateMapFlow<T>(
    private val upstream: Flow<SessionState>,
    private val viewModel: CarLinkViewModel,
) : Flow<LinkState> {
    override suspend fun collect(collector: FlowCollector<LinkState>) {
        // A new LinkStateMapCollector is built on every collect, so each downstream collector gets
        // its own and re-collects upstream.
        upstream.collect(LinkStateMapCollector(collector, viewModel))
    }
}
