package com.privinor.core

import android.app.Application
import android.content.Context
import com.evtavan.openheadunit.startAaProcess
import com.privinor.core.connection.CarLinkCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreInstallTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun installInTheMainProcessRegistersTheWatchers() {
        assertEquals("CarLink", CarLinkCore.config.accessoryName)
        assertFalse(CarLinkCore.isAndroidAutoProcess(app))
        // The USB watcher listens for attach and detach broadcasts.
        assertFalse(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction("android.hardware.usb.action.USB_DEVICE_DETACHED") })
    }

    @Test
    fun installInTheEngineProcessOnlyNamesTheCar() {
        app.getFileStreamPath("logs").deleteRecursively() // the main process's log
        startAaProcess()
        assertEquals("CarLink", app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("vehicle-display-name", null))
        assertFalse(app.getFileStreamPath("logs").exists())
    }
}
