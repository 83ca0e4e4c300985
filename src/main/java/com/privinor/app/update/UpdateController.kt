package com.privinor.app.update

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** True while someone should be paying attention to an update. */
val UpdateState.showsDialog: Boolean
    get() = this is UpdateState.Available || this is UpdateState.Downloading ||
        this is UpdateState.Verifying || this is UpdateState.NeedsPermission ||
        this is UpdateState.Installing || this is UpdateState.Failed

/** Maps a verification failure to the matching user-facing error. */
internal fun VerifyFailure.toError(): UpdateError = when (this) {
    // Each verification failure maps to the error of the same name. All of these errors are marked
    // non-retryable.
    VerifyFailure.CHECKSUM_MISMATCH -> UpdateError.CHECKSUM_MISMATCH
    VerifyFailure.UNREADABLE -> UpdateError.UNREADABLE
    VerifyFailure.WRONG_PACKAGE -> UpdateError.WRONG_PACKAGE
    VerifyFailure.NOT_NEWER -> UpdateError.NOT_NEWER
    VerifyFailure.WRONG_SIGNER -> UpdateError.WRONG_SIGNER
}

/**
 * The updater state machine — everything between "a button was pressed" and "the installer
 * is open", without caring how bytes move or where releases come from ([ReleaseSource],
 * [UpdateHttp] and [UpdateInstaller] are all injected).
 *
 * The UI only ever calls methods and collects [state]. Persistent facts (last check,
 * auto-checks, ignored tag, test versions) live in [UpdatePrefs]; everything about the
 * *current* attempt lives in memory, so a restart always starts from a clean slate rather
 * than resuming a half-downloaded package.
 *
 * The controller runs its coroutines on the [scope] it is given.
 */
