package com.privinor.app.diagnostics

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import com.privinor.app.R
import com.privinor.app.ui.home.failureCopyRes
import com.privinor.core.connection.DeviceCapabilities
import com.privinor.core.connection.FailureReason
import com.privinor.core.connection.PhoneHealth
import com.privinor.core.connection.SessionState
import com.privinor.core.connection.StereoQuirks
import com.privinor.core.connection.toLinkProblem
import com.privinor.core.core.Engine
import com.privinor.core.core.Transport
import com.privinor.core.detect.ExternalBluetoothProbe
import com.privinor.core.settings.WirelessPath

/**
 * Wires the pure [GitHubIssueReport] builder to real device state: reads the last session per
 * engine, the device + build facts (via [AppInfo]), and the detected stereo-Bluetooth facts.
 * The log, probe and device-signal reads are best-effort: a failing one is simply omitted.
 */
object IssueReporter {
    /**
     * Everything [build] reads, gathered by the caller from device state (the last sessions per
     * engine, the phone health records, the head-unit brand, the secrets to scrub, the settings
     * snapshot).
     */
    class Inputs(
        val lastSessions: Map<Engine, LastSession>,
        val health: List<PhoneHealth>,
        val carBrand: String?,
        val secrets: List<String>,
        val settings: String? = null,
    )

    fun build(
        context: Context,
        inputs: Inputs,
    ): GitHubIssueReport.Report {
        /**
         * A failed read yields an empty log. Sessions then keep their own numbers and no phone is
         * refreshed from the log.
         */
        val log = runCatching { ConnectionLog.read(context) }.getOrDefault(emptyList())
        // Fill a missing session number and the phone's model/OS from the log's most recent
        // session start for that engine.
        val sessions =
            sessions(inputs.lastSessions, inputs.health).map { raw ->
                val anchor = raw.engine?.let { GitHubIssueReport.lastStart(log, it) }
                // A session number already on the session is kept. Only a missing one is taken
                // from the log, and only when the log has a start for that engine.
                val engineFields = if (raw.sessionNumber == null && anchor != null) {
                    raw.copy(sessionNumber = GitHubIssueReport.sessionNumber(anchor))
                } else {
                    raw
                }
                // Without an anchor, sinceMillis is null. The stored phone is then not refreshed,
                // but any phone already remembered is still attached.
                withPhone(context, engineFields, log, anchor?.timeMillis)
            }
        /**
         * Because of the sort in sessions(), a failed session is primary even when a successful
         * one is newer.
         */
        val primary = sessions.firstOrNull()
        // User-facing title/task sentence resolved here from string resources and passed in as
        // String, so the pure builder never needs a Context.
        val (titleRes, bodyRes) = failureCopyRes(primary?.problem)
        /**
         * This is empty without a primary session, but it is only used when the primary one
         * failed.
         */
        val engineName = primary?.engine?.let {
            context.getString(if (it == Engine.CARPLAY) R.string.carlink_engine_carplay else R.string.carlink_engine_android_auto)
        }.orEmpty()
        // The stereo-Bluetooth probe is caught so a probe failure never breaks the report path.
        val stereo = runCatching { ExternalBluetoothProbe.await(context) }.getOrNull()
        /**
         * The failure title and task are set only when the primary session failed, and are null
         * otherwise.
         */
        return GitHubIssueReport.build(
            GitHubIssueReport.Facts(
                versionName = AppInfo.versionName,
                versionCode = AppInfo.versionCode,
                device = device(context),
                sessions = sessions,
                problemTitle = if (primary?.failed == true) context.getString(titleRes, context.getString(R.string.carlink_home_error_pairing_lost_phone)) else null,
                problemBody = if (primary?.failed == true) context.getString(bodyRes, engineName) else null,
                carBrand = inputs.carBrand,
                stereoBluetooth =
                    stereo?.let {
                        // What the probe saw beyond the class verdict.
                        val signals = buildString {
                            append("signals ")
                            // An empty signal list reads "none" rather than an empty field.
                            append(it.signals.joinToString(",").ifEmpty { "none" })
                            append("; DiAuto: ${it.diAutoEvidence ?: "none"}")
                            append("; module port ${it.daemonPort}")
                            it.hardware?.let { hw -> append("; hardware $hw") }
                        }
                        // The classification is passed as its enum name.
                        GitHubIssueReport.StereoBluetooth(it.classification.name, signals)
                    },
                log = log,
                secrets = inputs.secrets,
                nowMillis = System.currentTimeMillis(),
                settings = inputs.settings,
                hardware = runCatching { DeviceCapabilities.signals(context) }.getOrNull(),
                quirkProfile = StereoQuirks.current()?.id,
            ),
        )
    }

