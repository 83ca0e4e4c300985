package com.evtavan.openheadunit.aap

import android.hardware.usb.UsbDevice
import com.evtavan.openheadunit.connection.UsbAccessoryMode
import com.evtavan.openheadunit.utils.AppLog

/**
 * Switches the single available USB [device] to accessory mode via [UsbAccessoryMode].
 * The switching lock is always released afterwards.
 */
internal fun connectSingleUsbDevice(
    usbMode: UsbAccessoryMode,
    device: UsbDevice,
    service: AapService,
    deviceName: String
) {
    try {
        // Success means only that the switch was requested; re-enumeration follows later.
        val success = usbMode.connectAndSwitch(device, service.settings.useLibusb)

        if (success) {
            AppLog.i("Successfully requested switch to accessory mode for single USB device. Waiting for re-enumeration...")
        } else {
            AppLog.w("Single USB auto-connect: connectAndSwitch failed for $deviceName")
        }
    } finally {
        // Cleared even if connectAndSwitch throws; the exception still propagates.
        service.isSwitchingToAccessory.set(false)
    }
}
