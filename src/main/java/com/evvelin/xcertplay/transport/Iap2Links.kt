package com.evvelin.xcertplay.transport

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** Byte stream with a receive timeout: null is a timeout, an empty array the end of the stream. */
interface BlockingDuplexByteStream : Closeable {
    fun recv(max: Int, timeoutMs: Int): ByteArray?
}

/** The two directions of an RFCOMM link that carries iAP2. */
interface BluetoothRfcommSocketAccess {
    fun inputStream(): InputStream
    fun outputStream(): OutputStream
    fun close()
}

/** An iAP2 link carried by the car's stereo Bluetooth module instead of Android's Bluetooth. */
interface ModuleIap2Link {
    val phoneName: String?
    val access: BluetoothRfcommSocketAccess

    /** Waits for the phone to connect to the module; true when it did. */
    fun awaitPhone(timeoutMillis: Long, rewakeMillis: Long): Boolean

    fun moduleMacWithColons(): String?

    fun close()
}

/** Whether wireless CarPlay's iAP2 goes through a stereo module, and which one. */
object ModuleIap2Route {
    enum class Kind { ZBT_DAEMON, FYT_RF_SERIAL }

    @Volatile var enabled: Boolean = false
    @Volatile var kind: Kind = Kind.ZBT_DAEMON
    /** Why the module route is refused, when it is. */
    @Volatile var refusal: String? = null
    /** Address (with colons) and name of the phone last seen through the module. */
    @Volatile var lastPhone: Pair<String, String?>? = null
}

/** The wired iAP2 control client's answers; the client itself is part of the protocol engine. */
object Iap2WiredControlClient {
    enum class StartAgain { DONE, WAIT, SEND }
}

open class IphoneUsbException(message: String) : IOException(message) {
    class TimedOut(message: String) : IphoneUsbException(message)
}

/** Supplies the car's position to the phone as NMEA sentences. */
interface Iap2LocationProvider {
    fun start(): Boolean
    fun stop()
    fun latestNmea(): String?
}

enum class VehicleGear { PARK, REVERSE, NEUTRAL, DRIVE }

data class VehicleSpeedSample(val takenAtMillis: Long, val metersPerSecond: Double)

data class VehicleSpeedReading(val gear: VehicleGear, val samples: List<VehicleSpeedSample>)
