package com.evtavan.openheadunit

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.evtavan.openheadunit.connection.CommManager
import com.evtavan.openheadunit.phone.StandInPhone
import com.privinor.core.connection.aa.AaProtocol
import java.io.OutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsbSessionTest {
    private val session = AaTestSession()

    @After
    fun tearDown() = session.stop()

    private fun device(name: String, productId: Int): UsbDevice {
        val endpoints = arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
        )
        val iface = UsbInterface(0, 0, "AOA", 0xFF, 0xFF, 0).apply { setEndpoints(endpoints) }
        val config = UsbConfiguration(1, "", 0, 0).apply { setInterfaces(arrayOf(iface)) }
        val serial = object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "PHONE" }
        return UsbDevice.Builder(name, 0x18D1, productId, 0, 0, 0, "Google", "Pixel", "1.0", arrayOf(config),
            "PHONE", false, false, false, false, false).build(serial)
    }

    @Test
    fun aUsbPhoneIsSwitchedToAccessoryModeAndTheSessionStarts() {
        val usb = session.app.getSystemService(UsbManager::class.java)
        val phone = device("/dev/bus/usb/001/002", 0x4EE1)
        shadowOf(usb).addOrUpdateUsbDevice(phone, true)
        session.command(AaProtocol.COMMAND_START_USB) { putExtra(AaProtocol.EXTRA_USB_DEVICE, phone) }

        // The phone comes back as an accessory; with permission the engine opens it.
        shadowOf(usb).removeUsbDevice(phone)
        val accessory = device("/dev/bus/usb/001/003", 0x2D01)
        shadowOf(usb).addOrUpdateUsbDevice(accessory, true)
        session.command(AaProtocol.COMMAND_USB_PERMISSION) { putExtra(AaProtocol.EXTRA_USB_DEVICE, accessory); putExtra("permission", true) }
        var link: android.hardware.usb.UsbDeviceConnection? = null
        session.await("the accessory link") { session.service.get().usbConnection?.connection?.also { link = it } != null }
        val cable = shadowOf(link)
        StandInPhone(cable.outgoingDataStream, object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()))
            override fun write(b: ByteArray, off: Int, len: Int) = cable.writeIncomingData(b.copyOfRange(off, off + len))
        }).serve()
        session.await("the handshake") { session.comm.connectionState.value is CommManager.ConnectionState.HandshakeComplete }
        assertEquals("usb", App.provide(session.app).settings.lastConnectionType)
        // The switch of the plain phone went through: no failure came back to the app.
        assertEquals(emptyList<String>(), session.broadcasts()
            .mapNotNull { it.getStringExtra(AaProtocol.EXTRA_KIND) }.filter { it == "CARLINK_AOA_SWITCH_FAILED" })
    }
}
