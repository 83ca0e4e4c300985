package com.privinor.app.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.privinor.app.R
import com.privinor.app.diagnostics.GitHubIssueReport
import com.privinor.app.ui.components.QrCode
import com.privinor.app.ui.premium.GlassButton

/**
 * showFullLog is saveable, so the chosen mode survives recreation such as rotation.
 */
@Composable
private fun ReportQrDialog(
    report: GitHubIssueReport.Report,
    onDismiss: () -> Unit,
) {
    // Default opens on the report link; the toggle switches to the full QR text.
    var showFullLog by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    // Scope is bound to this dialog's composition, so work the confirm button launches is
    // cancelled when the dialog leaves.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        dismissButton = {
            GlassButton(
                if (showFullLog) {
                    // The button names the mode it switches to, not the mode on screen.
                    stringResource(R.string.carlink_report_qr_simple)
                } else {
                    stringResource(R.string.carlink_report_qr_with_log)
                },
                onClick = { showFullLog = !showFullLog },
            )
        },
        confirmButton = { reportQrDialogConfirm(scope, context, onDismiss) },
        title = { Text(stringResource(R.string.carlink_report_qr_title)) },
        text = {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The QR region takes the remaining height and keeps the code centred.
                BoxWithConstraints(
                    modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
                    contentAlignment = Alignment.Center,
                ) {
                    // Square frame fitting the available region, capped at 520dp.
                    val availW: Dp = maxWidth
                    // With 360dp of width and 700dp of height left, the code is 360dp; the spacer
                    // and caption are measured before this weighted region, so on short screens
                    // the QR shrinks and the caption stays visible.
                    val size: Dp = minOf(availW, maxHeight, 520.dp)
                    // The link payload is computed from the frame size and recomputed when it
                    // changes; the full-log payload ignores the size.
                    val payload = if (showFullLog) report.qrText else report.qrUrlFor(size)
                    // Tapping the code dismisses the dialog, the same as the outside-tap path.
                    QrCode(
                        payload = payload,
                        size = size,
                        contentDescription = stringResource(R.string.carlink_report_qr_a11y),
                        modifier = Modifier.clickable(onClick = onDismiss),
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    text = stringResource(R.string.carlink_report_qr_log),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        },
        // The dialog sizes itself rather than using the platform default width.
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
        modifier = Modifier.padding(24.dp).widthIn(max = 600.dp),
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
    )
}
