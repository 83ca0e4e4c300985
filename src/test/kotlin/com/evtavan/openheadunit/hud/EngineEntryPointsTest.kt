package com.evtavan.openheadunit.hud

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.KeyEvent
import com.evtavan.openheadunit.AaTestSession
import com.evtavan.openheadunit.startAaProcess
import com.evtavan.openheadunit.App
import com.evtavan.openheadunit.aap.AapMessage
import com.evtavan.openheadunit.aap.AapService
import com.evtavan.openheadunit.aap.J8ArtworkProvider
import com.evtavan.openheadunit.aap.J8PlayerBrowser
import com.evtavan.openheadunit.app.RemoteControlReceiver
import com.evtavan.openheadunit.connection.CarKeyReceiver
import com.privinor.core.settings.WheelAction
import com.privinor.core.settings.WheelKeys
import com.privinor.core.settings.WheelMediaLearning
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class EngineEntryPointsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    // Delivered straight to the receiver: a MEDIA_BUTTON broadcast would also reach androidx's MediaButtonReceiver.
    private fun button(code: Int, action: Int) = RemoteControlReceiver().onReceive(app,
        Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, code)))

    @Test
    fun wheelKeysReachThePhoneAsAssignedAndALearnedKeyGoesToTheLearner() {
        startAaProcess() // the engine process answers the app's key learning
        val session = AaTestSession()
        try {
            session.start()
            // The wheel key learned for "next" (code 300) arrives as the next key.
            App.provide(app).settings.prefs.edit()
                .putStringSet("key-codes", WheelKeys.diAutoKeyCodes(mapOf(WheelAction.NEXT to 300))).commit()
            button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN)
            app.sendBroadcast(Intent().setClass(app, CarKeyReceiver::class.java).putExtra("keycode", 300))
            val keys = { synchronized(session.phone.received) { session.phone.received.filter { it.channel == AapMessage.CHANNEL_INPUT }.map { it.payload.toList() } } }
            session.await("the keys at the phone") { keys().size >= 2 }
            assertEquals(listOf(listOf<Byte>(0, 85), listOf<Byte>(0, 87)), keys())

            // While the settings learn a key, a media button goes to them instead of the phone.
            var learned = 0
            val learning = WheelMediaLearning.listen(app, 15_000) { learned = it }
            shadowOf(Looper.getMainLooper()).idle()
            button(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_DOWN)
            button(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_UP)
            session.await("the learned key") { learned != 0 }
            assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, learned)
            assertEquals(2, keys().size)
            learning.close()
        } finally {
            session.stop()
        }
    }

    @Test
    fun j8CoverAndBrowserAnswerOnlyTheirOwnClients() {
        ShadowBuild.setProduct("g7ph_t22_int")
        val jpeg = byteArrayOf(1, 2, 3, 4)
        val uri = Uri.parse(J8ArtworkProvider.replace(app.packageName, jpeg))
        assertEquals("${app.packageName}.j8.cover", uri.authority)
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(4, it.getInt(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        J8ArtworkProvider.replace(app.packageName, null)
        assertNull(app.contentResolver.query(uri, null, null, null, null))

        val browser = Robolectric.buildService(J8PlayerBrowser::class.java).create()
        assertEquals("android-auto", browser.get().onGetRoot(app.packageName, app.applicationInfo.uid, null)!!.rootId)
        assertNull(browser.get().onGetRoot("com.example.other", 12345, null))
        browser.destroy()
    }

    @Test
    fun screenOnAfterALongSleepIsAHibernateWake() {
        val service = Robolectric.buildService(AapService::class.java).create()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(service.get().screenOffTimestamp > 0)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0L, service.get().screenOffTimestamp)
        assertTrue(ShadowLog.getLogs().any { it.msg == "AapService: wake (SCREEN_ON after 120s sleep)" })
        service.destroy()
    }
}
