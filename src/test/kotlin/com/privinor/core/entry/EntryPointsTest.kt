package com.privinor.core.entry

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.os.ParcelUuid
import com.privinor.app.ui.HomeActivity
import com.privinor.core.connection.Connection
import com.privinor.core.connection.DevicePreflight
import com.privinor.core.connection.SessionState
import com.privinor.core.core.Engine
import com.privinor.core.core.PhoneKind
import com.privinor.core.core.Transport
import com.privinor.core.detect.PhoneClassifier
import com.privinor.core.settings.CarLinkPreferences
import java.time.Duration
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

@RunWith(RobolectricTestRunner::class)
class EntryPointsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /** Home screens the app opened, by the phone kind handed to each. */
    private val opened = mutableListOf<String?>()
    private val sessions get() = Connection.get(app)

    @Before
    fun grant() = shadowOf(app).grantPermissions(*DevicePreflight.requiredPermissions().toTypedArray())

    @After
    fun stop() {
        sessions.stop()
        idle()
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        generateSequence { shadowOf(app).nextStartedActivity }.filter { it.component?.className == HomeActivity::class.java.name }
            .forEach { opened += it.getStringExtra(HomeActivity.EXTRA_AUTO_PHONE_KIND) }
    }

    private fun usbDevice(name: String, vendor: Int, cls: Int, sub: Int, proto: Int): UsbDevice {
        val iface = UsbInterface(0, 0, "if", cls, sub, proto).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
        }
        val config = UsbConfiguration(1, "", 0, 0).apply { setInterfaces(arrayOf(iface)) }
        val serial = object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = name }
        return UsbDevice.Builder(name, vendor, 1, 0, 0, 0, "Maker", "Thing", "1.0", arrayOf(config),
            name, false, false, false, false, false).build(serial)
    }

    @Test
    fun usbAttachStartsAndroidAutoForAPhoneAndIgnoresAStick() {
        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        val stick = usbDevice("/dev/bus/usb/001/005", 0x0781, 0x08, 0x06, 0x50)
        usb.addOrUpdateUsbDevice(stick, true)
        val router = Robolectric.buildActivity(UsbRouterActivity::class.java,
            Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, stick)).create().get()
        idle()
        assertTrue(router.isFinishing)
        assertEquals(SessionState.Idle, sessions.state.value)

        // A phone plugged in (MTP interface) is routed by the watcher as it rescans.
        val phone = usbDevice("/dev/bus/usb/001/006", PhoneClassifier.GOOGLE_VENDOR_ID, 0x06, 0x01, 0x01)
        usb.addOrUpdateUsbDevice(phone, true)
        UsbWatcher.get(app).start()
        idle()
        val request = (sessions.state.value as SessionState.Active).request
        assertEquals(Engine.ANDROID_AUTO to Transport.USB, request.engine to request.transport)
        usb.removeUsbDevice(stick)
        usb.removeUsbDevice(phone)
    }

    @Test
    fun carStartOpensHomeOnlyWhenStartWithTheCarIsOn() {
        val prefs = CarLinkPreferences(app)
        prefs.startOnBoot = false
        app.sendBroadcast(Intent("com.fyt.boot.ACCON"))
        idle()
        assertEquals(emptyList<Any>(), opened)
        prefs.startOnBoot = true
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(listOf(null), opened)
    }

    @Test
    fun androidPhoneOnBluetoothOpensHomeUnlessAutoConnectIsOff() {
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val phone = adapter.getRemoteDevice("00:11:22:33:44:66").also {
            shadowOf(it).setUuids(arrayOf(ParcelUuid(PhoneClassifier.ANDROID_AUTO_BLUETOOTH_UUID)))
        }
        val acl = Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, phone)
        CarLinkPreferences(app).autoConnectBluetooth = false
        app.sendBroadcast(acl)
        idle()
        assertEquals(emptyList<Any>(), opened)
        CarLinkPreferences(app).autoConnectBluetooth = true
        app.sendBroadcast(acl)
        idle()
        assertEquals(listOf(PhoneKind.ANDROID.name), opened)
    }

    @Test
    fun voiceKeyAsksTheAndroidAutoAssistantOrTheSystemOne() {
        val idle = Robolectric.buildActivity(VoiceCommandActivity::class.java).create().get()
        assertEquals(Intent.ACTION_VOICE_ASSIST, shadowOf(idle).nextStartedActivity.action)

        sessions.startSelf()
        idle()
        assertEquals(Engine.ANDROID_AUTO, (sessions.state.value as SessionState.Active).request.engine)
        val key = Robolectric.buildActivity(VoiceCommandActivity::class.java).create().get()
        assertTrue(key.isFinishing)
        assertTrue(shadowOf(app).broadcastIntents.any { it.getStringExtra("command") == "voice" })
    }
}
