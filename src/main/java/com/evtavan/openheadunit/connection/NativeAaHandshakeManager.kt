package com.evtavan.openheadunit.connection

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.SystemClock
import com.evtavan.openheadunit.HostIntegration
import com.evtavan.openheadunit.utils.AppLog
import com.evtavan.openheadunit.utils.BluetoothHelper
import com.evtavan.openheadunit.utils.Settings
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Native wireless Android Auto over Bluetooth: listens on the AA RFCOMM UUID and, for each phone
 * that comes in, hands over where to reach the head unit and the Wi-Fi it has to join.
 *
 * RFCOMM messages are [length16][type16][payload]: the head unit sends WIFI_START_REQUEST (its
 * address and port), the phone asks WIFI_INFO_REQUEST, the head unit answers WIFI_INFO_RESPONSE
 * (ssid, password, bssid) and the phone reports WIFI_CONNECTION_STATUS.
 */
class NativeAaHandshakeManager(val context: Context, val settings: Settings, private val serverPort: Int) {

    class ProtobufMessage(val type: Int, val payload: ByteArray)

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile var isRunning = false
        private set
    @Volatile var listenerGeneration = 0
        private set
    @Volatile var aaServerSocket: BluetoothServerSocket? = null
    val extraAaServerSockets: MutableCollection<BluetoothServerSocket> = CopyOnWriteArrayList()
    @Volatile var aaListenersClosedForSession = false
        private set
    @Volatile var listenerReopenAttempts = 0
    @Volatile var aaAcceptCount = 0
        private set
    /** Whether this unit answers the phone's hands-free link itself. */
    @Volatile var standingInForHfp = false
    private var backedOffUntil = 0L

    private val adapter: BluetoothAdapter? get() = context.getSystemService(BluetoothManager::class.java)?.adapter

    val localRadioName: String
        get() = try { adapter?.name ?: "none" } catch (e: SecurityException) { "hidden" }

    /** Opens the AA listener on the primary radio. */
    fun start() {
        val bt = adapter
        if (bt == null || !bt.isEnabled) {
            HostIntegration.engineEvent(context, HostIntegration.EngineEvent.BLUETOOTH_UNAVAILABLE)
            return
        }
        isRunning = true
        aaListenersClosedForSession = false
        val generation = ++listenerGeneration
        scope.launch { aaAcceptLoop(bt, generation, this@NativeAaHandshakeManager) }
    }

    fun stop() {
        isRunning = false
        closeListeners()
    }

    private fun closeListeners() {
        runCatching { aaServerSocket?.close() }
        aaServerSocket = null
        extraAaServerSockets.forEach { runCatching { it.close() } }
        extraAaServerSockets.clear()
    }

    /** The primary listener died while running: reopen it a few times, then give up. */
    fun onListenerLost(serverSocket: BluetoothServerSocket?, failed: Boolean) {
        runCatching { serverSocket?.close() }
        if (!failed || !AaListenerRecoveryPolicy.mayReopen(adapter?.isEnabled == true, listenerReopenAttempts)) return
        listenerReopenAttempts++
        scope.launch {
            delay(AaListenerRecoveryPolicy.REOPEN_DELAY_MS)
            if (isRunning) adapter?.let { bt -> aaAcceptLoop(bt, listenerGeneration, this@NativeAaHandshakeManager) }
        }
    }

    /** Turns a phone away while handshakes are backed off after failures. */
    fun refuseWhileBackedOff(socket: BluetoothSocket): Boolean {
        if (SystemClock.elapsedRealtime() >= backedOffUntil) return false
        HostIntegration.engineEvent(context, HostIntegration.EngineEvent.HANDSHAKE_BACKOFF, "peer=${socket.remoteDevice.address}")
        runCatching { socket.close() }
        return true
    }

    /** Open the hands-free link ourselves unless the phone already has one with this unit. */
    fun shouldInitiateSlc(standingIn: Boolean, device: BluetoothDevice): Boolean =
        standingIn && BluetoothHelper.deviceConnectionState(device) != true

    fun readProtobuf(input: DataInputStream): ProtobufMessage {
        val length = input.readUnsignedShort()
        val type = input.readUnsignedShort()
        val payload = ByteArray(length).also { input.readFully(it) }
        return ProtobufMessage(type, payload)
    }

    private fun write(output: DataOutputStream, type: Int, payload: String) {
        val bytes = payload.toByteArray()
        synchronized(output) {
            output.writeShort(bytes.size)
            output.writeShort(type)
            output.write(bytes)
            output.flush()
        }
    }

    suspend fun handleHandshake(link: HandshakeLink, radioName: String) {
        aaAcceptCount++
        HostIntegration.engineEvent(context, HostIntegration.EngineEvent.BT_CHANNEL_ACCEPTED, "peer=${link.peerAddress};radio=$radioName")
        val out = DataOutputStream(link.output)
        val inbound = Channel<ProtobufMessage>(Channel.UNLIMITED)
        val reader = scope.launch { readInbound(this, inbound, DataInputStream(link.input)) }
        try {
            write(out, WIFI_START_REQUEST, "ip=${localAddress()};port=$serverPort")
            val done = withTimeoutOrNull(HANDSHAKE_TIMEOUT_MS) {
                for (message in inbound) {
                    when (message.type) {
                        WIFI_INFO_REQUEST -> {
                            write(out, WIFI_INFO_RESPONSE, "ssid=${settings.hotspotSsid};password=${settings.hotspotPassword};bssid=${settings.staticBSSID ?: ""}")
                            HostIntegration.engineEvent(context, HostIntegration.EngineEvent.CREDENTIALS_SENT)
                        }
                        WIFI_CONNECTION_STATUS -> {
                            HostIntegration.engineEvent(context, HostIntegration.EngineEvent.PHONE_WIFI_STATUS, String(message.payload))
                            return@withTimeoutOrNull true
                        }
                    }
                }
                false
            }
            if (done == true) {
                aaListenersClosedForSession = true
                closeListeners()
            } else {
                backedOffUntil = SystemClock.elapsedRealtime() + BACKOFF_MS
                HostIntegration.engineEvent(context, HostIntegration.EngineEvent.LINK_READ_TIMEOUT, "peer=${link.peerAddress}")
            }
        } catch (e: Exception) {
            AppLog.w("NativeAA: handshake with ${link.peerAddress} failed: ${e.message}")
        } finally {
            reader.cancel()
            runCatching { link.close() }
        }
    }

    private fun localAddress(): String = settings.prefs.getString("wifi-direct-group-ip", null) ?: "192.168.49.1"

    companion object {
        val AA_UUID: UUID = UUID.fromString("4de17a00-52cb-11e6-bdf4-0800200c9a66")

        const val WIFI_START_REQUEST = 1
        const val WIFI_INFO_REQUEST = 2
        const val WIFI_INFO_RESPONSE = 3
        const val WIFI_CONNECTION_STATUS = 6
        private const val HANDSHAKE_TIMEOUT_MS = 30_000L
        private const val BACKOFF_MS = 5_000L

        /** The host forced native Bluetooth over an external module ("carlink-external-bt-override"). */
        fun externalBtOverridden(context: Context): Boolean =
            context.getSharedPreferences(Settings.FILE, Context.MODE_PRIVATE).getBoolean("carlink-external-bt-override", false)
    }
}
