package com.privinor.app.ui.diagnostics

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinor.app.R
import com.privinor.app.diagnostics.CheckFix
import com.privinor.app.diagnostics.CheckId
import com.privinor.app.diagnostics.CheckInputs
import com.privinor.app.diagnostics.CheckResult
import com.privinor.app.diagnostics.CheckStatus
import com.privinor.app.diagnostics.Checks
import com.privinor.app.diagnostics.ConnectionLog
import com.privinor.app.diagnostics.DecoderInfo
import com.privinor.app.diagnostics.LogLine
import com.privinor.app.diagnostics.LogSource
import com.privinor.app.diagnostics.SystemScreens
import com.privinor.app.ui.CarLinkViewModel
import com.privinor.app.ui.components.StatGrid
import com.privinor.app.ui.components.TertiaryButton
import com.privinor.app.ui.components.engineName
import com.privinor.app.ui.components.formatElapsed
import com.privinor.app.ui.components.rememberElapsedMillis
import com.privinor.app.ui.components.transportName
import com.privinor.app.ui.premium.RoundGlassIconButton
import com.privinor.app.ui.settings.GlassGroup
import com.privinor.app.ui.settings.GroupDivider
import com.privinor.app.ui.settings.GroupHeader
import com.privinor.app.ui.settings.LinkRow
import com.privinor.app.ui.settings.SettingsRow
import com.privinor.app.ui.settings.rowPadding
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.core.Engine
import com.privinor.core.core.LinkStage
import com.privinor.core.core.LinkState
import com.privinor.core.core.Transport
import com.privinor.core.settings.SettingsCategory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Diagnostics: live session, checks with their fixes, phone health, call-audio test and the connection log. */
@Composable
fun DiagnosticsScreen(vm: CarLinkViewModel, back: () -> Unit, openSettings: (SettingsCategory) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val home by vm.home.collectAsStateWithLifecycle()
    val connection by vm.connection.collectAsStateWithLifecycle()
    val link by vm.link.collectAsStateWithLifecycle()
    val attemptStartedAt by vm.attemptStartedAt.collectAsStateWithLifecycle()
    val health by vm.health.collectAsStateWithLifecycle()
    // Bumped on every resume, so the checks rerun after a fix's settings screen closes.
    var round by remember { mutableIntStateOf(0) }
    LifecycleResumeEffect(Unit) {
        round++
        onPauseOrDispose {}
    }
    var checks by remember { mutableStateOf<List<CheckResult>?>(null) }
    LaunchedEffect(round, home.bluetooth, home.phones, connection) {
        val inputs = CheckInputs(
            bluetooth = home.bluetooth,
            phones = home.phones,
            autoConnectPaused = connection.autoConnectPaused,
            autoConnectEnabled = connection.autoConnectUsb || connection.autoConnectBluetooth,
            wirelessOnExternalBluetooth = connection.wirelessOnExternalBluetooth,
        )
        checks = withContext(Dispatchers.IO) { Checks.sorted(Checks.evaluate(ctx, inputs)) }
    }
    val engines = remember { mutableStateOf<List<List<LogLine>>>(emptyList()) }
    LaunchedEffect(Unit) { pollConnectionLog(ctx, engines) }
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { round++ }
    val reportProblem = rememberReportProblem(vm)

    val actions = object : DiagnosticsActions {
        override fun back() = back()
        override fun openSettings(category: SettingsCategory) = openSettings(category)
        override fun fix(fix: CheckFix) = when (fix) {
            CheckFix.OpenBluetoothSettings -> open(ctx, Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
            CheckFix.OpenOverlaySettings -> SystemScreens.openOverlaySettings(ctx)
            CheckFix.OpenBatterySettings -> SystemScreens.openBatterySettings(ctx)
            is CheckFix.OpenAppDetails -> open(
                ctx,
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", fix.packageName, null)),
            )
            CheckFix.OpenStorageSettings -> open(ctx, Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS))
            CheckFix.OpenWifiSettings -> open(ctx, Intent(Settings.ACTION_WIFI_SETTINGS))
            CheckFix.OpenAppSettings -> SystemScreens.openAppDetails(ctx)
            CheckFix.OpenVpnSettings -> open(ctx, Intent(Settings.ACTION_VPN_SETTINGS))
            CheckFix.ResumeAutoConnect -> vm.resumeAutoConnect()
            is CheckFix.RequestPermissions -> permissions.launch(fix.permissions.toTypedArray())
        }
        override fun copyLog() { scope.launch { copyConnectionLog(ctx) } }
        override fun shareLog() { scope.launch { shareConnectionLog(ctx) } }
        override fun reportProblem() = reportProblem()
    }
    // No list per source yet means the first load has not finished.
    val log = engines.value.takeIf { it.isNotEmpty() }?.flatten()?.sortedByDescending { it.timeMillis }
    DiagnosticsContent(DiagnosticsUi(link, home.connectedSince, attemptStartedAt, checks, log, health), actions)
}

