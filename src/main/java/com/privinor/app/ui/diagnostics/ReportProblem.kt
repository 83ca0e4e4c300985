/*
 * Runs the in-app "report a problem" flow. A small stage machine moves from Closed, to Confirm
 * with no report, to Confirm with the built report. From there it goes either to Closed, when a
 * browser opens the issue, or to the QR sheet. The composable that drives this hands back a
 * launcher lambda; the report itself is built on the IO dispatcher. The confirm sheet can also
 * promote an available update or warn that the same report was sent recently. Both sheets offer
 * the full connection log through the clipboard helper, and the QR sheet also offers it as a
 * share; that helper trims oversized logs.
 */
package com.privinor.app.ui.diagnostics

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.text.format.DateFormat
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinor.app.R
import com.privinor.app.diagnostics.AppInfo
import com.privinor.app.diagnostics.CarLinkFileProvider
import com.privinor.app.diagnostics.ConnectionLog
import com.privinor.app.diagnostics.GitHubIssueReport
import com.privinor.app.diagnostics.IssueReporter
import com.privinor.app.diagnostics.LogLine
import com.privinor.app.diagnostics.LogSource
import com.privinor.app.ui.CarLinkViewModel
import com.privinor.app.ui.components.CarSheet
import com.privinor.app.ui.components.QrCode
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.IonButton
import com.privinor.app.ui.settings.isCar
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.update.Updates
import com.privinor.core.connection.DeviceSignals
import com.privinor.core.connection.FailureReason
import com.privinor.core.core.Engine
import com.privinor.core.core.LinkProblem
import com.privinor.core.core.Transport
import com.privinor.core.settings.WirelessPath
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns the action that starts the "Report a problem" flow: the report is gathered off the main
 * thread, then the confirm sheet is shown and, when no browser opens the issue, the QR sheet.
 */
@Composable
fun rememberReportProblem(vm: CarLinkViewModel): () -> Unit {
    // The context, coroutine scope and stage state below are all captured by the launcher lambda
    // returned at the end, so they must be created before it.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A single state value drives which sheet is on screen; every button handler and the
    // background build only ever replace it with a new ReportStage.
    var stage by remember { mutableStateOf<ReportStage>(ReportStage.Closed) }
    // Collected up front so the confirm sheet can lead with an update when a newer build exists.
    val updater = remember { Updates.get(ctx) }
    // Null while no newer build is known; refreshNewer in the launcher can flip it while the
    // confirm sheet is already open, which recomposes the sheet with the update note.
    val newer by updater.newer.collectAsStateWithLifecycle()

    // The stage is snapshotted into s so the Confirm and Qr branches can smart-cast it and read
    // its report.
    when (val s = stage) {
        ReportStage.Closed -> Unit

        is ReportStage.Confirm -> IssueConfirmSheet(
            report = s.report,
            newerVersion = newer?.version?.toString(),
            installedVersion = updater.current.toString(),
            onUpdate = {
                stage = ReportStage.Closed
                updater.offerNewer()
            },
            sentAtMillis = s.sentAtMillis,
            onOpen = {
                s.report ?: return@IssueConfirmSheet
                IssueReporter.markSent(ctx, s.report)
                val route = GitHubIssueReport.route(IssueReporter.browserAvailable(ctx, s.report.url))
                stage = if (route == GitHubIssueReport.Route.BROWSER &&
                    IssueReporter.open(ctx, s.report.url)
                ) {
                    // The browser accepted the issue URL, so the flow ends here with no QR
                    // fallback.
                    ReportStage.Closed
                } else {
                    // Reached when no browser can handle the URL or opening it fails; the same
                    // report is then offered as a QR code for another device.
                    ReportStage.Qr(s.report)
                }
            },
            onCopyLog = { scope.launch { copyConnectionLog(ctx) } },
            onCancel = { stage = ReportStage.Closed },
        )

        is ReportStage.Qr -> IssueQrSheet(
            report = s.report,
            onShareLog = { scope.launch { shareConnectionLog(ctx) } },
            onCopyLog = { scope.launch { copyConnectionLog(ctx) } },
            onDone = { stage = ReportStage.Closed },
        )
    }

    // Keyed on vm, so callers get the same lambda across recompositions until the view model
    // changes; the lambda reads stage through its state, not a stale copy.
    return remember(vm) {
        {
            // Only a closed flow starts a new report, so a second tap while a sheet is showing
            // does nothing and never launches a second build.
            if (stage == ReportStage.Closed) {
                // The sheet appears at once in its "preparing" state (report null) while the
                // report is built in the background.
                stage = ReportStage.Confirm(null)
                // Starts the update check now so a newer build can be offered on the sheet by the
                // time the user reads it.
                updater.refreshNewer()
                // View-model values are read here, on the calling thread, before the work moves to
                // Dispatchers.IO; the build then only sees this fixed snapshot.
                val inputs = IssueReporter.Inputs(
                    lastSessions = vm.lastSessions(),
                    health = vm.health.value,
                    carBrand = vm.carBrandName(),
                    secrets = vm.savedSecrets(),
                    settings = vm.reportSettings(),
                )
                // Launched in the composition's scope, so leaving the composition cancels a build
                // still in progress.
                scope.launch {
                    // Building may touch files and storage, so it runs on IO; the result comes
                    // back to the scope's own dispatcher before stage is written.
                    val report = withContext(Dispatchers.IO) {
                        // Any exception from build becomes null, which ends the coroutine without
                        // touching stage.
                        runCatching { IssueReporter.build(ctx, inputs) }.getOrNull()
                    } ?: return@launch
                    // Read after building: the time this same report was sent recently, otherwise null.
                    // An earlier send of this identical report is shown as a warning on the sheet.
                    val current = stage
                    // The built report is applied only if the user is still waiting on the
                    // preparing sheet; if they cancelled (stage Closed), or the stage changed
                    // otherwise, the result is dropped.
                    if (current is ReportStage.Confirm && current.report == null) {
                        stage = ReportStage.Confirm(report, IssueReporter.sentAt(ctx, report))
                    }
                }
            }
        }
    }
}

