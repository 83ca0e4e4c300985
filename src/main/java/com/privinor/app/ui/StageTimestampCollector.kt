/*
 * Keeps two view-model timestamps, read from SystemClock.elapsedRealtime, in step with the link
 * stage.
 */
package com.privinor.app.ui

import android.os.SystemClock
import com.privinor.core.core.LinkStage
import com.privinor.core.core.LinkState
import kotlinx.coroutines.flow.FlowCollector

// Tracks when the link became connected and when the current connection
// attempt started, clearing them as the stage changes.
internal class StageTimestampCollector(
    private val model: CarLinkViewModel,
) : FlowCollector<LinkState> {
    override suspend fun emit(value: LinkState) {
        when (value.stage) {
            // Set only on the first CONNECTED, so repeated CONNECTED states keep the original
            // time.
            LinkStage.CONNECTED ->
                if (model._connectedSince.value == null) model._connectedSince.value = SystemClock.elapsedRealtime()
            LinkStage.WAITING, LinkStage.CONNECTING ->
                if (model._attemptStartedAt.value == null) model._attemptStartedAt.value = SystemClock.elapsedRealtime()
            LinkStage.IDLE, LinkStage.FAILED -> {
                model._connectedSince.value = null
                // FAILED keeps the attempt start, so a retry that returns to WAITING keeps timing
                // from the first attempt.
                if (value.stage == LinkStage.IDLE) model._attemptStartedAt.value = null
            }
        }
        // Runs after the when, so a CONNECTED state also clears the attempt start.
        if (value.stage == LinkStage.CONNECTED) model._attemptStartedAt.value = null
    }
}
