/*
 * Keeps the call-test card's group header in an object, so each use gets back the same lambda
 * instance.
 */
package com.privinor.app.ui.diagnostics

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.privinor.app.R
import com.privinor.app.ui.settings.GroupHeader

/** Stable composable slots for [CallAudioTestCard]. */
internal object CallAudioTestCardSingletons {
    /**
     * The header text and the microphone icon both come from app resources.
     */
    val callTestHeader: @Composable () -> Unit = {
        GroupHeader(
            text = stringResource(R.string.carlink_diag_call_test),
            icon = R.drawable.carlink_ic_mic,
        )
    }
}