/** Header for exported logs: app, engine and device versions. */
private fun logHeader(context: Context): String = context.getString(
    R.string.carlink_diag_log_report_header,
    AppInfo.versionName,
    AppInfo.versionCode,
    AppInfo.carPlayEngineVersion,
    AppInfo.androidAutoEngineVersion,
    AppInfo.manufacturer,
    AppInfo.model,
    AppInfo.androidRelease,
)

// The full connection log as a share sheet (file via the diagnostics FileProvider). Silent on
// failure: a share that can't be assembled simply doesn't open.
internal suspend fun shareConnectionLog(ctx: Context) {
    // Both the header string and the export run inside runCatching on IO, so a failure anywhere in
    // either yields null and the function returns without showing anything.
    val file = withContext(Dispatchers.IO) {
        runCatching { ConnectionLog.export(ctx, logHeader(ctx)) }.getOrNull()
    } ?: return
    // Runs back on the caller's dispatcher after the IO block, so the chooser is started from the
    // coroutine's original context.
    CarLinkFileProvider.shareText(
        ctx,
        file,
        ctx.getString(R.string.carlink_diag_log_share_subject),
        ctx.getString(R.string.carlink_diag_log_share_chooser),
    )
}

// Total UTF-16 chars per clipboard item.
private const val CLIP_MAX_CHARS = 300_000

