package com.privinor.app.ui.diagnostics

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.privinor.app.AppScreen
import com.privinor.app.CarLinkApplication
import com.privinor.app.R
import com.privinor.app.diagnostics.AppInfo
import com.privinor.app.ui.HomeActivity
import com.privinor.app.ui.UiPreferences
import com.privinor.app.ui.about.AboutContent
import com.privinor.app.ui.about.AboutUpdateActions
import com.privinor.app.ui.about.AboutUpdatesUi
import com.privinor.app.ui.about.previewFacts
import com.privinor.app.update.AndroidApkInspector
import com.privinor.app.update.AppVersion
import com.privinor.app.update.CheckOutcome
import com.privinor.app.update.JavaSha256
import com.privinor.app.update.PackageInstallerUpdater
import com.privinor.app.update.ReleaseSource
import com.privinor.app.update.UpdateController
import com.privinor.app.update.UpdateVerifier
import com.privinor.app.update.UrlConnectionHttp
import com.privinor.core.connection.ConnectionProfiles
import com.privinor.core.connection.ProgressStage
import com.privinor.core.connection.SessionRequest
import com.privinor.core.core.Engine
import com.privinor.core.core.Transport
import com.privinor.core.settings.WirelessPath
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-mdpi")
class DiagnosticsScreenTest {
    private val app = RuntimeEnvironment.getApplication() as CarLinkApplication

    @Before fun prepare() {
        AppScreen.prepare(app)
        UiPreferences(app).setupDone = true
    }

    @After fun clear() = ShadowAudioRecord.clearSource()

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun texts() = AppScreen.texts()

    /** Opens a row of Settings' General page as a user does: Home, Settings, General, [row]. */
    private fun openFromSettings(row: Int): HomeActivity {
        val activity = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().get()
        AppScreen.settle()
        AppScreen.click("Settings")
        AppScreen.click(s(R.string.carlink_settings_cat_general))
        AppScreen.click(s(row))
        return activity
    }

    /** Clicks the [text] button in the row that shows [row]. */
    private fun clickInRow(text: String, row: String) {
        fun SemanticsNode.has(t: String) = config.getOrNull(SemanticsProperties.Text)?.any { it.text == t } == true
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        var node = AppScreen.nodes().lastOrNull { it.has(row) } ?: error("no '$row' in ${texts()}")
        while (node.all().none { it.has(text) }) node = node.parent!!
        var target: SemanticsNode? = node.all().first { it.has(text) }
        while (target != null && SemanticsActions.OnClick !in target.config) target = target.parent
        target!!.config[SemanticsActions.OnClick].action!!.invoke()
        AppScreen.settle(300)
    }

    @Test
    fun checksShowTheirStatusAndAFixOpensItsScreen() {
        openFromSettings(R.string.carlink_settings_diagnostics)
        AppScreen.waitFor("checks") { s(R.string.carlink_diag_overlay_missing) in texts() }
        assertTrue(texts().containsAll(listOf(s(R.string.carlink_diag_status_pass), s(R.string.carlink_diag_status_warn))))
        clickInRow(s(R.string.carlink_diag_fix), s(R.string.carlink_diag_overlay_missing))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        clickInRow(s(R.string.carlink_diag_fix), s(R.string.carlink_diag_battery_on))
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun liveLogIsCopiedAndSharedAndPhoneHealthComesFromTheHistory() {
        File(app.filesDir, "logs").apply { mkdirs() }.resolve("carlink.log")
            .appendText("${System.currentTimeMillis()} [CarLink] start CARPLAY USB known=true #s7\n")
        val activity = openFromSettings(R.string.carlink_settings_diagnostics)
        val line = "CarLink: start CARPLAY USB known=true #s7"
        AppScreen.waitFor("log line") { texts().any { it.endsWith(line) } }
        AppScreen.click(s(R.string.carlink_diag_log_copy))
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        AppScreen.waitFor("clipboard") { clipboard.primaryClip != null }
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains(line))
        AppScreen.click(s(R.string.carlink_diag_log_share))
        AppScreen.waitFor("share sheet") { shadowOf(app).peekNextStartedActivity() != null }
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertTrue(app.contentResolver.openInputStream(uri)!!.bufferedReader().readText().contains(line))

        val history = ConnectionProfiles()
        val phone = SessionRequest(Engine.ANDROID_AUTO, Transport.WIRELESS, "AA:BB:CC:DD:EE:01", "Pixel 8")
        history.recordSuccess(phone, WirelessPath.WIFI_DIRECT, 9_000)
        history.recordFailure(phone, WirelessPath.WIFI_DIRECT, "PHONE_DID_NOT_ANSWER", ProgressStage.WAITING_FOR_PHONE, null)
        activity.setContent { PhonesHealthCard(history.health.value) }
        AppScreen.settle()
        val shown = texts()
        assertTrue("$shown", s(R.string.carlink_diag_phone_rate, 50) in shown && shown.any { "Pixel 8" in it } &&
            shown.any { s(R.string.carlink_diag_problem_no_answer) in it })
    }