    /** SharedPreferences key for the phone remembered per engine and phone name. */
    private fun phoneKey(
        engine: Engine,
        phoneName: String?,
    ): String = "${engine.name}|${GitHubIssueReport.phoneLabel(phoneName).orEmpty()}"

    /**
     * Remember the phone model/OS the engine reported in the log since [sinceMillis], so a later
     * report can name it. Nothing is stored when the log has no match.
     */
    fun rememberPhone(
        context: Context,
        engine: Engine,
        phoneName: String?,
        sinceMillis: Long,
        log: List<LogLine>? = null,
    ) {
        // Passing log avoids a second read. When it is null, the read here is not caught, so its
        // failure reaches the caller.
        val model =
            GitHubIssueReport.phoneFromLog(log ?: ConnectionLog.read(context), engine, sinceMillis)
                ?: return
        // apply() updates the in-memory preferences at once, so the read that follows in withPhone
        // already sees the new value.
        context.getSharedPreferences(PHONES, Context.MODE_PRIVATE).edit()
            .putString(phoneKey(engine, phoneName), "${model.first.orEmpty()}\t${model.second.orEmpty()}").apply()
    }

    /** Attach the phone remembered by [rememberPhone] to the session. */
    private fun withPhone(
        context: Context,
        s: GitHubIssueReport.Session,
        log: List<LogLine>,
        sinceMillis: Long?,
    ): GitHubIssueReport.Session {
        // A session with no engine has no key, so it gets no phone fields.
        val engine = s.engine ?: return s
        // Refresh the stored phone from the log first; a failure here is ignored.
        if (sinceMillis != null) {
            // Runs before the read below, so a match in the current log replaces an older
            // remembered phone.
            runCatching { rememberPhone(context, engine, s.phoneName, sinceMillis, log) }
        }
        val remembered =
            context.getSharedPreferences(PHONES, Context.MODE_PRIVATE)
                .getString(phoneKey(engine, s.phoneName), null) ?: return s
        // Both halves were stored with orEmpty(), so an empty half reads back as null. For
        // example, "Pixel 7\t" gives model "Pixel 7" and os null. A value with no tab gives a null
        // OS.
        val (model, os) = remembered.split('\t').let { it.getOrNull(0)?.takeIf(String::isNotEmpty) to it.getOrNull(1)?.takeIf(String::isNotEmpty) }
        return s.copy(phoneModel = model, phoneOs = os)
    }

    /**
     * Returns at most one session per engine, in Engine.entries order. A last session wins over
     * the phone health record. An Idle last session maps to null, so the ?: falls back to health
     * too. Failed sessions sort first, then the newest. A null atMillis sorts as 0, so those
     * sessions go last.
     */
    fun sessions(
        last: Map<Engine, LastSession>,
        health: List<PhoneHealth>,
    ): List<GitHubIssueReport.Session> =
        Engine.entries
            .mapNotNull { engine ->
                last[engine]?.let { session(it) } ?: health.firstOrNull { it.engine == engine }?.let { session(it) }
            }.sortedWith(compareByDescending<GitHubIssueReport.Session> { it.failed }.thenByDescending { it.atMillis ?: 0L })

    /**
     * When the same report was already marked sent recently, the epoch-ms it was sent; null
     * otherwise. Backed by SharedPreferences written by [markSent].
     */
    fun sentAt(
        context: Context,
        report: GitHubIssueReport.Report,
        nowMillis: Long = System.currentTimeMillis(),
    ): Long? {
        val prefs = context.getSharedPreferences(SENT, Context.MODE_PRIVATE)
        // Only one sent record is kept. A report never marked sent reads as time 0 with a null
        // key.
        val sentAt = prefs.getLong("at", 0L)
        val sentKey = prefs.getString("key", null)
        return if (GitHubIssueReport.sentRecently(GitHubIssueReport.sameReportKey(report), sentKey, sentAt, nowMillis)) sentAt else null
    }

    /** Record that this report was sent now. */
    fun markSent(
        context: Context,
        report: GitHubIssueReport.Report,
    ) {
        // Key and time go in one edit so they stay paired. Each call overwrites the previous
        // report's record.
        context.getSharedPreferences(SENT, Context.MODE_PRIVATE).edit()
            .putString("key", GitHubIssueReport.sameReportKey(report))
            .putLong("at", System.currentTimeMillis())
            .apply()
    }

