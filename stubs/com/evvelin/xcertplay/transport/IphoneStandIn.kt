// Stand-in for the iPhone, and for the iAP2 links (Bluetooth RFCOMM, USB) through which the car
// reaches it and hands it the session start. A run or test creates a phone, makes it reachable
// (nearby(): plugged in as usbDevice(), or in Bluetooth range by address); when the car reaches
// it, it connects to the car's CarPlay listener over a loopback socket and speaks the lines of
// the stand-in AirPlaySession.
package com.evvelin.xcertplay.transport

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

class IphoneStandIn(
    val name: String = "iPhone",
    val bluetoothAddress: String? = null,
    val usbName: String = "/dev/bus/usb/001/007",
    /** False plays a phone that never opens CarPlay. */
    var answers: Boolean = true,
) {
    /** The car's commands, in order. */
    val received = CopyOnWriteArrayList<String>()
    @Volatile private var socket: Socket? = null

    /** True while the car's CarPlay connection is open. */
    @Volatile var connected = false
        private set

    fun nearby(): IphoneStandIn = apply { IphoneLink.phones += this }

    fun away() {
        IphoneLink.phones -= this
        leave()
    }

    /** The phone as the car's USB host lists it. */
    fun usbDevice(): UsbDevice =
        UsbDevice.Builder(usbName, 0x05AC, 0x12A8, 0, 0, 0, "Apple Inc.", name, "1.0",
            arrayOf<UsbConfiguration>(), "stand-in", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?): String = "stand-in"
            })

    internal fun connect(host: String, port: Int): Boolean {
        if (!answers) return false
        val s = Socket(host, port)
        socket = s
        connected = true
        Thread({
            runCatching { s.getInputStream().bufferedReader().forEachLine { received += it } }
            connected = false
        }, "iphone-stand-in").apply { isDaemon = true }.start()
        send("hello $name")
        return true
    }

    fun send(line: String) {
        socket?.getOutputStream()?.apply {
            write("$line\n".toByteArray())
            flush()
        }
    }

    fun showFirstFrame() = send("frame")

    fun nowPlaying(title: String, artist: String, album: String, playing: Boolean) =
        send("nowplaying $title|$artist|$album|${if (playing) 1 else 0}")

    fun leave() {
        runCatching { send("bye") }
        runCatching { socket?.close() }
        socket = null
        connected = false
    }
}

object IphoneLink {
    internal val phones = CopyOnWriteArrayList<IphoneStandIn>()

    /** iAP2 over Bluetooth RFCOMM: hands the phone at [address] the car's network and listener. */
    fun dialBluetooth(address: String, host: String, port: Int): Boolean =
        phones.firstOrNull { it.bluetoothAddress.equals(address, ignoreCase = true) }?.connect(host, port) == true

    /** iAP2 over USB: the phone plugged in as [device] starts its session over USB networking. */
    fun openUsb(device: UsbDevice, host: String, port: Int): Boolean =
        phones.firstOrNull { it.usbName == device.deviceName }?.connect(host, port) == true
}
