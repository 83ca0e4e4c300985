package com.privinor.core

import android.app.Application
import android.content.Context
import com.privinor.core.connection.CarLinkConfig
import com.privinor.core.connection.CarLinkCore
import com.privinor.core.connection.CarLinkHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreInstallTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val host = object : CarLinkHost {
        override fun openHome(context: Context, reason: CarLinkHost.OpenReason, address: String?, kind: com.privinor.core.core.PhoneKind?, name: String?) {}
    }

    @Test
    fun installInTheMainProcessRegistersTheWatchers() {
        CarLinkCore.install(app, CarLinkConfig("My Car", host))
        assertEquals("My Car", CarLinkCore.config.accessoryName)
        assertFalse(CarLinkCore.isAndroidAutoProcess(app))
        // The USB watcher listens for attach and detach broadcasts.
        assertFalse(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction("android.hardware.usb.action.USB_DEVICE_DETACHED") })
    }

    @Test
    fun installInTheEngineProcessOnlyNamesTheCar() {
        ShadowApplication.setProcessName(app.packageName + ":aa")
        CarLinkCore.install(app, CarLinkConfig("My Car", host))
        assertEquals("My Car", app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("vehicle-display-name", null))
        assertFalse(app.getFileStreamPath("logs").exists())
    }
}