    /** A live/ended session record → report session (null for Idle with nothing to say). */
    fun session(last: LastSession): GitHubIssueReport.Session? =
        when (val s = last.state) {
            is SessionState.Failed ->
                GitHubIssueReport.Session(
                    engine = s.request.engine,
                    transport = s.request.transport,
                    path = s.path,
                    phoneName = s.request.phoneName,
                    failed = true,
                    problem = s.reason.toLinkProblem(),
                    reason = s.reason,
                    detail = s.detail,
                    atMillis = last.atMillis,
                )
            is SessionState.Blocked ->
                // A preflight block counts as failed; the first block is reported as the problem.
                GitHubIssueReport.Session(
                    engine = s.request.engine,
                    transport = s.request.transport,
                    path = null,
                    phoneName = s.request.phoneName,
                    failed = true,
                    problem = s.problems.firstOrNull()?.toLinkProblem(),
                    detail = "blocked: ${s.problems.joinToString(",")}",
                    atMillis = last.atMillis,
                )
            is SessionState.Active ->
                GitHubIssueReport.Session(
                    engine = s.request.engine,
                    transport = s.request.transport,
                    path = s.path,
                    phoneName = s.request.phoneName,
                    failed = false,
                    detail = "phase ${s.phase}",
                    atMillis = last.atMillis,
                )
            // Returning null lets sessions() use the phone health record for this engine instead.
            SessionState.Idle -> null
        }

    /** The persisted per-phone health record → report session. */
    fun session(phone: PhoneHealth): GitHubIssueReport.Session {
        // Picks the most recent recorded problem. With none, the path falls back to bestPath.
        val problem = phone.lastProblems.maxByOrNull { it.atMillis }
        val pathLabel = problem?.path ?: phone.bestPath
        // A health record is never reported as failed, even when it carries a problem.
        return GitHubIssueReport.Session(
            engine = phone.engine,
            transport =
                when (pathLabel) {
                    "USB" -> Transport.USB
                    // With no path label the transport is unknown. Any label other than "USB"
                    // counts as wireless.
                    null -> null
                    else -> Transport.WIRELESS
                },
            path = pathLabel?.let { label -> WirelessPath.entries.firstOrNull { it.name == label } },
            phoneName = phone.phoneName,
            failed = false,
            // The recorded kind/path names map back to their enums when they match one.
            reason = problem?.let { record -> FailureReason.entries.firstOrNull { it.name == record.kind } },
            detail = problem?.let { "last recorded problem: ${it.kind} at ${it.stage ?: "start"}${it.detail?.let { d -> ": $d" } ?: ""}" },
            atMillis = problem?.atMillis,
        )
    }

    /** Debug-printable device facts. All real on-hardware values — no display/hardware redaction. */
    fun device(context: Context): GitHubIssueReport.Device {
        val m = AppInfo.screenMetrics(context)
        // Guards the dp division against a zero or negative density. For example, 1080 px at
        // density 2.625 gives 411 dp.
        val density = m.density.takeIf { it > 0f } ?: 1f
        // The stable density is reported only when it differs from the current one (else 0).
        val stableDpi = DisplayMetrics.DENSITY_DEVICE_STABLE
        return GitHubIssueReport.Device(
            manufacturer = AppInfo.manufacturer,
            model = AppInfo.model,
            hardware = Build.HARDWARE.orEmpty(),
            board = Build.BOARD.orEmpty(),
            androidRelease = AppInfo.androidRelease,
            sdk = Build.VERSION.SDK_INT,
            widthPx = m.widthPixels,
            heightPx = m.heightPixels,
            widthDp = Math.round(m.widthPixels / density),
            heightDp = Math.round(m.heightPixels / density),
            densityDpi = m.densityDpi,
            stableDensityDpi = if (stableDpi == m.densityDpi) 0 else stableDpi,
        )
    }

    // Browsable VIEW intent for a URL, in a new task so it can start from a non-activity context.
    private fun viewIntent(url: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** True when some activity resolves the VIEW intent for this URL. */
    fun browserAvailable(
        context: Context,
        url: String,
    ): Boolean =
        runCatching { viewIntent(url).resolveActivity(context.packageManager) != null }
            .getOrDefault(false) // a throwing lookup counts as unavailable

    /** True if anything handled the intent (best-effort; false when no browser app is installed). */
    fun open(
        context: Context,
        url: String,
    ): Boolean =
        try {
            context.startActivity(viewIntent(url))
            true
        } catch (e: ActivityNotFoundException) {
            // No activity can handle the URL.
            false
        } catch (e: SecurityException) {
            // The resolved activity refused the launch.
            false
        }

    /**
     * Renaming this file name loses the stored sent record.
     */
    private const val SENT = "carlink_issue_report_sent"

    /**
     * Renaming this file name loses every remembered phone.
     */
    private const val PHONES = "carlink_reported_phones"
}
