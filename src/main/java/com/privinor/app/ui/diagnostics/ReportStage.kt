package com.privinor.app.ui.diagnostics

import com.privinor.app.diagnostics.GitHubIssueReport

/** Where we are in the issue-report flow. */
internal sealed interface ReportStage {
    /** Not reporting — nothing shown. */
    data object Closed : ReportStage

    /** Asking the user to confirm sending [report]; [sentAtMillis] is the time it was sent, if known. */
    data class Confirm(val report: GitHubIssueReport.Report?, val sentAtMillis: Long? = null) : ReportStage

    /** The report is shown as a QR code. */
    data class Qr(val report: GitHubIssueReport.Report) : ReportStage
}
