package com.evtavan.openheadunit.connection

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.evtavan.openheadunit.utils.AppLog

/** Switches a USB phone into Android Open Accessory mode (AOA 1.0 control requests). */
class UsbAccessoryMode(private val usbManager: UsbManager) {

    /**
     * Asks [device] to re-enumerate as an accessory; true when every request went through.
     * [useLibusb] is logged only: the framework path serves both.
     */
    fun connectAndSwitch(device: UsbDevice, useLibusb: Boolean): Boolean {
        val connection = usbManager.openDevice(device) ?: run {
            AppLog.w("UsbAccessoryMode: cannot open ${device.deviceName}")
            return false
        }
        try {
            val version = ByteArray(2)
            if (connection.controlTransfer(IN, ACC_GET_PROTOCOL, 0, 0, version, 2, TIMEOUT_MS) < 0) return false
            AppLog.i("UsbAccessoryMode: ${device.deviceName} speaks AOA ${version[0] + (version[1].toInt() shl 8)} (libusb=$useLibusb)")
            IDENTITY.forEachIndexed { index, value ->
                val bytes = (value + "\u0000").toByteArray()
                if (connection.controlTransfer(OUT, ACC_SEND_STRING, 0, index, bytes, bytes.size, TIMEOUT_MS) < 0) return false
            }
            return connection.controlTransfer(OUT, ACC_START, 0, 0, null, 0, TIMEOUT_MS) >= 0
        } finally {
            connection.close()
        }
    }

    private companion object {
        const val IN = UsbConstants.USB_DIR_IN or UsbConstants.USB_TYPE_VENDOR
        const val OUT = UsbConstants.USB_DIR_OUT or UsbConstants.USB_TYPE_VENDOR
        const val ACC_GET_PROTOCOL = 51
        const val ACC_SEND_STRING = 52
        const val ACC_START = 53
        const val TIMEOUT_MS = 1000
        /** Manufacturer, model, description, version, URI, serial. */
        val IDENTITY = listOf("Android", "Android Auto", "Android Auto", "2.0.1", "https://www.android.com/auto/", "HU-AAAAAA001")
    }
}
