package com.evtavan.openheadunit

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.evtavan.openheadunit.aap.AapMessage
import com.evtavan.openheadunit.connection.CommManager
import com.privinor.core.connection.aa.AaProtocol
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelfModeSessionTest {
    private val session = AaTestSession()

    @After
    fun tearDown() = session.stop()

    @Test
    fun theAppsCommandBringsUpAProjectionThatEndsOnDisconnectAndWaitsOutALoss() {
        session.start()
        val app = session.app
        // The app hears the session state; with the first frame (awaited by start) it counts as connected.
        session.await("the app to hear the transport") {
            session.broadcasts().any { it.action == AaProtocol.ACTION_STATE && it.getStringExtra(AaProtocol.EXTRA_CONNECTION) == "TransportStarted" }
        }
        var activity = session.projection.get()
        session.await("the loading overlay to lift") { activity.findViewById<View>(R.id.loading_overlay)!!.visibility == View.GONE }

        // Disconnect: the phone is told goodbye and the screen closes.
        val phone = session.phone
        activity.findViewById<View>(R.id.disconnect_button)!!.performClick()
        assertEquals(CommManager.ConnectionState.Disconnected(isClean = true, isUserExit = true), session.comm.connectionState.value)
        assertTrue(activity.isFinishing)
        session.await("the goodbye") { synchronized(phone.received) { phone.received.any { it.type == AapMessage.TYPE_BYEBYE } } }

        // A new session, then the phone drops out: the reconnecting overlay shows and the screen waits.
        session.start()
        activity = session.projection.get()
        session.await("the loading overlay to lift") { activity.findViewById<View>(R.id.loading_overlay)!!.visibility == View.GONE }
        session.phone.drop()
        session.await("the overlay") { activity.findViewById<View>(R.id.loading_overlay)!!.visibility == View.VISIBLE }
        assertEquals(CommManager.ConnectionState.Disconnected(isClean = false), session.comm.connectionState.value)
        assertEquals(app.getString(R.string.carlink_home_transport_wireless), activity.findViewById<TextView>(R.id.overlay_text)!!.text)
        assertFalse(activity.isFinishing)
    }
}

/** A class of its own: a second self-mode test in one class meets the engine parts that the first left behind. */
@RunWith(RobolectricTestRunner::class)
class SelfModeBlackPictureTest {
    private val session = AaTestSession()

    @After
    fun tearDown() = session.stop()

    @Test
    fun aPictureThatStaysBlackIsWokenOnItsOwnStreamPastTheShapeCheck() {
        session.phoneListens()
        session.command(AaProtocol.COMMAND_START_SELF)
        session.projected(firstFrame = false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val video = { synchronized(session.phone.received) { session.phone.received.filter { it.channel == AapMessage.CHANNEL_VIDEO }.map { it.type } } }
        session.await("the watchdog's and the shape check's wake-ups") { video().size >= 2 }
        assertEquals(listOf(AapMessage.TYPE_VIDEO_FOCUS, AapMessage.TYPE_VIDEO_FOCUS), video())
    }
}
