package com.evvelin.xcertplay

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import com.evvelin.xcertplay.transport.IphoneStandIn
import com.privinor.core.entry.VoiceCommandActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaKeysAndSiriTest {
    private val bench = CarPlayBench()
    private val phone = bench.phone(IphoneStandIn())

    @After
    fun tearDown() = bench.close()

    @Test
    fun voiceKeyAndMediaKeysReachThePhoneAndNowPlayingReachesTheApp() {
        val screen = bench.wiredSession(phone)
        Robolectric.buildActivity(VoiceCommandActivity::class.java, Intent(Intent.ACTION_VOICE_COMMAND)).create()
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT))
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT))
        bench.await("Siri and the next key at the phone") { phone.received.size >= 2 }
        assertEquals(listOf("siri", "button 4"), phone.received.toList())

        phone.nowPlaying("Song", "Artist", "Album", playing = true)
        val resume = bench.app.getSharedPreferences("carlink_resume_music", Context.MODE_PRIVATE)
        bench.await("the phone's playing state in the app") { resume.getBoolean("carplay_playing", false) }
        assertEquals("Song", CarPlayBackgroundSession.snapshot()?.controller?.nowPlayingSnapshot()?.title)
    }
}
