package com.evtavan.openheadunit.connection

import android.hardware.usb.UsbDevice

class UsbDeviceCompat(private val device: UsbDevice) {
    /** Vendor:product plus the bus path, unique while the device stays attached. */
    fun getUniqueName(): String = "%04x:%04x@%s".format(device.vendorId, device.productId, device.deviceName)

    companion object {
        private const val GOOGLE_VID = 0x18D1

        /** A device in Android Open Accessory mode has Google's vendor id and product 0x2D00..0x2D05. */
        @JvmStatic
        fun isInAccessoryMode(device: UsbDevice): Boolean =
            device.vendorId == GOOGLE_VID && device.productId in 0x2D00..0x2D05
    }
}
