/*
 * Probes whether a USB device still answers by issuing a standard GET_STATUS control read.
 */
package com.evvelin.xcertplay.transport

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection

private const val USB_REQUEST_GET_STATUS = 0x00

/**
 * Returns whether the device answers a standard GET_STATUS request
 * within [timeoutMillis].
 */
internal fun usbDeviceResponds(connection: UsbDeviceConnection, timeoutMillis: Int = 250): Boolean = try {
  val status = ByteArray(2)
  // The recipient is the device itself, with value and index 0. Only a full two-byte reply counts,
  // and a runtime exception means false.
  connection.controlTransfer(
    UsbConstants.USB_DIR_IN or UsbConstants.USB_TYPE_STANDARD,
    USB_REQUEST_GET_STATUS,
    0,
    0,
    status,
    status.size,
    timeoutMillis,
  ) == status.size
} catch (_: RuntimeException) {
  false
}
