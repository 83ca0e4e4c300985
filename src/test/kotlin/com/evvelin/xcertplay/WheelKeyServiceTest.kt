package com.evvelin.xcertplay

import android.media.AudioManager
import android.os.SystemClock
import android.view.KeyEvent
import com.evvelin.xcertplay.transport.IphoneStandIn
import com.privinor.core.settings.UnifiedSettings
import com.privinor.core.settings.UnifiedSettingsStore
import com.privinor.core.settings.WheelAction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WheelKeyServiceTest {
    private val bench = CarPlayBench()
    private val phone = bench.phone(IphoneStandIn())

    @After
    fun tearDown() = bench.close()

    /** One press of [code] as the system hands it to the service: whether the down and the up were kept. */
    private fun WheelKeyService.press(code: Int): List<Boolean> {
        val now = SystemClock.uptimeMillis()
        return listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).map { onKeyEvent(KeyEvent(now, now, it, code, 0)) }
    }

    @Test
    fun wheelKeysReachThePhoneAsLearnedOthersAndCallsPassToTheHeadUnit() {
        // The settings learned F1 as the "next" key.
        UnifiedSettingsStore(bench.app).save(UnifiedSettings(wheelKeys = mapOf(WheelAction.NEXT to KeyEvent.KEYCODE_F1)))
        bench.wiredSession(phone)
        val service = Robolectric.buildService(WheelKeyService::class.java).create().get()
        service.onServiceConnected()

        assertEquals(listOf(true, true), service.press(KeyEvent.KEYCODE_F1))
        assertEquals(listOf(true, true), service.press(KeyEvent.KEYCODE_VOICE_ASSIST))
        assertEquals(listOf(false, false), service.press(KeyEvent.KEYCODE_F2))
        bench.await("the learned key and Siri at the phone") { phone.received.size >= 2 }
        assertEquals(listOf("button 4", "siri"), phone.received.toList())

        // During a call every key is left to the head unit.
        bench.app.getSystemService(AudioManager::class.java)!!.mode = AudioManager.MODE_IN_CALL
        assertEquals(listOf(false, false), service.press(KeyEvent.KEYCODE_MEDIA_NEXT))
        assertEquals("presses=4 kept=2", Regex("presses=\\d+ kept=\\d+").find(WheelKeyLog.report(true).first())?.value)
    }
}
