// Stand-in for the FYT "Blink" external Bluetooth module (its rf_serial auto-serial channel and the
// AA carrier that drives it). The module is not on this machine: the carrier reports it
// unreachable and ends.
package com.evtavan.openheadunit.connection.blink

import android.content.pm.PackageManager
import com.evtavan.openheadunit.connection.ExternalBtTransportPolicy
import com.evtavan.openheadunit.connection.ExternalModuleCarrier
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

class BlinkAaCarrier(private val hooks: ExternalBtTransportPolicy.Hooks, private val packageManager: PackageManager) : ExternalModuleCarrier {
    override suspend fun run() =
        ExternalBtTransportPolicy.reportUnavailable(ExternalBtTransportPolicy.Route.BLINK, "no Blink module on this unit")
    override fun close() {}
    override fun requestWake() {}
}

object BlinkAutoSerialChannel {
    class FrameStream(val input: InputStream, val output: OutputStream) : Closeable {
        override fun close() { input.close(); output.close() }
    }
}