/** Starts a settings screen; a device without it shows nothing. */
private fun open(ctx: Context, intent: Intent) {
    runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** A change stamp of the CarLink log files. */
internal fun loadNowStamp(ctx: Context): Long =
    ConnectionLog.files(ctx).sumOf { it.lastModified() * 31 + it.length() }

/** The connection log, one list per [LogSource] (newest first each). */
internal fun loadEngines(ctx: Context): List<List<LogLine>> {
    val all = ConnectionLog.read(ctx)
    return LogSource.entries.map { source -> all.filter { it.source == source } }
}

@Composable
internal fun DiagnosticsContent(ui: DiagnosticsUi, actions: DiagnosticsActions) {
    val dimens = CarLinkTokens.dimens
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = dimens.gutter, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(dimens.gutter),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RoundGlassIconButton(R.drawable.carlink_ic_arrow_back, stringResource(R.string.carlink_back), actions::back)
            Spacer(Modifier.width(16.dp))
            Text(
                stringResource(R.string.carlink_diag_title),
                Modifier.weight(1f),
                style = MaterialTheme.typography.headlineMedium,
            )
            TertiaryButton(stringResource(R.string.carlink_report_action), actions::reportProblem, icon = R.drawable.carlink_ic_bug_report)
        }
        LiveSession(ui)
        GlassGroup(title = DiagnosticsScreenSingletons.checksHeader) {
            val checks = ui.checks
            if (checks == null) {
                SettingsRow(stringResource(R.string.carlink_diag_checking))
            } else {
                if (Checks.problemCount(checks) == 0) SettingsRow(stringResource(R.string.carlink_diag_checks_all_passed))
                checks.forEach { result ->
                    GroupDivider()
                    CheckRow(result, actions)
                }
            }
            GroupDivider()
            LinkRow(stringResource(R.string.carlink_diag_open_settings), { actions.openSettings(SettingsCategory.CONNECTION) })
        }
        PhonesHealthCard(ui.health)
        CallAudioTestCard(sessionRunning = ui.link.isActive)
        LogGroup(ui.log, actions)
    }
}

@Composable
private fun CheckRow(result: CheckResult, actions: DiagnosticsActions) {
    val text = checkText(result)
    val c = CarLinkTokens.colors
    val (label, color) = when (result.status) {
        CheckStatus.PASS -> R.string.carlink_diag_status_pass to c.success
        CheckStatus.WARN -> R.string.carlink_diag_status_warn to c.warning
        CheckStatus.FAIL -> R.string.carlink_diag_status_fail to MaterialTheme.colorScheme.error
        CheckStatus.INFO -> R.string.carlink_diag_status_info to MaterialTheme.colorScheme.primary
    }
    val fix = result.fix
    SettingsRow(
        title = text.title,
        description = listOfNotNull(text.supporting, text.note).joinToString("\n").ifEmpty { null },
        tags = { Text(stringResource(label), color = color, style = MaterialTheme.typography.labelLarge) },
        trailing = if (fix != null && text.fixLabel != null) {
            { TertiaryButton(text.fixLabel, { actions.fix(fix) }) }
        } else {
            null
        },
    )
}

/** The live (or last) link: stage, engine, transport, step and elapsed time as tiles. */
@Composable
private fun LiveSession(ui: DiagnosticsUi) {
    val link = ui.link
    GlassGroup(title = { GroupHeader(stringResource(R.string.carlink_diag_live_session)) }) {
        if (link.stage == LinkStage.IDLE) {
            SettingsRow(stringResource(R.string.carlink_diag_idle_title), description = stringResource(R.string.carlink_diag_idle_body))
            return@GlassGroup
        }
        val stage = when (link.stage) {
            LinkStage.CONNECTED -> R.string.carlink_diag_stage_connected
            LinkStage.FAILED -> R.string.carlink_diag_stage_failed
            LinkStage.WAITING -> R.string.carlink_diag_stage_waiting
            else -> R.string.carlink_diag_stage_connecting
        }
        val unknown = stringResource(R.string.carlink_diag_not_known)
        val connected = link.stage == LinkStage.CONNECTED
        val elapsed by rememberElapsedMillis(if (connected) ui.connectedSince else ui.attemptStartedAt)
        val tiles = listOfNotNull(
            stringResource(R.string.carlink_diag_tile_engine) to (link.engine?.let { engineName(it) } ?: unknown),
            stringResource(R.string.carlink_diag_tile_transport) to (link.transport?.let { transportName(it) } ?: unknown),
            if (link.stepCount > 0) stringResource(R.string.carlink_diag_tile_step) to "${link.step}/${link.stepCount}" else null,
            stringResource(if (connected) R.string.carlink_diag_tile_connected_for else R.string.carlink_diag_tile_attempt) to
                formatElapsed(elapsed),
            link.problem?.let { stringResource(R.string.carlink_diag_tile_last_error) to it.name },
        )
        SettingsRow(stringResource(stage), description = link.phoneName ?: link.detail)
        StatGrid(tiles.size, Modifier.padding(start = rowPadding, end = rowPadding, bottom = rowPadding)) { i, m ->
            StatTile(tiles[i].first, tiles[i].second, m)
        }
    }
}