class UpdateController(
    private val scope: CoroutineScope,
    private val io: CoroutineContext,
    private val source: ReleaseSource,
    private val http: UpdateHttp,
    private val verifier: UpdateVerifier,
    private val installer: UpdateInstaller,
    private val prefs: UpdatePrefs,
    val current: AppVersion,
    val supported: Boolean,
    private val downloadDir: File,
    private val clock: () -> Long = System::currentTimeMillis,
    private val log: (String) -> Unit = {},
    /**
     * Suspends until no projection session is live, so the installer never opens over
     * projected video. Defaults to a no-op.
     */
    private val awaitSessionQuiet: suspend () -> Unit = {},
) {
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    private val _autoCheck = MutableStateFlow(prefs.autoCheckUpdates)
    val autoCheck: StateFlow<Boolean> = _autoCheck.asStateFlow()

    /** Mirrors [UpdatePrefs.testVersions]. */
    private val _testVersions = MutableStateFlow(prefs.testVersions)
    val testVersions: StateFlow<Boolean> = _testVersions.asStateFlow()

    private val _lastCheck = MutableStateFlow(prefs.lastUpdateCheckMillis)
    val lastCheck: StateFlow<Long> = _lastCheck.asStateFlow()

    /**
     * The newest release ahead of [current] reported by any check (manual, automatic or
     * report), tracked independently of whether it was offered. Null until one is found.
     */
    private val _newer = MutableStateFlow<ReleaseInfo?>(null)
    val newer: StateFlow<ReleaseInfo?> = _newer.asStateFlow()

    private var job: Job? = null

    /** A downloaded, checksum-matched package, held for "Install" after permission is granted. */
    private var verifiedFile: File? = null

    init {
        // Fresh process ⇒ every attempt so far either installed or is dead. Any file still in
        // the download directory is orphaned by definition — remove it (best-effort).
        downloadDir.listFiles()?.forEach { it.delete() }
    }

    // ── Settings ──────────────────────────────────────────────────────────

    fun setAutoCheck(enabled: Boolean) {
        prefs.autoCheckUpdates = enabled
        _autoCheck.value = enabled
    }

    /** Turning test versions on also clears the last check time, making the next auto-check due. */
    fun setTestVersions(enabled: Boolean) {
        prefs.testVersions = enabled
        _testVersions.value = enabled
        if (enabled) {
            prefs.lastUpdateCheckMillis = 0L
        }
    }

    // ── Entry points ──────────────────────────────────────────────────────

    /**
     * Called when the session may have gone quiet. Resumes an install waiting on the install
     * permission, then runs the automatic check when the session is quiet, nothing is running,
     * the state is idle and [UpdatePolicy.autoCheckDue] says so. Returns whether a check started.
     */
    fun maybeAutoCheck(sessionQuiet: Boolean): Boolean {
        // Runs on every call (not just the ones that check), so a waiting install can resume.
        resumeAfterPermission()
        // resumeAfterPermission() may have just launched a job, or the state may be
        // NeedsPermission. Either one blocks the check here.
        if (!sessionQuiet || job?.isActive == true || _state.value !is UpdateState.Idle) return false
        if (!UpdatePolicy.autoCheckDue(clock(), prefs.lastUpdateCheckMillis, prefs.autoCheckUpdates, supported)) {
            return false
        }
        check(manual = false)
        return true
    }

    /** The manual "Check now" button. */
    fun checkNow() {
        if (!supported || job?.isActive == true || _state.value.showsDialog) return
        check(manual = true)
    }

    private fun check(manual: Boolean) {
        val now = clock()
        // Recorded before the result arrives, so a failed or rate-limited check still counts
        // toward the auto-check interval.
        prefs.lastUpdateCheckMillis = now
        _lastCheck.value = now
        // Automatic checks leave the state at Idle until the result, so nothing appears unless
        // there is something to offer.
        if (manual) _state.value = UpdateState.Checking
        job = scope.launch {
            val outcome = withContext(io) { source.latest() }
            log("check (${if (manual) "manual" else "automatic"}): $outcome")
            _state.value = when (outcome) {
                is CheckOutcome.Newer -> {
                    // Recorded even when the offer is suppressed (for example, an ignored tag), so
                    // offerNewer() can still surface it.
                    _newer.value = outcome.release
                    if (UpdatePolicy.shouldOffer(outcome.release, current, prefs.ignoredUpdateTag, manual)) {
                        UpdateState.Available(outcome.release)
                    } else {
                        UpdateState.Idle
                    }
                }
                CheckOutcome.UpToDate -> {
                    if (manual) UpdateState.UpToDate else UpdateState.Idle
                }
                CheckOutcome.RateLimited -> {
                    if (manual) UpdateState.CheckFailed(rateLimited = true) else UpdateState.Idle
                }
                is CheckOutcome.Failed -> {
                    if (manual) UpdateState.CheckFailed(rateLimited = false) else UpdateState.Idle
                }
            }
        }
    }

    /** Looks up the newest release in the background, unless one is already known; never changes [state]. */
    fun refreshNewer() {
        // This shares job with the other flows, so checkNow() and download() are ignored while the
        // lookup runs.
        if (!supported || _newer.value != null || job?.isActive == true) return
        job = scope.launch {
            val outcome = withContext(io) { source.latest() }
            log("check (report): $outcome")
            if (outcome is CheckOutcome.Newer) _newer.value = outcome.release
        }
    }

    /**
     * Surfaces a known [newer] release as the banner — the one path not gated on
     * [UpdatePolicy.shouldOffer].
     * Does nothing if a check/flow is running or a dialog is already showing.
     */
    fun offerNewer() {
        // Skips the ignored-tag rule on purpose, so a skipped release can still be offered from
        // here.
        val release = _newer.value ?: return
        if (job?.isActive == true || _state.value.showsDialog) return
        _state.value = UpdateState.Available(release)
    }

    // ── Dialog actions ────────────────────────────────────────────────────

    /** "Later" — the dialog closes without skipping the release. */
    fun later() {
        if (_state.value is UpdateState.Available) _state.value = UpdateState.Idle
    }

    /** "Skip this version": remembers the offered release's tag as ignored. */
    fun ignore() {
        // Only an offer on screen can be skipped. In any other state, this call does nothing.
        val available = _state.value as? UpdateState.Available ?: return
        prefs.ignoredUpdateTag = available.release.tag
        _state.value = UpdateState.Idle
    }

    /** Closes a result, error or installing dialog; on an offer it acts like [later]. */
    fun dismiss() {
        when (_state.value) {
            UpdateState.UpToDate,
            is UpdateState.CheckFailed,
            is UpdateState.Failed,
            -> _state.value = UpdateState.Idle
            is UpdateState.Installing -> _state.value = UpdateState.Idle
            // Available is pre-consent: closing it is the same non-answer as Later.
            is UpdateState.Available -> later()
            else -> Unit // Downloading / Verifying must be cancelled, not dismissed
        }
    }

    // ── Download → verify → install ───────────────────────────────────────

    fun download() {
        val release = when (val s = _state.value) {
            is UpdateState.Available -> s.release
            is UpdateState.Failed -> if (s.error.canRetry) s.release else null
            else -> null
        } ?: return
        // Checked after the state is resolved, so a running lookup or flow makes this a no-op.
        if (job?.isActive == true) return

        val destination = File(downloadDir, ReleaseRepo.apkName(release.version))
        // A size of zero or less counts as unknown, so progress falls back to 512 KiB steps.
        val declaredTotal = release.apkSize.takeIf { it > 0 }
        // Published before the job starts, so cancel() and dismiss() see Downloading at once.
        _state.value = UpdateState.Downloading(release, 0, declaredTotal)
        job = scope.launch {
            try {
                // The checksum file is mandatory; a release without a readable one is treated
                // as unverifiable rather than as a download failure.
                val checksumText = withContext(io) { http.getText(release.checksumUrl) }.let { resp ->
                    if (resp.code in 200..299) resp.body else null
                }
                val expected = checksumText?.let { ReleaseParser.parseChecksum(it) }
                if (expected == null) {
                    fail(release, UpdateError.CHECKSUM_MISSING, destination)
                    return@launch
                }

                // Captured before switching to the io context, so the cancel predicate polls the
                // job started by download(). cancel() on that job makes the predicate true and the
                // blocking transfer can stop early.
                val context = coroutineContext
                var lastPercent = -1L
                withContext(io) {
                    http.download(
                        release.apkUrl,
                        destination,
                        { !context.isActive },
                    ) { bytes, total ->
                        // Only republish on a visible change: a percent step, or every 512 KiB
                        // when the total size is unknown.
                        val percent = if (total != null && total > 0) bytes * 100 / total else bytes / (512 * 1024)
                        if (percent != lastPercent) {
                            lastPercent = percent
                            _state.update {
                                // A progress callback can arrive after cancel() or a failure has
                                // replaced the state. The release check keeps that late update
                                // from overwriting it.
                                if (it is UpdateState.Downloading && it.release == release) {
                                    // Keeps the size declared by the release when the transfer
                                    // itself reports none.
                                    it.copy(bytes = bytes, total = total ?: it.total)
                                } else {
                                    it
                                }
                            }
                        }
                    }
                }

                _state.value = UpdateState.Verifying(release)
                val verdict = withContext(io) { verifier.verify(destination, expected) }
                if (verdict != null) {
                    log("verification failed: $verdict")
                    fail(release, verdict.toError(), destination)
                    return@launch
                }

                // Set before installOrAsk, so a NeedsPermission stop still holds the package for
                // resumeAfterPermission().
                verifiedFile = destination
                installOrAsk(release, destination)
            } catch (cancelled: CancellationException) {
                // A cancelled attempt leaves no partial file behind, unless a newer attempt now owns the path.
                if (job === coroutineContext[Job]) destination.delete()
                throw cancelled
            } catch (cancelled: DownloadCancelledException) {
                if (job === coroutineContext[Job]) destination.delete()
            } catch (e: IOException) {
                log("download failed: ${e.message}")
                fail(release, UpdateError.DOWNLOAD, destination, detail = e.message)
            }
        }
    }

    /** The explicit Cancel button: stops the download/verification/install wait and restores the prompt. */
    fun cancel() {
        val release = when (val s = _state.value) {
            is UpdateState.Downloading -> s.release
            is UpdateState.Verifying -> s.release
            is UpdateState.NeedsPermission -> s.release
            else -> return
        }
        // cancel() does not wait for the job, so the state below is set before the job's own
        // cleanup runs.
        job?.cancel() // its CancellationException handler deletes the partial file
        verifiedFile?.delete()
        verifiedFile = null
        _state.value = UpdateState.Available(release)
    }

    /** Opens the system settings for the install permission. */
    fun openInstallPermission() = installer.openInstallPermissionSettings()

    /**
     * Resumes an install left in [UpdateState.NeedsPermission] once the permission has been
     * granted and the verified package is still held. Called from [maybeAutoCheck].
     */
    private fun resumeAfterPermission() {
        val waiting = _state.value as? UpdateState.NeedsPermission ?: return
        val file = verifiedFile ?: return
        if (!installer.canInstall()) return
        // Replaces job, so the install wait blocks new checks and downloads until it finishes.
        job = scope.launch {
            installOrAsk(waiting.release, file)
        }
    }

    private suspend fun installOrAsk(release: ReleaseInfo, file: File) {
        if (!installer.canInstall()) {
            // The user has to grant the permission first; resumeAfterPermission() picks it up.
            _state.value = UpdateState.NeedsPermission(release)
            return
        }
        // Hold the installer until no projection session is live.
        awaitSessionQuiet()
        _state.value = UpdateState.Installing(release)
        try {
            withContext(io) { installer.install(file) }
            // The package has been handed to the installer; our copy is spent.
            deleteVerified()
        } catch (e: IOException) {
            log("install failed: ${e.message}")
            fail(release, UpdateError.INSTALL, file, detail = e.message)
        }
    }

    /** Receives the package installer's status reports. */
    fun onInstallStatus(status: InstallStatus) {
        val installing = _state.value as? UpdateState.Installing
        if (installing == null) {
            // A result outside an install in progress — clean up only; the current state stays.
            if (status != InstallStatus.WaitingForUser) deleteVerified()
            return
        }
        log("install: $status")
        when (status) {
            InstallStatus.WaitingForUser -> Unit // the installer UI is open; nothing to show
            InstallStatus.Success -> {
                deleteVerified()
                _state.value = UpdateState.Idle
            }
            InstallStatus.Aborted -> fail(installing.release, UpdateError.INSTALL_CANCELLED, file = verifiedFile)
            is InstallStatus.Failure -> fail(installing.release, UpdateError.INSTALL, file = verifiedFile, detail = status.message)
        }
    }

    // ── Internals ─────────────────────────────────────────────────────────

    private fun fail(release: ReleaseInfo, error: UpdateError, file: File?, detail: String? = null) {
        // Deletes both the given file and any held verified package. The Failed state keeps the
        // release, so download() can retry it when the error allows.
        file?.delete()
        deleteVerified()
        _state.value = UpdateState.Failed(release, error, detail)
    }

    private fun deleteVerified() {
        verifiedFile?.delete()
        verifiedFile = null
    }
}
