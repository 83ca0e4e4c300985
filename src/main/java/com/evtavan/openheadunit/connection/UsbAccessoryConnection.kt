package com.evtavan.openheadunit.connection

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import java.nio.ByteBuffer
import java.util.concurrent.TimeoutException

/** The bulk endpoints of a phone in accessory mode. */
class UsbAccessoryConnection(private val usbManager: UsbManager, private val device: UsbDevice) : AccessoryConnection {
    /** The open device while connected. */
    var connection: UsbDeviceConnection? = null
        private set
    private var inRequest: UsbRequest? = null
    private var usbInterface: UsbInterface? = null
    private var endpointIn: UsbEndpoint? = null
    private var endpointOut: UsbEndpoint? = null

    override suspend fun connect(): Boolean {
        val conn = usbManager.openDevice(device) ?: return false
        val iface = (0 until device.interfaceCount).map { device.getInterface(it) }.firstOrNull { i ->
            (0 until i.endpointCount).any { i.getEndpoint(it).type == UsbConstants.USB_ENDPOINT_XFER_BULK }
        } ?: device.takeIf { it.interfaceCount > 0 }?.getInterface(0)
        if (iface == null || !conn.claimInterface(iface, true)) {
            conn.close()
            return false
        }
        val endpoints = (0 until iface.endpointCount).map { iface.getEndpoint(it) }
        endpointIn = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
        endpointOut = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
        connection = conn
        usbInterface = iface
        // Reads go through one request on the IN endpoint, set up before anything is sent.
        inRequest = UsbRequest().takeIf { it.initialize(conn, endpointIn) }
        return true
    }

    override fun disconnect() {
        inRequest?.close()
        inRequest = null
        connection?.let { conn -> usbInterface?.let { conn.releaseInterface(it) }; conn.close() }
        connection = null
    }

    override val isConnected: Boolean get() = connection != null

    override val isSingleMessage: Boolean get() = false

    override fun recvBlocking(buf: ByteArray, length: Int, timeout: Int, readFully: Boolean): Int {
        val conn = connection ?: return -1
        val request = inRequest ?: return -1
        var read = 0
        do {
            val buffer = ByteBuffer.wrap(buf, read, length - read)
            if (!request.queue(buffer)) return if (read > 0) read else -1
            val done = try {
                conn.requestWait(timeout.toLong())
            } catch (e: TimeoutException) {
                request.cancel()
                // Reap the cancelled request so it can be queued again, keeping what it received.
                if (conn.requestWait() === request) read = buffer.position()
                null
            }
            // A request that did not complete is a timeout while the phone is still attached,
            // the end once it is gone.
            if (done !== request) return if (read > 0) read else if (attached()) 0 else -1
            read = buffer.position()
        } while (readFully && read < length)
        return read
    }

    private fun attached(): Boolean = usbManager.deviceList.values.any { it.deviceName == device.deviceName }

    override fun sendBlocking(buf: ByteArray, length: Int, timeout: Int): Int =
        connection?.bulkTransfer(endpointOut, buf, length, timeout) ?: -1
}
