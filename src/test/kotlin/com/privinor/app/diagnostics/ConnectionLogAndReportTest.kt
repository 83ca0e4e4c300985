package com.privinor.app.diagnostics

import android.app.Application
import android.content.Intent
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectionLogAndReportTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun writeLog(vararg lines: String) =
        File(app.filesDir, "logs/carlink.log").apply { parentFile!!.mkdirs() }.writeText(lines.joinToString("\n", postfix = "\n"))

    @Test
    fun logIsReadNewestFirstAndSharedAsAFile() {
        writeLog("1767300000000 [CarLink] start CARPLAY USB known=true #s1", "1767300005000 [CarLink] CARPLAY connected on USB in 5000 ms #s1")
        val log = ConnectionLog.read(app)
        assertEquals(listOf("CarLink: CARPLAY connected on USB in 5000 ms #s1", "CarLink: start CARPLAY USB known=true #s1"), log.map { it.text })
        assertEquals("CL", ConnectionLog.sourceTag(log.first().source))

        CarLinkFileProvider.shareText(app, ConnectionLog.export(app, "HEADER"), "subject", "chooser")
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(CarLinkFileProvider.authority(app), uri.authority)
        val shared = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        assertTrue(shared.startsWith("HEADER\n\n"))
        assertTrue(shared.lines()[2].endsWith(" CL - CarLink: CARPLAY connected on USB in 5000 ms #s1"))
    }

    @Test
    fun reportIsMaskedOpensInABrowserOrAsQrAndIsMarkedSent() {
        writeLog(
            "1767300000000 [CarLink] start ANDROID_AUTO WIRELESS known=true #s3",
            "1767300009000 [CarLink] ANDROID_AUTO failed: hotspot HomeNet psk=hunter2x ap_passphrase=open5esame serial=R58M123 joined MyWifiPass9 #s3",
        )
        val inputs = IssueReporter.Inputs(emptyMap(), emptyList(), "BYD", secrets = listOf("MyWifiPass9"))
        val report = IssueReporter.build(app, inputs)
        val everything = report.url + report.qrText + report.qrUrlFor(300f) + report.logLines
        assertTrue(report.logLines.any { "failed" in it })
        listOf("hunter2x", "open5esame", "R58M123", "MyWifiPass9").forEach { assertFalse(it, it in everything) }

        // No browser on this device: the report goes out as a QR code; otherwise the browser takes the link.
        assertEquals(GitHubIssueReport.Route.QR_CODE, GitHubIssueReport.route(IssueReporter.browserAvailable(app, report.url)))
        assertTrue(IssueReporter.open(app, report.url))
        assertEquals(report.url, shadowOf(app).nextStartedActivity.dataString)
        assertEquals(null, IssueReporter.sentAt(app, report))
        IssueReporter.markSent(app, report)
        assertNotNull(IssueReporter.sentAt(app, report))

        File(app.filesDir, "logs").deleteRecursively() // with no log it still builds
        assertTrue(IssueReporter.build(app, inputs).url.startsWith(GitHubIssueReport.NEW_ISSUE))
    }
}
