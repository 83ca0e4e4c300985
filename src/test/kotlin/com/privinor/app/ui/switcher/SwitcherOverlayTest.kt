package com.privinor.app.ui.switcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.view.WindowManager
import android.view.WindowManagerImpl
import com.evvelin.xcertplay.CarPlayBench
import com.evvelin.xcertplay.transport.IphoneStandIn
import com.privinor.app.AppScreen
import com.privinor.app.R
import com.privinor.app.switcher.SwitcherController
import com.privinor.core.core.Engine
import com.privinor.core.entry.UsbRouterActivity
import com.privinor.core.settings.DayNight
import com.privinor.core.settings.InterfaceSize
import com.privinor.core.settings.UnifiedSettingsStore
import kotlin.math.roundToInt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class SwitcherOverlayTest {
    private val bench = CarPlayBench()
    private val app = bench.app
    private val sessions get() = bench.sessions
    private val wm get() = app.getSystemService(Context.WINDOW_SERVICE) as WindowManagerImpl

    @After
    fun tearDown() = bench.close()

    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(wm).views
        .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /** An Android phone, as the car's USB host lists it (MTP interface). */
    private val pixel: UsbDevice = run {
        val iface = UsbInterface(0, 0, "mtp", 0x06, 0x01, 0x01).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
        }
        val config = UsbConfiguration(1, "", 0, 0).apply { setInterfaces(arrayOf(iface)) }
        UsbDevice.Builder("/dev/bus/usb/001/009", 0x18D1, 0x4EE1, 0, 0, 0, "Google", "Pixel", "1.0", arrayOf(config),
            "PIXEL", false, false, false, false, false).build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = "PIXEL" })
    }

    private fun plugPixel(on: Boolean) {
        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        if (on) {
            usb.addOrUpdateUsbDevice(pixel, true)
            Robolectric.buildActivity(UsbRouterActivity::class.java,
                Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, pixel)).create()
        } else {
            usb.removeUsbDevice(pixel)
            app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, pixel))
        }
        AppScreen.frames()
    }

    @Test
    fun overlayFollowsACarPlaySessionTheScreensAndThePermission() {
        ShadowSettings.setCanDrawOverlays(true)
        bench.wiredSession(bench.phone(IphoneStandIn()))

        // Job 1: the bubble shows over the CarPlay screen, hides under a CarLink screen, opens the panel.
        AppScreen.frames()
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        AppScreen.frames()
        assertTrue(windows().isEmpty())
        screen.pause()
        AppScreen.frames()
        AppScreen.click(windows().single(), null)
        val panel = windows().single()
        assertTrue(AppScreen.shows(panel, "iPhone") && AppScreen.shows(panel, "CarPlay"))

        // Job 2: quick tiles, size presets and the connection-type page act on the settings.
        AppScreen.click(panel, app.getString(R.string.carlink_switcher_night))
        assertEquals(DayNight.DAY, UnifiedSettingsStore(app).load().dayNight)
        AppScreen.click(panel, app.getString(R.string.carlink_settings_size_large))
        assertEquals(InterfaceSize.LARGE, UnifiedSettingsStore(app).load().interfaceSize)
        assertTrue(AppScreen.shows(panel, app.getString(R.string.carlink_switcher_size_reconnect)))
        // The dimmer tile reads how dark the picture gets at each step, then turns off.
        val dimmer = app.getString(R.string.carlink_switcher_dimmer)
        repeat(3) {
            AppScreen.click(panel, dimmer)
            val dim = windows().single { it !== panel }
            val percent = (Color.alpha((dim.background as ColorDrawable).color) * 100f / 255).roundToInt()
            assertTrue(AppScreen.shows(panel, app.getString(R.string.carlink_switcher_dimmer_level, percent)))
        }
        AppScreen.click(panel, dimmer)
        AppScreen.click(panel, app.getString(R.string.carlink_home_network_sheet_title))
        assertTrue(AppScreen.shows(windows().single(), app.getString(R.string.carlink_switcher_next_connection)))
        AppScreen.click(windows().single(), app.getString(R.string.carlink_switcher_back))

        // Job 3: an Android phone plugged in asks to take over; declining keeps CarPlay.
        val notNow = app.getString(R.string.carlink_switcher_not_now)
        plugPixel(true)
        AppScreen.click(windows().first { AppScreen.shows(it, notNow) }, notNow)
        assertEquals(null, sessions.pendingSwitch.value)
        assertEquals(Engine.CARPLAY, sessions.state.value.engine)
        assertEquals(1, windows().size)

        // Job 4: without the overlay permission nothing is shown, not even a new phone's prompt.
        plugPixel(false)
        ShadowSettings.setCanDrawOverlays(false)
        plugPixel(true)
        SwitcherController.onSettingChanged()
        assertTrue(windows().isEmpty())

        // With it back, the prompt shows again; accepting starts Android Auto.
        ShadowSettings.setCanDrawOverlays(true)
        SwitcherController.onSettingChanged()
        AppScreen.frames()
        AppScreen.click(windows().first { AppScreen.shows(it, notNow) }, app.getString(R.string.carlink_home_switch_action))
        assertEquals(Engine.ANDROID_AUTO, sessions.state.value.engine)
    }
}
