package com.privinor.app.ui.diagnostics

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import org.robolectric.RuntimeEnvironment
import com.privinor.app.R
import com.privinor.app.diagnostics.GitHubIssueReport
import com.privinor.app.diagnostics.IssueReporter
import com.privinor.app.diagnostics.AppInfo
import com.privinor.app.ui.CarLinkViewModel
import com.privinor.app.ui.UiPreferences
import com.privinor.app.ui.about.AboutContent
import com.privinor.app.ui.about.AboutScreen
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
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class DiagnosticsScreenTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    // Frames only as the clock moves, so running animations end.
    private val activity = ShadowChoreographer.setPaused(true).let { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    @After fun clear() = ShadowAudioRecord.clearSource()

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun show(content: @Composable () -> Unit) {
        activity.setContent(content = content)
        idle()
    }

    private fun showDiagnostics() = show {
        DiagnosticsScreen(ViewModelProvider(activity)[CarLinkViewModel::class.java], {}, {})
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        fun walk(v: View) {
            if (v is ViewRootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        @Suppress("UNCHECKED_CAST")
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).forEach(::walk)
        return out
    }

    private fun texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(1000) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        error("no $what in ${texts()}")
    }

    /** Clicks [text], or with [inRowOf] the [text] button in the row that shows [inRowOf]. */
    private fun click(text: String, inRowOf: String? = null) {
        fun SemanticsNode.has(t: String) = config.getOrNull(SemanticsProperties.Text)?.any { it.text == t } == true ||
            config.getOrNull(SemanticsProperties.ContentDescription)?.contains(t) == true
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        var node = nodes().lastOrNull { it.has(inRowOf ?: text) } ?: error("no '$text' in ${texts()}")
        if (inRowOf != null) {
            while (node.all().none { it.has(text) }) node = node.parent!!
            node = node.all().first { it.has(text) }
        }
        var target: SemanticsNode? = node
        while (target != null && SemanticsActions.OnClick !in target.config) target = target.parent
        target!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    @Test
    fun checksShowTheirStatusAndAFixOpensItsScreen() {
        showDiagnostics()
        waitFor("checks") { s(R.string.carlink_diag_overlay_missing) in texts() }
        assertTrue(texts().containsAll(listOf(s(R.string.carlink_diag_status_pass), s(R.string.carlink_diag_status_warn))))
        click(s(R.string.carlink_diag_fix), inRowOf = s(R.string.carlink_diag_overlay_missing))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        click(s(R.string.carlink_diag_fix), inRowOf = s(R.string.carlink_diag_battery_on))
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun aboutShowsVersionsLicencesCreditsAndItsUpdateSwitchesReachTheController() {
        show { AboutScreen {} }
        assertTrue(texts().containsAll(listOf("${AppInfo.versionName} (${AppInfo.versionCode})", AppInfo.carPlayEngineVersion)))
        assertTrue(s(R.string.carlink_about_updates_unsupported) in texts()) // the signer gate holds
        click(s(R.string.carlink_about_licenses))
        click(s(R.string.carlink_about_read_gpl))
        assertTrue(AppInfo.paragraphs(AppInfo.readAsset(app, AppInfo.GPL_ASSET)!!).first() in texts())
        click(s(R.string.carlink_about_close))
        click(s(R.string.carlink_about_close))
        click(s(R.string.carlink_about_credits))
        assertTrue(s(R.string.carlink_about_credit_openheadunit_name) in texts())

        val prefs = UiPreferences(app)
        val updater = UpdateController(
            CoroutineScope(Dispatchers.Unconfined), Dispatchers.Unconfined,
            object : ReleaseSource { override fun latest() = CheckOutcome.UpToDate },
            UrlConnectionHttp("test"), UpdateVerifier(JavaSha256, AndroidApkInspector(app), app.packageName, 0),
            PackageInstallerUpdater(app), prefs, AppVersion(1, 0, 54), supported = true, downloadDir = app.cacheDir,
        )
        show {
            val ui = AboutUpdatesUi(true, updater.state.collectAsState().value, updater.autoCheck.collectAsState().value,
                updater.lastCheck.collectAsState().value, testVersions = updater.testVersions.collectAsState().value)
            AboutContent(previewFacts, {}, ui, object : AboutUpdateActions {
                override fun checkNow() = updater.checkNow()
                override fun setAutoCheck(enabled: Boolean) = updater.setAutoCheck(enabled)
                override fun setTestVersions(enabled: Boolean) = updater.setTestVersions(enabled)
            })
        }
        click(s(R.string.carlink_about_check_updates))
        assertTrue(s(R.string.carlink_about_updates_up_to_date) in texts())
        click(s(R.string.carlink_about_auto_updates))
        click(s(R.string.carlink_about_test_versions))
        assertTrue(!prefs.autoCheckUpdates && prefs.testVersions)
    }
}
