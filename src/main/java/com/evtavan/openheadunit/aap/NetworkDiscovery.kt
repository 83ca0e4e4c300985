package com.evtavan.openheadunit.aap

import com.evtavan.openheadunit.utils.AppLog
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Looks for the phone's head-unit server (port 5277) at the address the settings name
 * ("wireless-phone-host") and hands a found one to the service.
 */
class NetworkDiscovery(private val service: AapService) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val scanning = AtomicBoolean(false)

    /** Starts one scan pass; false when one is already running. */
    fun startScan(): Boolean {
        if (!scanning.compareAndSet(false, true)) return false
        scope.launch {
            val host = service.settings.wirelessPhoneHost
            val socket = if (host.isEmpty()) null
                else runCatching { Socket().apply { connect(InetSocketAddress(host, PORT), PROBE_TIMEOUT_MS) } }.getOrNull()
            scanning.set(false)
            when {
                host.isEmpty() -> AppLog.i("NetworkDiscovery: no phone address configured")
                socket == null -> {
                    AppLog.i("NetworkDiscovery: no head-unit server at $host:$PORT")
                    service.restartDiscoveryAfter(RETRY_MS)
                }
                else -> service.connectFoundService(socket, host)
            }
        }
        return true
    }

    private companion object {
        const val PORT = 5277
        const val PROBE_TIMEOUT_MS = 1_000
        const val RETRY_MS = 5_000L
    }
}
