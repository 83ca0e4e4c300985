package com.evtavan.openheadunit.aap

import android.hardware.usb.UsbDevice
import com.evtavan.openheadunit.connection.UsbAccessoryMode
import com.evtavan.openheadunit.utils.AppLog
import com.evtavan.openheadunit.utils.Settings

/**
 * Requests the switch of [device] to accessory mode once USB permission has been
 * granted. The switching lock is always released afterwards.
 */
internal fun switchToAccessoryAfterPermission(
    usbMode: UsbAccessoryMode,
    device: UsbDevice,
    settings: Settings,
    deviceName: String,
    service: AapService
) {
    try {
        // An exception here propagates to the caller, but the finally still clears the switching
        // flag.
        val success = usbMode.connectAndSwitch(device, settings.useLibusb)
        if (success) {
            AppLog.i("Successfully requested switch to accessory mode for $deviceName")
        } else {
            AppLog.w("USB permission granted but connectAndSwitch failed for $deviceName")
        }
    } finally {
        // Cleared on success too; the flag is not held while the device re-enumerates.
        service.isSwitchingToAccessory.set(false)
    }
}