/** Copies the connection log to the clipboard, trimmed to [CLIP_MAX_CHARS]. Silent on failure. */
internal suspend fun copyConnectionLog(ctx: Context) {
    // Exports the same header-plus-log file as sharing does, then reads it whole into memory; any
    // failure in export or read returns silently.
    val text = withContext(Dispatchers.IO) {
        runCatching { ConnectionLog.export(ctx, logHeader(ctx)).readText() }.getOrNull()
    } ?: return
    // Keep the head (the header) and the tail (the freshest lines).
    val clip = if (text.length <= CLIP_MAX_CHARS) text else {
        // The head is 1/75 of the cap: 300,000 / 75 = 4,000 chars. A 500,000-char log thus becomes
        // its first 4,000 chars, the "…" marker line, then its last 296,000 chars.
        val head = CLIP_MAX_CHARS / 75
        text.take(head) + "\n…\n" + text.takeLast(CLIP_MAX_CHARS - head)
    }

    // A missing clipboard service ends the copy with no feedback.
    val cm = ctx.getSystemService(ClipboardManager::class.java) ?: return
    // setPrimaryClip is wrapped so a platform failure is swallowed; the clip label reuses the
    // share subject string.
    runCatching {
        cm.setPrimaryClip(ClipData.newPlainText(ctx.getString(R.string.carlink_diag_log_share_subject), clip))
    }.onSuccess {
        // Android 13+ shows its own clipboard confirmation; older platforms get a toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // The toast is shown only after a successful copy, so a failed copy shows nothing.
            Toast.makeText(ctx, R.string.carlink_diag_log_copied, Toast.LENGTH_LONG).show()
        }
    }
}

// ── Report sheets ──────────────────────────────────────────────────────────────────────────────

/** Shows what the report contains before it is opened; the log excerpt previews its first six lines. */
@Composable
fun IssueConfirmSheet(
    report: GitHubIssueReport.Report?,
    onOpen: () -> Unit,
    onCopyLog: () -> Unit,
    onCancel: () -> Unit,
    sentAtMillis: Long? = null,
    // Set when a newer build is offered; the sheet then leads with the update.
    newerVersion: String? = null,
    installedVersion: String = "",
    onUpdate: () -> Unit = {},
) {
    // Colour scheme, size tokens and the context for time formatting are read once per composition
    // and shared by the content below.
    val scheme = MaterialTheme.colorScheme
    val dimens = CarLinkTokens.dimens
    val ctx = LocalContext.current
    // Content is split in two: a scrollable body that can shrink, then a hairline and an action
    // bar below it that stay visible.
    CarSheet(stringResource(R.string.carlink_report_title), onDismiss = onCancel, scrollable = false) {
        // weight(1f, fill = false) lets the body take at most the height left after the action bar
        // and less when its content is short; the scroll then handles anything taller.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
        ) {
            // The update note and button appear only when the caller passes a newer version; both
            // version strings are formatted into the note.
            if (newerVersion != null) {
                Note(R.drawable.carlink_ic_system_update, stringResource(R.string.carlink_report_update_first, newerVersion, installedVersion))
                Spacer(Modifier.height(10.dp))
                IonButton(
                    text = stringResource(R.string.carlink_report_update_action, newerVersion),
                    onClick = onUpdate,
                    icon = R.drawable.carlink_ic_download,
                )
                // Spacing throughout grows on the car layout (20 dp) versus others (14 dp), as
                // isCar() decides per composition.
                Spacer(Modifier.height(if (isCar()) 20.dp else 14.dp))
            }
            if (sentAtMillis != null) {
                // Formats only the time of day, following the device's 12/24-hour setting; the
                // date is not shown.
                val sentAt = DateFormat.getTimeFormat(ctx).format(Date(sentAtMillis))
                Note(R.drawable.carlink_ic_warning, stringResource(R.string.carlink_report_already_sent, sentAt))
                Spacer(Modifier.height(if (isCar()) 20.dp else 14.dp))
            }
            Text(
                stringResource(R.string.carlink_report_intro),
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(if (isCar()) 20.dp else 14.dp))
            // The three notes always appear in this order, whether or not the report is ready yet.
            Note(R.drawable.carlink_ic_lock, stringResource(R.string.carlink_report_public))
            Spacer(Modifier.height(10.dp))
            Note(R.drawable.carlink_ic_info, stringResource(R.string.carlink_report_sign_in))
            Spacer(Modifier.height(10.dp))
            Note(R.drawable.carlink_ic_content_copy, stringResource(R.string.carlink_report_full_log))
            Spacer(Modifier.height(if (isCar()) 24.dp else 16.dp))
            // A null report means the background build has not finished; the text is replaced by
            // the contents once the stage is updated with the report.
            if (report == null) {
                Text(
                    stringResource(R.string.carlink_report_preparing),
                    color = scheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                )
            } else {
                Included(report)
            }
            // Breathing room so the last excerpt line doesn't crowd the action bar below.
            Spacer(Modifier.height(1.dp * 16))
        }
        // Fixed bottom action bar: pinned outside the scroll area so a long report can never push
        // the actions out of view.
        Box(Modifier.fillMaxWidth().height(1.dp).background(CarLinkTokens.colors.hairline))
        // FlowRow wraps the buttons onto a new line when the sheet is too narrow to fit them side
        // by side.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = if (isCar()) 20.dp else 14.dp),
            horizontalArrangement = Arrangement.spacedBy(dimens.targetGap),
            verticalArrangement = Arrangement.spacedBy(dimens.targetGap),
        ) {
            // The label switches to the "open again" wording whenever a recent send time is known.
            val openLabel = stringResource(
                if (sentAtMillis != null) R.string.carlink_report_open_again else R.string.carlink_report_open,
            )
            // Either an offered update or a recent send makes opening the less prominent button;
            // both variants ignore clicks until the report exists.
            val outdated = newerVersion != null || sentAtMillis != null
            // While an update is offered or the report was already sent, opening recedes to a
            // secondary button.
            if (!outdated) IonButton(openLabel, { report ?: return@IonButton; onOpen() }, icon = R.drawable.carlink_ic_open_in_new)
            else GlassButton(openLabel, { report ?: return@GlassButton; onOpen() }, icon = R.drawable.carlink_ic_open_in_new)
            // Copying the log is always offered.
            GlassButton(stringResource(R.string.carlink_diag_log_copy), onCopyLog, icon = R.drawable.carlink_ic_content_copy)
        }
    }
}

