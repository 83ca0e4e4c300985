package com.privinor.core

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.res.Configuration
import android.hardware.usb.UsbDevice
import com.privinor.core.core.PhoneKind
import com.privinor.core.detect.AdapterFacts
import com.privinor.core.detect.ExternalBluetoothProbe
import com.privinor.core.detect.HeadUnitDetector
import com.privinor.core.detect.KnownPhones
import com.privinor.core.detect.PhonesRepository
import com.privinor.core.detect.PortState
import com.privinor.core.detect.ScreenType
import com.privinor.core.detect.StereoBluetooth
import com.privinor.core.detect.UsbPhoneNames
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class DetectionTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter

    @Test
    fun phonesRepositoryListsBondedPhonesWithTheirKind() {
        shadowOf(app as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        adapter.enable()
        val iphone = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("Anna's iPhone") }
        val pixel = adapter.getRemoteDevice("00:11:22:33:44:66").also { shadowOf(it).setName("Pixel 8") }
        val speaker = adapter.getRemoteDevice("00:11:22:33:44:77").also { shadowOf(it).setName("Speaker") }
        shadowOf(adapter).setBondedDevices(setOf(iphone, pixel, speaker))
        val repo = PhonesRepository(app)
        repo.start()
        assertEquals(listOf("Anna's iPhone"), repo.phones.value.map { it.name })
        repo.setKind(pixel.address, PhoneKind.ANDROID)
        assertEquals(PhoneKind.ANDROID, repo.phones.value.single { it.name == "Pixel 8" }.kind)
        adapter.disable()
        repo.refresh()
        assertTrue(repo.phones.value.isEmpty())
        repo.stop()
    }

    @Test
    fun headUnitDetectionFollowsCarModeAndTheOverride() {
        RuntimeEnvironment.setQualifiers("car")
        assertTrue(HeadUnitDetector.looksLikeCarDisplay(app))
        ScreenType.forcedHandheld = true
        assertFalse(HeadUnitDetector.looksLikeCarDisplay(app))
        ScreenType.forcedHandheld = null
        assertEquals(Configuration.UI_MODE_TYPE_CAR, app.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK)
    }

    @Test
    fun stereoBluetoothProbe() {
        // This host has no module, daemon or serial node.
        assertEquals(StereoBluetooth.NONE, ExternalBluetoothProbe.await(app).classification)
        val answering = ExternalBluetoothProbe.classify(
            ExternalBluetoothProbe.signals(emptyMap(), emptyMap(), PortState.OPEN),
            AdapterFacts(present = true, enabled = true, addressReal = false), emptyList(),
        )
        assertEquals(StereoBluetooth.ZLINK_DAEMON, answering)
        assertTrue(answering.blocksWireless)
    }

    @Test
    fun usbPhoneIsNamedAfterTheOnlyBondedPhoneOfItsKind() {
        shadowOf(app as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val iphone = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("Anna's iPhone") }
        shadowOf(adapter).setBondedDevices(setOf(iphone))
        KnownPhones(app).remember(iphone.address, PhoneKind.IPHONE)
        val device = Shadow.newInstanceOf(UsbDevice::class.java)
        assertEquals("Anna's iPhone", UsbPhoneNames.resolve(app, PhoneKind.IPHONE, device))
        assertEquals("Android phone", UsbPhoneNames.resolve(app, PhoneKind.ANDROID, device))
    }
}
