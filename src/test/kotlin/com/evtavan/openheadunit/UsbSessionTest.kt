package com.evtavan.openheadunit

import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import com.evtavan.openheadunit.phone.StandInPhone
import com.privinor.core.connection.Connection
import com.privinor.core.connection.DevicePreflight
import com.privinor.core.connection.SessionState
import com.privinor.core.connection.toLinkState
import com.privinor.core.core.Engine
import com.privinor.core.core.LinkStage
import com.privinor.core.core.Transport
import com.privinor.core.entry.UsbRouterActivity
import java.io.OutputStream
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UsbSessionTest {
    private val session = AaTestSession()
    private val usb get() = shadowOf(session.app.getSystemService(UsbManager::class.java))

    @After
    fun tearDown() = session.stop()

    private fun device(name: String, vendor: Int, productId: Int, cls: Int, sub: Int, proto: Int): UsbDevice {
        val endpoints = arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
        )
        val iface = UsbInterface(0, 0, "if", cls, sub, proto).apply { setEndpoints(endpoints) }
        val config = UsbConfiguration(1, "", 0, 0).apply { setInterfaces(arrayOf(iface)) }
        val serial = object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "PHONE" }
        return UsbDevice.Builder(name, vendor, productId, 0, 0, 0, "Maker", "Phone", "1.0", arrayOf(config),
            "PHONE", false, false, false, false, false).build(serial)
    }

    /** Android lists the device (permission granted) and delivers its attach to receivers and to UsbRouterActivity. */
    private fun attach(device: UsbDevice) {
        usb.addOrUpdateUsbDevice(device, true)
        val attach = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device)
        session.app.sendBroadcast(attach)
        Robolectric.buildActivity(UsbRouterActivity::class.java, attach).create()
    }

    private fun detach(device: UsbDevice) {
        usb.removeUsbDevice(device)
        session.app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    @Test
    fun aPluggedInPhoneIsSwitchedToAccessoryModeProjectsAndEndsWhenUnplugged() {
        val sessions = Connection.get(session.app)
        // Setup is done: the app holds its permissions and is on screen.
        shadowOf(session.app).grantPermissions(*DevicePreflight.requiredPermissions().toTypedArray())
        session.carLinkInFront()
        val phone = device("/dev/bus/usb/001/002", 0x22B8, 0x2E82, 0x06, 0x01, 0x01)
        attach(phone)
        session.serviceStarted()
        val switches = { ShadowLog.getLogsForTag("CarLink-AA2").map { it.msg }.filter { it.startsWith("AOA switch result=") } }
        session.await("the accessory switch") { switches().isNotEmpty() }
        assertEquals(listOf("AOA switch result=true"), switches())

        // The phone comes back as an accessory; the engine opens it and the projection comes up.
        detach(phone)
        val accessory = device("/dev/bus/usb/001/003", 0x18D1, 0x2D01, 0xFF, 0xFF, 0x00)
        attach(accessory)
        var link: android.hardware.usb.UsbDeviceConnection? = null
        session.await("the accessory link") { session.service.get().usbConnection?.connection?.also { link = it } != null }
        val cable = shadowOf(link)
        session.serve(StandInPhone(cable.outgoingDataStream, object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()))
            override fun write(b: ByteArray, off: Int, len: Int) = cable.writeIncomingData(b.copyOfRange(off, off + len))
        }))
        session.projected()
        session.await("Home to show Android Auto connected") { sessions.state.value.toLinkState().stage == LinkStage.CONNECTED }
        val request = (sessions.state.value as SessionState.Active).request
        assertEquals(Engine.ANDROID_AUTO to Transport.USB, request.engine to request.transport)
        assertEquals("usb", App.provide(session.app).settings.lastConnectionType)

        // Unplugged: the session ends once the phone has not come back, and the app stops the engine.
        detach(accessory)
        session.await("the session to end") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            sessions.state.value !is SessionState.Active
        }
        session.serviceStarted()
        session.await("the projection to close") { session.projection.get().isFinishing }
    }
}