/** A labelled value on a glass tile. */
@Composable
internal fun StatTile(label: String, value: String, modifier: Modifier = Modifier, maxLines: Int = 1) {
    Column(
        modifier
            .clip(MaterialTheme.shapes.medium)
            .background(CarLinkTokens.colors.glassFill)
            .padding(12.dp),
    ) {
        Text(label, color = CarLinkTokens.colors.onSurfaceTertiary, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(4.dp))
        Text(value, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium, maxLines = maxLines)
    }
}

@Composable
private fun LogGroup(log: List<LogLine>?, actions: DiagnosticsActions) {
    var filter by remember { mutableStateOf(LogFilter.ALL) }
    GlassGroup(title = { GroupHeader(stringResource(R.string.carlink_diag_log_title)) }) {
        Column(Modifier.padding(horizontal = rowPadding).padding(bottom = rowPadding)) {
            Text(stringResource(R.string.carlink_diag_log_body), color = MaterialTheme.colorScheme.onSurfaceVariant)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LogFilter.entries.forEach { f ->
                    FilterChip(
                        selected = f == filter,
                        onClick = { filter = f },
                        label = { Text(if (f.source == null) stringResource(R.string.carlink_diag_log_filter_all) else ConnectionLog.sourceTag(f.source)) },
                    )
                }
                TertiaryButton(stringResource(R.string.carlink_diag_log_copy), actions::copyLog, icon = R.drawable.carlink_ic_content_copy)
                TertiaryButton(stringResource(R.string.carlink_diag_log_share), actions::shareLog, icon = R.drawable.carlink_ic_ios_share)
            }
            val shown = log?.filter { filter.source == null || it.source == filter.source }
            val empty = when {
                log == null -> stringResource(R.string.carlink_diag_log_loading)
                log.isEmpty() -> stringResource(R.string.carlink_diag_log_empty_title)
                shown.isNullOrEmpty() -> stringResource(R.string.carlink_diag_log_empty_filtered)
                else -> null
            }
            if (empty != null) Text(empty, Modifier.padding(top = 8.dp))
            val format = remember { SimpleDateFormat("HH:mm:ss", Locale.getDefault()) }
            // The newest lines; the full log is in the copy/share export.
            shown.orEmpty().take(MAX_LOG_LINES).forEach { line ->
                Text(
                    "${format.format(Date(line.timeMillis))} ${ConnectionLog.sourceTag(line.source)} ${line.text}",
                    color = if (line.isProblem) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                )
            }
        }
    }
}

private const val MAX_LOG_LINES = 300

internal val previewLink = LinkState(
    stage = LinkStage.CONNECTED,
    engine = Engine.CARPLAY,
    transport = Transport.WIRELESS,
    phoneName = "iPhone",
    step = 5,
    stepCount = 5,
)

internal val previewChecks = listOf(
    CheckResult(CheckId.BLUETOOTH, CheckStatus.FAIL, fix = CheckFix.OpenBluetoothSettings),
    CheckResult(CheckId.OVERLAY, CheckStatus.WARN, fix = CheckFix.OpenOverlaySettings),
    CheckResult(CheckId.H264_DECODER, CheckStatus.PASS, decoder = DecoderInfo("c2.vendor.avc.decoder", 1920, 1080)),
    CheckResult(CheckId.WIFI_DIRECT, CheckStatus.INFO),
)

/** Sample log lines ending at [now], newest first. */
internal fun previewLog(now: Long = System.currentTimeMillis()): List<LogLine> = listOf(
    LogLine(now - 1_000, LogSource.CARPLAY, 'I', "Video: decoder=c2.vendor.avc.decoder 1920x1080"),
    LogLine(now - 3_000, LogSource.CARLINK, null, "CarLink: CARPLAY connected on WIRELESS in 8120 ms #s1"),
    LogLine(now - 12_000, LogSource.CARLINK, null, "CarLink: start CARPLAY WIRELESS known=true #s1"),
)
