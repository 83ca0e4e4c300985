package com.evtavan.openheadunit.aap

import android.hardware.usb.UsbDevice
import com.evtavan.openheadunit.connection.UsbAccessoryMode
import com.evtavan.openheadunit.utils.AppLog
import com.evtavan.openheadunit.utils.Settings

/**
 * Asks a stale accessory device to re-enumerate via [UsbAccessoryMode.connectAndSwitch].
 * The switching lock is always released afterwards.
 */
internal fun reenumerateStaleAccessory(
    usbMode: UsbAccessoryMode,
    accessoryDevice: UsbDevice,
    settings: Settings,
    deviceName: String,
    service: AapService
) {
    try {
        // A false result or an exception both still end with the lock cleared, so another switch
        // can start.
        val success = usbMode.connectAndSwitch(accessoryDevice, settings.useLibusb)
        if (success) {
            AppLog.i("AOA re-enumeration requested for stale device $deviceName")
        } else {
            AppLog.w("AOA re-enumeration failed for $deviceName")
        }
    } catch (e: Exception) {
        // Any exception is logged and swallowed, so the caller continues normally.
        AppLog.e("AOA re-enumeration for $deviceName failed with exception", e)
    } finally {
        service.isSwitchingToAccessory.set(false) // Release lock after the attempt.
    }
}
