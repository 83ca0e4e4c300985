package com.privinor.app.ui.diagnostics

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privinor.app.diagnostics.IssueReporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Build the final report on the IO dispatcher and move to the confirmation stage — only if the
 * stage is still Confirm once building is done. A failed build closes the flow.
 */
internal suspend fun buildAndConfirmReport(context: Context, inputs: IssueReporter.Inputs, stage: MutableState<ReportStage>) {
    val built =
        withContext(Dispatchers.IO) {
            // Any exception from build or sentAt becomes null, so the flow closes rather than
            // throwing.
            runCatching {
                val report = IssueReporter.build(context, inputs)
                report to IssueReporter.sentAt(context, report)
            }.getOrNull()
        }
    // The stage may have changed while building; a later stage is never overwritten.
    if (stage.value is ReportStage.Confirm) {
        stage.value =
            if (built != null) {
                ReportStage.Confirm(report = built.first, sentAtMillis = built.second)
            } else {
                ReportStage.Closed
            }
    }
}