    @Test
    fun reportIsConfirmedThenShownAsQrAndMarkedSent() {
        openFromSettings(R.string.carlink_settings_diagnostics)
        AppScreen.click(s(R.string.carlink_report_action))
        AppScreen.waitFor("report") { s(R.string.carlink_report_included).uppercase() in texts() }
        AppScreen.click(s(R.string.carlink_report_open)) // no browser here: the QR sheet takes over
        AppScreen.waitFor("QR") { s(R.string.carlink_report_qr_title) in texts() }
        AppScreen.click(s(R.string.carlink_report_done))
        AppScreen.click(s(R.string.carlink_report_action))
        val sent = s(R.string.carlink_report_already_sent, "").trimEnd('.')
        AppScreen.waitFor("sent note") { texts().any { it.startsWith(sent) } }
    }

    @Test
    fun callAudioTestRecordsPlaysBackAndReportsItsOutcome() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openFromSettings(R.string.carlink_settings_diagnostics)
        fun run(source: ShadowAudioRecord.AudioRecordSource, outcome: String) {
            ShadowAudioRecord.setSource(source)
            AppScreen.click(s(R.string.carlink_diag_call_test_start))
            AppScreen.waitFor(outcome) { outcome in texts() && s(R.string.carlink_diag_call_test_start) in texts() }
        }
        run(object : ShadowAudioRecord.AudioRecordSource {}, s(R.string.carlink_diag_call_test_silent))
        run(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) = -1
        }, s(R.string.carlink_diag_call_test_failed))
        run(object : ShadowAudioRecord.AudioRecordSource { // a half-scale tone: 0x4000
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in offset until offset + size) data[i] = if ((i - offset) % 2 == 0) 0 else 0x40
                return size
            }
        }, s(R.string.carlink_diag_call_test_result, 50))
    }

    @Test
    fun aboutShowsVersionsLicencesCreditsAndItsUpdateSwitchesReachTheController() {
        val activity = openFromSettings(R.string.carlink_settings_about_open)
        assertTrue(texts().containsAll(listOf("${AppInfo.versionName} (${AppInfo.versionCode})", AppInfo.carPlayEngineVersion)))
        assertTrue(s(R.string.carlink_about_updates_unsupported) in texts()) // the signer gate holds
        AppScreen.click(s(R.string.carlink_about_licenses))
        AppScreen.click(s(R.string.carlink_about_read_gpl))
        assertTrue(AppInfo.paragraphs(AppInfo.readAsset(app, AppInfo.GPL_ASSET)!!).first() in texts())
        AppScreen.click(s(R.string.carlink_about_close))
        AppScreen.click(s(R.string.carlink_about_close))
        AppScreen.click(s(R.string.carlink_about_credits))
        assertTrue(s(R.string.carlink_about_credit_openheadunit_name) in texts())

        val prefs = UiPreferences(app)
        val updater = UpdateController(
            CoroutineScope(Dispatchers.Unconfined), Dispatchers.Unconfined,
            object : ReleaseSource { override fun latest() = CheckOutcome.UpToDate },
            UrlConnectionHttp("test"), UpdateVerifier(JavaSha256, AndroidApkInspector(app), app.packageName, 0),
            PackageInstallerUpdater(app), prefs, AppVersion(1, 0, 54), supported = true, downloadDir = app.cacheDir,
        )
        activity.setContent {
            val ui = AboutUpdatesUi(true, updater.state.collectAsState().value, updater.autoCheck.collectAsState().value,
                updater.lastCheck.collectAsState().value, testVersions = updater.testVersions.collectAsState().value)
            AboutContent(previewFacts, {}, ui, object : AboutUpdateActions {
                override fun checkNow() = updater.checkNow()
                override fun setAutoCheck(enabled: Boolean) = updater.setAutoCheck(enabled)
                override fun setTestVersions(enabled: Boolean) = updater.setTestVersions(enabled)
            })
        }
        AppScreen.settle()
        AppScreen.click(s(R.string.carlink_about_check_updates))
        assertTrue(s(R.string.carlink_about_updates_up_to_date) in texts())
        AppScreen.click(s(R.string.carlink_about_auto_updates))
        AppScreen.click(s(R.string.carlink_about_test_versions))
        assertTrue(!prefs.autoCheckUpdates && prefs.testVersions)
    }
}