/** One icon-led note line on the report sheet. */
@Composable
private fun Note(icon: Int, text: String) {
    // Top alignment keeps the icon beside the first line when the note wraps.
    Row(verticalAlignment = Alignment.Top) {
        // A null content description marks the icon as decorative, so accessibility services read
        // only the note text.
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.padding(top = 2.dp).size(CarLinkTokens.dimens.iconTertiary),
            tint = MaterialTheme.colorScheme.primary,
        )
        // Fixed 12 dp gap between icon and text on every layout.
        Spacer(Modifier.width(12.dp))
        // The note text wraps freely; no line limit is set.
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Lists the report's contents: the known fields in a fixed order, the user's description, the log
 * line counts and a short log preview; it runs in a column scope so it lays out inside the sheet's
 * scrolling column.
 */
@Composable
private fun ColumnScope.Included(report: GitHubIssueReport.Report) {
    // The section heading is uppercased at run time, so the string resource can stay in normal
    // case.
    Text(
        stringResource(R.string.carlink_report_included).uppercase(),
        color = CarLinkTokens.colors.onSurfaceTertiary,
        style = MaterialTheme.typography.labelSmall,
    )
    Spacer(Modifier.height(8.dp))

    // Key order here sets display order; each key is looked up in report.fields, and its label
    // comes from the paired string resource.
    val fields = listOf(
        "title" to R.string.carlink_report_field_title,
        "version" to R.string.carlink_report_field_version,
        "screen" to R.string.carlink_report_field_screen,
        "phone" to R.string.carlink_report_field_phone,
        "projection" to R.string.carlink_report_field_projection,
        "connection" to R.string.carlink_report_field_connection,
        "car_brand" to R.string.carlink_report_field_car_brand,
    )
    // A key missing from report.fields is skipped, so a report without, say, a car brand shows no
    // empty row.
    fields.forEach { (key, labelRes) ->
        val value = report.fields[key] ?: return@forEach
        FieldRow(stringResource(labelRes), value)
    }

    // The description block appears only when the report carries a "what_happened" field.
    report.fields["what_happened"]?.let { notes ->
        Spacer(Modifier.height(10.dp))
        Text(
            stringResource(R.string.carlink_report_field_what_happened),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.height(4.dp))
        // Non-blank lines only, at most seven.
        Text(
            notes.lines().filter { it.isNotBlank() }.take(7).joinToString("\n"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    Spacer(Modifier.height(1.dp * 14))
    // The plural resource gets the count twice: once to pick the plural form and once as the
    // format argument.
    Text(
        pluralStringResource(R.plurals.carlink_report_log_lines, report.logLines.size, report.logLines.size),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.titleSmall,
    )
    // The "more lines" note appears only when the report says some log lines were left out.
    if (report.omittedLines > 0) {
        Text(
            pluralStringResource(R.plurals.carlink_report_log_more, report.omittedLines, report.omittedLines),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Preview of the first six log lines.
    if (report.logLines.isNotEmpty()) {
        // The preview box appears only for a non-empty log, so no empty tinted box is drawn.
        Spacer(Modifier.height(8.dp))
        // Tinted with onSurface at 6% alpha so the box stays a faint panel in both light and dark
        // schemes.
        Box(
            Modifier
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.small)
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f))
                .padding(1.dp * 12),
        ) {
            // Six log lines are joined, and maxLines = 12 lets each wrap to about two lines before
            // the text ends in an ellipsis.
            Text(
                report.logLines.take(6).joinToString("\n"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = monoStyle,
                maxLines = 12,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }

}

/** Monospace face for the log excerpt. */
private val monoStyle: TextStyle
    /**
     * A composable getter, so the style is re-derived from the current theme's bodySmall on each
     * read, with the monospace family merged over it.
     */
    @Composable get() = MaterialTheme.typography.bodySmall.merge(
        TextStyle(fontFamily = FontFamily.Monospace, letterSpacing = TextUnit.Unspecified),
    )

/**
 * One label-over-value pair; labels use the tertiary colour so the values stand out.
 */
@Composable
private fun FieldRow(label: String, value: String) {
    // Full width with 5 dp vertical padding, giving consecutive rows a 10 dp gap.
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp * 5)) {
        Text(
            label,
            color = CarLinkTokens.colors.onSurfaceTertiary,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(value, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Browser fallback: the prefilled issue as a QR code to scan with another device, the log offered
 * as share and copy, and Done to close the sheet.
 */
@Composable
fun IssueQrSheet(
    report: GitHubIssueReport.Report,
    onShareLog: () -> Unit,
    onCopyLog: () -> Unit,
    onDone: () -> Unit,
) {
    // Size tokens are read once for the button gaps below.
    val dims = CarLinkTokens.dimens
    CarSheet(stringResource(R.string.carlink_report_qr_title), onDismiss = onDone) {
        // Measures the sheet's available width so the QR code never exceeds it.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The code is the smaller of the available width and a cap: a 280 dp-wide phone sheet
            // gets 280 dp, and a 400 dp-wide one gets the 300 dp cap (360 dp on the car layout).
            val qrSize = minOf(maxWidth, if (isCar()) 360.dp else 300.dp)
            Column(Modifier.fillMaxWidth()) {
                Text(
                    stringResource(R.string.carlink_report_qr_body),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.widthIn(max = 720.dp),
                )
                Spacer(Modifier.height(if (isCar()) 20.dp else 14.dp))
                // qrSize.value passes the size as a plain dp number, e.g. 300f, so the encoded URL
                // is chosen for the same size the code is drawn at.
                QrCode(
                    report.qrUrlFor(qrSize.value),
                    qrSize,
                    stringResource(R.string.carlink_report_qr_a11y),
                    Modifier.align(Alignment.CenterHorizontally),
                )
                Spacer(Modifier.height(if (isCar()) 20.dp else 14.dp))
                // The log is offered separately as share and copy.
                Text(
                    stringResource(R.string.carlink_report_qr_log),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(if (isCar()) 20.dp else 14.dp))
                // Share leads as the primary button, with copy and done beside it; the row wraps
                // on narrow sheets.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(dims.targetGap),
                    verticalArrangement = Arrangement.spacedBy(dims.targetGap),
                ) {
                    IonButton(stringResource(R.string.carlink_diag_log_share), onShareLog, icon = R.drawable.carlink_ic_ios_share)
                    GlassButton(stringResource(R.string.carlink_diag_log_copy), onCopyLog, icon = R.drawable.carlink_ic_content_copy)
                    // Done closes the sheet.
                    GlassButton(stringResource(R.string.carlink_report_done), onDone, icon = R.drawable.carlink_ic_check)
                }
            }
        }
    }
}

/** Sample report for previews, built through the same builder the app uses. */
internal fun previewIssueReport(now: Long = System.currentTimeMillis()): GitHubIssueReport.Report {
    // Timestamps are relative to now, so each line's age stays fixed: the first line below is
    // always 40 s old, matching the first session's start at now - 40_000.
    fun line(age: Long, source: LogSource, text: String, level: Char? = null) =
        LogLine(now - age, source, level, text)

    // Facts go through GitHubIssueReport.build, so previews show exactly what the real builder
    // makes from these values, with no secrets and the given settings summary.
    return GitHubIssueReport.build(GitHubIssueReport.Facts(
        versionName = "1.2.0",
        versionCode = 10200,
        device = GitHubIssueReport.Device(
            "FYT", "UIS7862", "ums512", "s9863a", "10", 29,
            1280, 720, 1280, 720,
            160,
        ),
        sessions = listOf(
            GitHubIssueReport.Session(
                Engine.ANDROID_AUTO, Transport.WIRELESS, WirelessPath.WIFI_DIRECT, "Pixel 8",
                true, LinkProblem.PHONE_DID_NOT_ANSWER, FailureReason.PHONE_DID_NOT_ANSWER,
                "no RFCOMM answer within 30000 ms", 4,
                now - 40_000, "Google Pixel 8",
            ),
            GitHubIssueReport.Session(
                Engine.CARPLAY, Transport.USB, null, "iPhone",
                false, null, null, "phase Connected", 2,
                now - 600_000, "iPhone13,1", "26.5.2",
            ),
        ),
        problemTitle = "Your phone didn’t answer",
        problemBody = "Unlock your phone, make sure its Bluetooth is on and connected to this screen, then try again.",
        carBrand = "Hyundai",
        stereoBluetooth = GitHubIssueReport.StereoBluetooth("NONE", "signals none; DiAuto: none; module port CLOSED"),
        // Sample log lines, newest first, followed by an older preview log.
        log = listOf(
            line(40_000, LogSource.CARLINK, "CarLink: ANDROID_AUTO failed on WIFI_DIRECT (PHONE_DID_NOT_ANSWER) #s4"),
            line(41_000, LogSource.ANDROID_AUTO, "RFCOMM connect failed: read failed, socket might closed", 'E'),
            line(52_000, LogSource.ANDROID_AUTO, "WIRELESS_TIMING group-created start+1210ms"),
            line(53_000, LogSource.ANDROID_AUTO, "WIRELESS_TIMING begin start+0ms"),
            line(53_500, LogSource.CARLINK, "CarLink: start ANDROID_AUTO WIRELESS known=true #s4"),
            line(590_000, LogSource.CARPLAY, "Video: video stats rx=29.8fps shown=29.6fps maxGap=67ms kbps=3789 decode p50=45ms p90=67ms late=0"),
            line(595_000, LogSource.CARLINK, "CarLink: CARPLAY connected on USB in 3412 ms #s2"),
            line(596_000, LogSource.CARPLAY, "WIRED_TIMING first-frame plug+3300ms session+3100ms"),
            line(598_000, LogSource.CARPLAY, "WIRED_TIMING iphone-found plug+120ms session+0ms"),
            line(598_400, LogSource.CARLINK, "CarLink: start CARPLAY USB known=true #s2"),
        ) + previewLog(now - 600_000),
        secrets = emptyList(),
        nowMillis = now,
        settings = "connection AUTOMATIC; picture AUTOMATIC; Direct video output off; root mode off; " +
            "overlay granted; VPN consent granted; auto-connect USB on, Bluetooth on, on boot off; " +
            "car HYUNDAI (GENERIC); UI profile AUTO, scale 1.0",
        hardware = DeviceSignals(
            2_900, false, 8, listOf("arm64-v8a"), 1_600, "PowerVR Rogue GE8322",
        ),
    ))
}
