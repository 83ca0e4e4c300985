package com.privinor.core.connection

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import com.evtavan.openheadunit.connection.UsbNative

/**
 * A hard reset of a USB device, through a native wrap of this app's own connection.
 */
object UsbReset {

    private const val TAG = "CarLink-UsbReset"

    /** True when the device was reset, false when there was nothing to act on or it failed. */
    fun reset(context: Context, device: UsbDevice): Boolean {
        val manager = context.getSystemService(UsbManager::class.java) ?: return false
        val connection = manager.openDevice(device) ?: return false
        return try {
            val native = UsbNative()
            // If wrap fails the method returns false, and the finally block still closes the
            // connection.
            if (!native.wrap(connection, 0, 0)) return false
            native.reset()
            native.close()
            true
        } catch (t: Throwable) {
            // Catching Throwable also turns native-library errors into false instead of a crash.
            Log.w(TAG, "USB reset threw ${t.javaClass.simpleName}: ${t.message}")
            false
        } finally {
            // This runs on every path once the device is opened, including the early return and a
            // throw.
            connection.close()
        }
    }
}
