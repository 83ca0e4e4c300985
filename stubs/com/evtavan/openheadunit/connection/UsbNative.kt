// Stand-in for the engine's JNI USB helper (libusb wrap of a UsbDeviceConnection). The native
// library is not available here, so wrap() fails and nothing is reset.
package com.evtavan.openheadunit.connection

import android.hardware.usb.UsbDeviceConnection

class UsbNative {
    fun wrap(connection: UsbDeviceConnection, vendorId: Int, productId: Int): Boolean = false
    fun reset() {}
    fun close() {}
}
