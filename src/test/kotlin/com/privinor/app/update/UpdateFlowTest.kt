package com.privinor.app.update

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.privinor.app.AppScreen
import com.privinor.app.R
import com.privinor.app.ui.update.UpdateDialog
import com.privinor.app.ui.update.UpdateDialogActions
import org.robolectric.RuntimeEnvironment
import com.privinor.app.ui.UiPreferences
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** The self-update flow against the release server stand-in, from the controller down (the signer gate stays closed). */
@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = ReleaseServer().start()
    private val http = UrlConnectionHttp("CarLink-test")
    private val current = AppVersion(1, 0, 54)
    private var now = 100_000_000L

    @After fun stop() = server.close()

    /**
     * Publishes [apk] as 1.0.55 on the J8 host. The platform reads APK signatures natively, which this
     * host cannot: the parse of the real APK is registered for the download's path with its signer.
     */
    private fun publish(): ByteArray {
        val apk = server.buildApk(app.packageName, 10055)
        server.publishJ8(AppVersion(1, 0, 55), apk)
        val probe = File(app.cacheDir, "probe.apk").apply { writeBytes(apk) }
        val parsed = app.packageManager.getPackageArchiveInfo(probe.path, 0)!!.apply { signatures = arrayOf(Signature(server.certificate)) }
        shadowOf(app.packageManager).setPackageArchiveInfo(File(app.cacheDir, "updates/CarLink-1.0.55.apk").path, parsed)
        return apk
    }

    private fun controller(source: ReleaseSource, pinned: String = server.signer) = UpdateController(
        scope = CoroutineScope(Dispatchers.Unconfined),
        io = Dispatchers.Unconfined, // every step runs to its end inside the call that starts it
        source = source,
        http = http,
        verifier = UpdateVerifier(JavaSha256, AndroidApkInspector(app), app.packageName, 10054L, pinned),
        installer = PackageInstallerUpdater(app),
        prefs = UiPreferences(app),
        current = current,
        supported = true,
        downloadDir = File(app.cacheDir, "updates"),
        clock = { now },
    )

    @Test
    fun checkOffersTheServersNewerReleaseOnly() {
        assertTrue(Updates.isSupported(app).not()) // no key passes the gate under test
        server.publishGitHub("v1.0.55", byteArrayOf(1, 2, 3))
        val github = controller(GitHubReleaseSource(http, current))
        github.checkNow()
        val offer = github.state.value as UpdateState.Available
        assertEquals("v1.0.55", offer.release.tag)
        assertEquals("Fixes\n• faster start", ReleaseNotes.plain(offer.release.notes))

        server.publishGitHub("v1.0.54", byteArrayOf(1))
        github.dismiss()
        github.checkNow()
        assertEquals(UpdateState.UpToDate, github.state.value)
    }

    @Test
    fun parserRefusesWhatCannotBeInstalled() {
        val apk = """{"name":"CarLink-1.0.55.apk","browser_download_url":"${ReleaseRepo.DOWNLOAD_PREFIX}v1.0.55/CarLink-1.0.55.apk"}"""
        val sum = """{"name":"CarLink-1.0.55.apk.sha256","browser_download_url":"${ReleaseRepo.DOWNLOAD_PREFIX}v1.0.55/CarLink-1.0.55.apk.sha256"}"""
        fun reason(json: String) = (ReleaseParser.parse(json) as ParsedRelease.Unusable).reason
        assertEquals(ParsedRelease.Reason.NOT_JSON, reason("<html>"))
        assertEquals(ParsedRelease.Reason.DRAFT, reason("""{"draft":true,"tag_name":"x"}"""))
        assertEquals(ParsedRelease.Reason.PRERELEASE, reason("""{"prerelease":true,"tag_name":"v1.0.55"}"""))
        assertEquals(ParsedRelease.Reason.MALFORMED_TAG, reason("""{"tag_name":"latest","assets":[$apk,$sum]}"""))
        assertEquals(ParsedRelease.Reason.NO_APK, reason("""{"tag_name":"v1.0.55","assets":[$sum]}"""))
        assertEquals(ParsedRelease.Reason.NO_CHECKSUM, reason("""{"tag_name":"v1.0.55","assets":[$apk]}"""))
        assertTrue(ReleaseParser.newest("[{\"draft\":true},{\"tag_name\":\"v1.0.55\",\"assets\":[$apk,$sum]}]") is ParsedRelease.Usable)
    }

    @Test
    fun downloadVerifiesAndHandsThePackageToTheInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        publish()
        val updater = controller(J8ReleaseSource(http, current))
        updater.checkNow()
        updater.download()
        assertTrue("${updater.state.value}", updater.state.value is UpdateState.Installing)
        val session = app.packageManager.packageInstaller.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)

        // The installer's status comes back through the receiver; the controller settles on it.
        updater.onInstallStatus(InstallStatus.Success)
        assertEquals(UpdateState.Idle, updater.state.value)
        assertFalse(File(app.cacheDir, "updates").listFiles().orEmpty().any())
    }

    @Test
    fun aWrongChecksumOrSignerFails() {
        val apk = publish()
        server.put("/releases/CarLink-J8-1.0.55.apk.sha256", "0".repeat(64))
        val updater = controller(J8ReleaseSource(http, current))
        updater.checkNow()
        updater.download()
        assertEquals(UpdateError.CHECKSUM_MISMATCH, (updater.state.value as UpdateState.Failed).error)

        server.publishJ8(AppVersion(1, 0, 55), apk)
        val foreign = controller(J8ReleaseSource(http, current), pinned = ReleaseKey.normalized)
        foreign.checkNow()
        foreign.download()
        assertEquals(UpdateError.WRONG_SIGNER, (foreign.state.value as UpdateState.Failed).error)
    }

    @Test
    fun installStatusReceiverOpensTheConfirmScreen() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        UpdateInstallReceiver().onReceive(
            app,
            Intent(UpdateInstallReceiver.ACTION)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm),
        )
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun dialogActionsMoveTheStateAsTheDialogDrawsIt() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        publish()
        val updater = controller(J8ReleaseSource(http, current))
        val actions = object : UpdateDialogActions {
            override fun ignore() = updater.ignore()
            override fun later() = updater.later()
            override fun download() = updater.download()
            override fun cancel() = updater.cancel()
            override fun openSettings() = updater.openInstallPermission()
            override fun dismiss() = updater.dismiss()
        }
        ShadowChoreographer.setPaused(true) // frames only as the clock moves, so running animations end
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            val state by updater.state.collectAsState()
            if (state.showsDialog) UpdateDialog(state, current.toString(), actions)
        }
        fun click(label: Int) = AppScreen.click(app.getString(label))
        fun checkNow() = updater.checkNow().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) }

        checkNow()
        click(R.string.carlink_update_later)
        assertEquals(UpdateState.Idle, updater.state.value)
        checkNow()
        click(R.string.carlink_update_ignore)
        assertEquals("v1.0.55", UiPreferences(app).ignoredUpdateTag)
        checkNow() // a manual check still offers the skipped version
        click(R.string.carlink_update_download) // no install permission yet
        assertTrue("${updater.state.value}", updater.state.value is UpdateState.NeedsPermission)
        click(R.string.carlink_update_open_settings)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        click(R.string.carlink_update_cancel)
        assertTrue(updater.state.value is UpdateState.Available)
        server.put("/releases/CarLink-J8-1.0.55.apk.sha256", "0".repeat(64))
        click(R.string.carlink_update_download)
        click(R.string.carlink_update_close)
        assertEquals(UpdateState.Idle, updater.state.value)
    }

    @Test
    fun autoCheckRunsAtMostEverySixHoursAndOnlyWhenQuiet() {
        server.publishGitHub("v1.0.54", byteArrayOf(1))
        val updater = controller(GitHubReleaseSource(http, current))
        assertFalse(updater.maybeAutoCheck(sessionQuiet = false))
        assertTrue(updater.maybeAutoCheck(sessionQuiet = true))
        assertEquals(UpdateState.Idle, updater.state.value) // an automatic check shows nothing when up to date
        now += UpdatePolicy.CHECK_INTERVAL_MILLIS - 1
        assertFalse(updater.maybeAutoCheck(sessionQuiet = true))
        now += 1
        assertTrue(updater.maybeAutoCheck(sessionQuiet = true))
    }
}
