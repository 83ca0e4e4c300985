/*
 * Holds the diagnostics screen's checks header and two preview bodies as lambdas in an object, so
 * each reference returns the same instance. Both previews pass DiagnosticsContent a DiagnosticsUi
 * built from the shared preview checks and PreviewActions. They differ only in link state,
 * connection time and log.
 */
package com.privinor.app.ui.diagnostics

import android.os.SystemClock

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.privinor.app.R
import com.privinor.app.ui.settings.GroupHeader
import com.privinor.core.core.LinkState

/** Stable composable slots for [DiagnosticsScreen]. */
internal object DiagnosticsScreenSingletons {
    /**
     * Shows the check-circle icon next to the checks title.
     */
    val checksHeader: @Composable () -> Unit = {
        GroupHeader(
            text = stringResource(R.string.carlink_diag_checks),
            icon = R.drawable.carlink_ic_check_circle,
        )
    }

    /**
     * connectedSince sits 12 seconds before each composition, so the elapsed readout starts near
     * "00:12".
     */
    val previewContent: @Composable () -> Unit = {
        DiagnosticsContent(
            DiagnosticsUi(
                link = previewLink,
                connectedSince = SystemClock.elapsedRealtime() - 12_000,
                attemptStartedAt = null,
                checks = previewChecks,
                log = previewLog(),
            ),
            PreviewActions,
        )
    }

    /**
     * Idle variant: connectedSince is null and the log is empty, so it shows the screen with no
     * link.
     */
    val idlePreviewContent: @Composable () -> Unit = {
        DiagnosticsContent(
            DiagnosticsUi(
                link = LinkState.Idle,
                connectedSince = null,
                attemptStartedAt = null,
                checks = previewChecks,
                log = emptyList(),
            ),
            PreviewActions,
        )
    }
}
