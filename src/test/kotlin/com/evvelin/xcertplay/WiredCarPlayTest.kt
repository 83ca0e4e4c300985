package com.evvelin.xcertplay

import android.content.Intent
import android.hardware.usb.UsbManager
import com.evvelin.xcertplay.orchestration.CarPlayStatus
import com.evvelin.xcertplay.transport.IphoneStandIn
import com.privinor.core.connection.SessionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WiredCarPlayTest {
    private val bench = CarPlayBench()
    private val phone = bench.phone(IphoneStandIn())

    @After
    fun tearDown() = bench.close()

    @Test
    fun unpluggingTheIphoneEndsTheSession() {
        val screen = bench.wiredSession(phone)
        // The screen shows user text only, never a step's class name.
        val steps = CarPlayStatus::class.java.classes.map { it.simpleName }
        assertEquals(emptyList<String>(), screen.window.decorView.walkTexts().filter { it in steps })
        val device = phone.usbDevice()
        shadowOf(bench.app.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
        bench.app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        bench.await("the session to end") {
            !phone.connected && !CarPlayHostIntegration.hasSession() && bench.sessions.state.value !is SessionState.Active
        }
        assertTrue(screen.isFinishing)
    }

    @Test
    fun disconnectStopsCarPlay() {
        bench.wiredSession(phone)
        bench.sessions.disconnect()
        bench.await("CarPlay to stop") { !phone.connected && !CarPlayHostIntegration.hasSession() }
        assertTrue(bench.sessions.state.value is SessionState.Idle)
    }
}
