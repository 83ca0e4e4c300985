package com.privinor.app.ui.home

import android.content.Context
import com.privinor.app.diagnostics.GitHubIssueReport
import com.privinor.app.diagnostics.IssueReporter
import com.privinor.app.ui.CarLinkViewModel

// Builds a shareable report, or null if building it fails.
/** The caught error is deliberately discarded; this helper degrades to `null`. */
@Suppress("SwallowedException")
internal fun Context.buildHomeScreenReport(model: CarLinkViewModel): GitHubIssueReport.Report? =
    try {
        // Every model getter runs inside the try, so a throw while collecting inputs, not only
        // while building, also yields null.
        IssueReporter.build(
            this,
            IssueReporter.Inputs(
                model.lastSessions(),
                model.health.value,
                model.carBrandName(),
                model.savedSecrets(),
                model.reportSettings(),
            ),
        )
    } catch (_: Throwable) {
        // Any failure, Errors included, yields no report.
        null
    }
