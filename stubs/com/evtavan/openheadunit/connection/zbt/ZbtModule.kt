// Stand-in for the ZBT external Bluetooth module (the ZLink daemon's byte channel and the AA
// carrier over it). The module is not on this machine: the carrier reports it unreachable and ends.
package com.evtavan.openheadunit.connection.zbt

import com.evtavan.openheadunit.connection.ExternalBtTransportPolicy
import com.evtavan.openheadunit.connection.ExternalModuleCarrier
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

class ZbtAaCarrier(private val hooks: ExternalBtTransportPolicy.Hooks) : ExternalModuleCarrier {
    override suspend fun run() =
        ExternalBtTransportPolicy.reportUnavailable(ExternalBtTransportPolicy.Route.ZBT, "no ZLink daemon on this unit")
    override fun close() {}
    override fun requestWake() {}
}

class ZbtByteChannel(val input: InputStream, val output: OutputStream) : Closeable {
    override fun close() { input.close(); output.close() }
}
