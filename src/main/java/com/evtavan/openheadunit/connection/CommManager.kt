package com.evtavan.openheadunit.connection

import android.content.Context
import android.os.SystemClock
import com.evtavan.openheadunit.aap.AapMessage
import com.evtavan.openheadunit.aap.AapNavigationHelper
import com.evtavan.openheadunit.aap.HandshakeFrameReader
import com.evtavan.openheadunit.aap.HandshakeMessagePolicy
import com.evtavan.openheadunit.aap.J8NavTrace
import com.evtavan.openheadunit.aap.protocol.proto.MediaPlayback
import com.evtavan.openheadunit.decoder.VideoDecoder
import com.evtavan.openheadunit.utils.AppLog
import com.evtavan.openheadunit.utils.Settings
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One Android Auto session over a byte stream: version exchange, then the channels the engine
 * uses (video, navigation, media, control) in cleartext frames of [AapMessage].
 */
class CommManager(
    private val context: Context,
    private val settings: Settings,
    private val videoDecoder: VideoDecoder,
) {
    sealed class ConnectionState {
        data class Disconnected(val isClean: Boolean = false, val isUserExit: Boolean = false) : ConnectionState()
        data object Connecting : ConnectionState()
        data object Connected : ConnectionState()
        data object HandshakeComplete : ConnectionState()
        data object TransportStarted : ConnectionState()
        data class Error(val message: String) : ConnectionState()
    }

    private val state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected(isClean = true))
    val connectionState: StateFlow<ConnectionState> = state

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** The byte stream under the session: a TCP socket or a USB accessory connection. */
    private class Link(
        val receive: (ByteArray, Int, Int) -> Int,
        val write: (ByteArray) -> Unit,
        val close: () -> Unit,
        val isOpen: () -> Boolean,
    )

    @Volatile private var link: Link? = null
    private var reader: HandshakeFrameReader? = null
    @Volatile private var closing = false

    val navigation = AapNavigationHelper(context)

    /** Receives the phone's now-playing metadata (on the reading thread). */
    @Volatile var onMediaMetadata: ((MediaPlayback.MediaMetaData) -> Unit)? = null

    val isConnected: Boolean get() = link?.isOpen?.invoke() == true

    /** A session is being set up or is live. */
    fun isBusy(): Boolean = state.value.let { it !is ConnectionState.Disconnected && it !is ConnectionState.Error }

    suspend fun connect(host: String, port: Int) = withContext(Dispatchers.IO) {
        state.value = ConnectionState.Connecting
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
        } catch (e: IOException) {
            AppLog.w("CommManager: connect to $host:$port failed: ${e.message}")
            state.value = ConnectionState.Error("Connect to $host:$port failed: ${e.message}")
            return@withContext
        }
        connect(socket)
    }

    suspend fun connect(socket: Socket) = withContext(Dispatchers.IO) {
        socket.tcpNoDelay = true
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        val link = Link(
            receive = { buf, len, timeout ->
                try {
                    socket.soTimeout = timeout.coerceAtLeast(1)
                    input.read(buf, 0, len)
                } catch (e: SocketTimeoutException) {
                    0
                }
            },
            write = { output.write(it); output.flush() },
            close = { socket.close() },
            isOpen = { socket.isConnected && !socket.isClosed },
        )
        handshake(link, "wifi")
    }

    /** A session over USB in accessory mode. */
    suspend fun connect(connection: AccessoryConnection) = withContext(Dispatchers.IO) {
        state.value = ConnectionState.Connecting
        if (!connection.connect()) {
            state.value = ConnectionState.Error("USB accessory connection failed")
            return@withContext
        }
        val link = Link(
            receive = { buf, len, timeout -> connection.recvBlocking(buf, len, timeout, false) },
            write = { bytes ->
                if (connection.sendBlocking(bytes, bytes.size, SEND_TIMEOUT_MS) < 0) throw IOException("USB send failed")
            },
            close = { connection.disconnect() },
            isOpen = { connection.isConnected },
        )
        handshake(link, "usb")
    }

    private fun handshake(link: Link, type: String) {
        closing = false
        this.link = link
        val frames = HandshakeFrameReader(now = { SystemClock.elapsedRealtime() }, receive = link.receive)
        reader = frames
        settings.lastConnectionType = type
        state.value = ConnectionState.Connected
        try {
            repeat(HandshakeMessagePolicy.versionRequests(isUsb = type == "usb")) {
                send(AapMessage(AapMessage.CHANNEL_CONTROL, AapMessage.TYPE_VERSION_REQUEST, VERSION))
            }
            val deadline = SystemClock.elapsedRealtime() + HANDSHAKE_TIMEOUT_MS
            while (true) {
                val frame = frames.readFrame(deadline) ?: throw IOException("no version response")
                if (HandshakeMessagePolicy.isLateVersionResponse(frame)) break
            }
            AppLog.i("CommManager: handshake complete over $type")
            state.value = ConnectionState.HandshakeComplete
        } catch (e: IOException) {
            close()
            state.value = ConnectionState.Error("Handshake failed: ${e.message}")
        }
    }

    /** Starts the transport: reads and dispatches the phone's messages until the link ends. */
    @Synchronized
    fun startReading() {
        val frames = reader ?: return
        val own = link ?: return
        if (state.value !is ConnectionState.HandshakeComplete) return
        state.value = ConnectionState.TransportStarted
        scope.launch {
            try {
                while (true) {
                    val frame = frames.readFrame(Long.MAX_VALUE) ?: break
                    if (HandshakeMessagePolicy.isTerminalResponse(frame)) {
                        AppLog.i("CommManager: the phone ended the session")
                        closing = true
                        break
                    }
                    dispatch(AapMessage.fromFrame(frame))
                }
            } catch (e: Exception) {
                AppLog.w("CommManager: link lost: ${e.message}")
            }
            synchronized(this@CommManager) {
                // A user disconnect or a newer session has already moved on.
                if (link !== own) return@launch
                val ended = ConnectionState.Disconnected(isClean = closing)
                close()
                state.value = ended
            }
        }
    }

    private fun dispatch(message: AapMessage) {
        J8NavTrace.phone.accept(message)
        when (message.channel) {
            AapMessage.CHANNEL_VIDEO ->
                if (message.type == AapMessage.TYPE_VIDEO_DATA) videoDecoder.decode(message.data, message.dataOffset, message.size - message.dataOffset)
            AapMessage.CHANNEL_NAVIGATION -> navigation.onMessage(message.type, message.payload)
            AapMessage.CHANNEL_MEDIA ->
                if (message.type == AapMessage.TYPE_MEDIA_METADATA) onMediaMetadata?.invoke(MediaPlayback.MediaMetaData.parseFrom(message.payload))
            else -> AppLog.d("CommManager: ignoring channel ${message.channel} type ${message.type}")
        }
    }

    fun send(message: AapMessage) {
        val out = link ?: return
        try {
            synchronized(out) { out.write(message.toFrame()) }
        } catch (e: IOException) {
            AppLog.w("CommManager: send failed: ${e.message}")
        }
    }

    /** Audio gains come from the volume offsets; the phone is told nothing, playback applies them. */
    fun updateAudioGains() {
        AppLog.i("CommManager: audio gains media=${settings.prefs.getInt("media-volume-offset", 0)} navigation=${settings.prefs.getInt("navigation-volume-offset", 0)}")
    }

    fun requestClusterKeyframe() = send(AapMessage(AapMessage.CHANNEL_VIDEO, AapMessage.TYPE_KEYFRAME_REQUEST, byteArrayOf(1)))

    /** A key press for the phone (press and release). */
    fun sendKey(keyCode: Int) = send(AapMessage(AapMessage.CHANNEL_INPUT, AapMessage.TYPE_INPUT_KEY, byteArrayOf((keyCode shr 8).toByte(), keyCode.toByte())))

    fun sendToggleVoiceAssistant() = send(AapMessage(AapMessage.CHANNEL_CONTROL, AapMessage.TYPE_VOICE, byteArrayOf(1)))

    /** Ends the session: says bye to the phone and closes the link. */
    @Synchronized
    fun disconnect(userExit: Boolean) {
        if (link == null) return
        send(AapMessage(AapMessage.CHANNEL_CONTROL, AapMessage.TYPE_BYEBYE, byteArrayOf(0)))
        close()
        state.value = ConnectionState.Disconnected(isClean = true, isUserExit = userExit)
    }

    private fun close() {
        closing = true
        runCatching { link?.close?.invoke() }
        link = null
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 5_000
        const val HANDSHAKE_TIMEOUT_MS = 10_000L
        const val SEND_TIMEOUT_MS = 1_000
        /** Protocol version 1.7. */
        val VERSION = byteArrayOf(0, 1, 0, 7)
    }
}
