// Stand-in for an Android phone running Android Auto (its head-unit server on port 5277, or the
// far end of a USB accessory link). It answers the version request and, when told to, sends a
// video frame, now-playing metadata, navigation messages or bye-bye, or drops the link.
package com.evtavan.openheadunit.phone

import com.evtavan.openheadunit.aap.AapMessage
import com.google.protobuf.MessageLite
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class StandInPhone(private val input: InputStream, private val output: OutputStream, private val onClose: () -> Unit = {}) {
    @Volatile var versionRequests = 0
        private set
    val received = mutableListOf<AapMessage>()

    /** Answers the head unit until the link ends. */
    fun serve() = thread(name = "stand-in-phone") {
        val data = DataInputStream(input)
        try {
            while (true) {
                val header = ByteArray(4).also { data.readFully(it) }
                val body = ByteArray(((header[2].toInt() and 0xFF) shl 8) or (header[3].toInt() and 0xFF)).also { data.readFully(it) }
                val message = AapMessage.fromFrame(header + body)
                synchronized(received) { received += message }
                if (message.channel == AapMessage.CHANNEL_CONTROL && message.type == AapMessage.TYPE_VERSION_REQUEST) {
                    versionRequests++
                    send(AapMessage.CHANNEL_CONTROL, AapMessage.TYPE_VERSION_RESPONSE, byteArrayOf(0, 1, 0, 7, 0, 0))
                }
            }
        } catch (e: Exception) {
            // the head unit closed the link
        } finally {
            onClose()
        }
    }

    fun send(channel: Int, type: Int, payload: ByteArray) = synchronized(output) {
        output.write(AapMessage(channel, type, payload).toFrame())
        output.flush()
    }

    /** An H.264 access unit (SPS + IDR slice header, not a decodable picture). */
    fun sendVideoFrame() = send(AapMessage.CHANNEL_VIDEO, AapMessage.TYPE_VIDEO_DATA,
        byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0x1F, 0, 0, 0, 1, 0x65, 0x88.toByte(), 0x84.toByte()))

    fun sendMessage(channel: Int, type: Int, message: MessageLite) = send(channel, type, message.toByteArray())

    fun byeBye() = send(AapMessage.CHANNEL_CONTROL, AapMessage.TYPE_BYEBYE, byteArrayOf(0))

    /** Drops the link without a word, as a phone walking out of range. */
    fun drop() = onClose()

    companion object {
        const val PORT = 5277

        /** Listens on this machine's loopback port 5277 and answers the first head unit that dials in. */
        fun listen(onConnected: (StandInPhone) -> Unit): ServerSocket {
            val server = ServerSocket().apply {
                reuseAddress = true
                bind(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 1)
            }
            thread(name = "stand-in-phone-listener") {
                val socket: Socket = runCatching { server.accept() }.getOrNull() ?: return@thread
                val phone = StandInPhone(socket.getInputStream(), socket.getOutputStream()) { socket.close() }
                phone.serve()
                onConnected(phone)
            }
            return server
        }
    }
}
