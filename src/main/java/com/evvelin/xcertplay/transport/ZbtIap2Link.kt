package com.evvelin.xcertplay.transport

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * CarPlay over the stereo's Bluetooth module, reached through the module daemon on a loopback
 * TCP socket. This class owns the daemon's framing and exposes the module's CarPlay data channel
 * as a BluetoothRfcommSocketAccess.
 *
 * --- The wire protocol ---------------------------------------------------------------------
 *
 * TCP loopback, one frame each way:
 *
 *   header (16 bytes, big-endian):
 *     u32 0x0000FFFF   magic
 *     u32 0x00000101   version
 *     u32 msgId        u32 bodySize
 *   body: flat protobuf-style fields (tag = (field<<3)|wire, wire 0 varint / 2 length-delimited),
 *   parsed into [Fields].
 *
 * Client (us) handshake:
 *   1. send REQUEST_INIT (257, {1:1, 2:PHONE_TYPE_ANDROID_AUTO})
 *   2. send REQUEST_RECONN (276, {1:276, 2:1, 3:1})   ask for a reconnect
 * The daemon answers INIT_INFO (258) carrying {4:<module MAC>}.
 *
 * LINK_INFO2 (268) carries {7:<phone MAC>, 8:<phone name>, 2:<state>, 3:<type>}; a phone MAC may
 * come without separators and is shown with colons via [withColons]. With field 3 ==
 * PHONE_TYPE_ANDROID_AUTO and field 2 != 1 the phone counts as present.
 *
 * RFCOMM_DATA (261) bodies carry the raw data-channel bytes in both directions; empty bodies
 * from the daemon are dropped.
 */
class ZbtIap2Link private constructor(private val socket: Socket) : ModuleIap2Link {

    override fun moduleMacWithColons(): String? = moduleMac?.let { withColons(it) }
    /** Phone MAC (module form), learnt from field 7 of LINK_INFO2; null until seen. */
    @Volatile var phoneMac: String? = null
        private set
    @Volatile override var phoneName: String? = null
        private set
    /** The daemon's local (module) MAC from INIT_INFO. */
    @Volatile var moduleMac: String? = null
        private set

    override val access: BluetoothRfcommSocketAccess = object : BluetoothRfcommSocketAccess {
        override fun inputStream(): InputStream = input
        override fun outputStream(): OutputStream = output
        override fun close() = this@ZbtIap2Link.close()
    }

    private val phonePresent = CountDownLatch(1)
    private val answered = CountDownLatch(1)
    /** Non-empty RFCOMM_DATA bodies from the daemon, in arrival order. */
    private val incoming = LinkedBlockingQueue<ByteArray>()
    private val writeLock = Any()
    private val reader = Thread({ readLoop() }, "zbt-iap2-reader").apply { isDaemon = true }
    @Volatile private var closed = false

    /**
     * Blocks until the module reports a phone, re-sending the reconnect request up to
     * [MAX_REWAKES] times while waiting. Throws [IOException] if the daemon does not answer in
     * time or the link closed while waiting.
     */
    override fun awaitPhone(timeoutMillis: Long, rewakeMillis: Long): Boolean {
        // Also released by the reader's finally block, so a dead daemon ends this wait at once
        // instead of after the full timeout.
        if (!answered.await(ANSWER_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS))
            throw IOException("the stereo's Bluetooth module did not answer; another app may be using it")
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        var rewakes = 0
        while (true) {
            val remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
            if (remaining <= 0) return false
            // After MAX_REWAKES resends the rest of the time is waited in one piece. With a
            // timeout of 20000 and rewakeMillis of 6000, it waits 6000 three times with a resend
            // after each, then waits the last 2000 without one.
            val window = if (rewakes < MAX_REWAKES) minOf(remaining, rewakeMillis) else remaining
            if (phonePresent.await(window, TimeUnit.MILLISECONDS)) break
            // A window equal to the remaining time ends at the deadline, so there is nothing left
            // to resend for. The next pass returns false.
            if (rewakes >= MAX_REWAKES || window >= remaining) continue
            rewakes++
            runCatching { sendReconnect() }
        }
        // The reader also releases phonePresent when it exits, so a successful await can mean the
        // link died rather than that a phone appeared.
        if (closed) throw IOException("the module daemon closed the CarPlay channel")
        return true
    }

    override fun close() {
        closed = true
        runCatching { socket.close() }
    }

    // --- BluetoothRfcommSocketAccess view ------------------------------------------------------
    //
    // The daemon speaks in discrete RFCOMM_DATA messages, so [input] hands the *contents* of
    // successive messages in order, and [output] wraps outgoing bytes as such messages of at most
    // MAX_CHUNK bytes. Closing this access closes the link.

    private val input = object : InputStream() {
        private var chunk = ByteArray(0)
        private var at = 0

        override fun read(): Int {
            val one = ByteArray(1)
            // Masking keeps byte values in 0..255 so they never collide with the -1 end-of-stream
            // marker.
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            while (at >= chunk.size) {
                // Queued bodies are still handed out after close. End of stream is reported only
                // once the queue is empty.
                if (closed && incoming.isEmpty()) return -1
                // The short poll lets a blocked read notice close within about 200 ms.
                val next = incoming.poll(200, TimeUnit.MILLISECONDS) ?: continue
                chunk = next
                at = 0
            }
            val n = minOf(len, chunk.size - at)
            System.arraycopy(chunk, at, b, off, n)
            at += n
            return n
        }
    }

    private val output = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            var at = off
            while (at < off + len) {
                val n = minOf(MAX_CHUNK, off + len - at)
                // Each slice becomes its own RFCOMM_DATA frame. For example, 2000 bytes go out as
                // frames of 960, 960 and 80 bytes.
                send(RFCOMM_DATA, b.copyOfRange(at, at + n))
                at += n
            }
        }
    }

    // --- wire I/O -----------------------------------------------------------------------------

    private fun send(msgId: Int, body: ByteArray) {
        // Output writes and reconnect requests from awaitPhone can come from different threads.
        // The lock keeps each header and its body together on the socket.
        synchronized(writeLock) {
            if (closed) throw IOException("the module CarPlay channel is closed")
            val out = socket.getOutputStream()
            out.write(header(msgId, body.size) + body)
            out.flush()
        }
    }

    private fun sendReconnect() =
        send(REQUEST_RECONN, varintField(1, REQUEST_RECONN) + varintField(2, 1) + varintField(3, 1))

    /** Reader thread: parses frames, latches presence, relays data messages. Any failure closes. */
    private fun readLoop() {
        try {
            val data = DataInputStream(socket.getInputStream())
            val head = ByteArray(HEADER_SIZE)
            while (!closed) {
                data.readFully(head)
                val magic = readInt(head, 0)
                val msgId = readInt(head, 8)
                val size = readInt(head, 12)
                // A bad header leaves no way to find the next frame boundary, so the link is
                // dropped. The size check also runs before allocating, capping a body at 1 MiB.
                if (magic != MAGIC || size !in 0..MAX_BODY)
                    throw IOException("ZBT frame sync lost (magic=$magic size=$size)")
                val body = ByteArray(size).also { data.readFully(it) }
                when (msgId) {
                    RFCOMM_DATA -> {
                        // The queue is unbounded, so put never blocks the reader.
                        if (body.isNotEmpty()) incoming.put(body)
                    }
                    INIT_INFO -> {
                        parse(body)?.strings?.get(4)?.let { moduleMac = it }
                        // Released even if the body does not parse; the daemon has answered either
                        // way.
                        answered.countDown()
                    }
                    LINK_INFO2 -> {
                        // A malformed LINK_INFO2 is skipped and the link stays open.
                        val f = parse(body) ?: continue
                        // Empty values do not overwrite an address or name learnt earlier.
                        f.strings[7]?.takeIf { it.isNotEmpty() }?.let { phoneMac = it }
                        f.strings[8]?.takeIf { it.isNotEmpty() }?.let { phoneName = it }
                        val androidAuto = f.varints[3] == PHONE_TYPE_ANDROID_AUTO
                        // A missing field 2 reads as null and so counts as present. A missing
                        // field 3 does not.
                        if (androidAuto && f.varints[2] != 1L) {
                            // Publish the phone's address and name, then wake presence.
                            phoneMac?.let { ModuleIap2Route.lastPhone = withColons(it) to phoneName }
                            phonePresent.countDown()
                        }
                    }
                }
            }
        } catch (_: Exception) {
            // daemon went away or link is being closed — fall through and unblock the waiters
        } finally {
            // Marks the link closed and releases both latches so no waiter blocks on a reader that
            // has stopped.
            closed = true
            answered.countDown()
            phonePresent.countDown()
        }
    }

    class Fields(
        val varints: Map<Int, Long>,
        val strings: Map<Int, String>,
    )

    companion object {
        private const val CONNECT_TIMEOUT_MILLIS = 4000
        /** How long to wait for INIT_INFO before treating the daemon as absent. */
        private const val ANSWER_TIMEOUT_MILLIS = 3_000L
        const val HEADER_SIZE = 16
        const val MAGIC = 0x0000FFFF
        private const val VERSION = 0x00000101
        private const val MAX_BODY = 1 shl 20
        private const val MAX_CHUNK = 960
        /** Default pause between reconnect requests while waiting for the phone. */
        const val REWAKE_MILLIS = 6_000L
        const val MAX_REWAKES = 3

        /**
         * Opens the daemon's loopback socket, starts the reader and sends the INIT and reconnect
         * requests. Throws [IOException] when no daemon listens or the handshake cannot be sent.
         * A daemon that does *not* answer becomes an error at [awaitPhone], not here.
         */
        fun open(host: String = "127.0.0.1", port: Int = 3152): ZbtIap2Link {
            val socket = Socket()
            try {
                socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS)
                socket.tcpNoDelay = true
            } catch (e: Exception) {
                runCatching { socket.close() }
                throw IOException("no Bluetooth module daemon on $host:$port: ${e.message}", e)
            }
            val link = ZbtIap2Link(socket)
            // The reader must be running before awaitPhone, because it alone releases answered. If
            // the handshake send fails, close ends the reader through the socket.
            link.reader.start()
            val type = PHONE_TYPE_ANDROID_AUTO.toInt()
            try {
                link.send(
                    REQUEST_INIT,
                    varintField(1, 1) + varintField(2, type),
                )
                link.sendReconnect()
            } catch (e: IOException) {
                link.close()
                throw e
            }
            return link
        }

        const val REQUEST_INIT = 257
        const val RFCOMM_DATA = 261
        const val REQUEST_RECONN = 276
        const val INIT_INFO = 258
        const val LINK_INFO2 = 268
        const val PHONE_TYPE_ANDROID_AUTO = 1L

        /** 16-byte ZBT header: magic, version, msgId, bodySize (big-endian). */
        fun header(msgId: Int, bodySize: Int): ByteArray {
            val h = ByteArray(HEADER_SIZE)
            put(h, 0, MAGIC); put(h, 4, VERSION); put(h, 8, msgId); put(h, 12, bodySize)
            return h
        }

        fun varintField(field: Int, value: Int): ByteArray =
            varint(((field shl 3)).toLong()) + varint(value.toLong() and 0xFFFFFFFFL)

        private fun varint(value: Long): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            var v = value
            do {
                // ushr lets negative values terminate after at most 10 bytes.
                var b = (v and 0x7F).toInt(); v = v ushr 7
                if (v != 0L) b = b or 0x80
                out.write(b)
            } while (v != 0L)
            return out.toByteArray()
        }

        /**
         * varint field -> [Fields.varints], length-delimited -> [Fields.strings] (UTF-8).
         * Returns null on truncated input or any other wire type.
         */
        internal fun parse(body: ByteArray): Fields? {
            val varints = HashMap<Int, Long>()
            val strings = HashMap<Int, String>()
            var i = 0
            fun readVarint(): Long? {
                var result = 0L; var shift = 0
                // Caps a varint at 10 bytes. A longer run, or input that ends mid-varint, yields
                // null.
                while (i < body.size && shift <= 63) {
                    val byte = body[i].toInt() and 0xFF; i++
                    result = result or ((byte and 0x7F).toLong() shl shift)
                    if (byte and 0x80 == 0) return result
                    shift += 7
                }
                return null
            }
            while (i < body.size) {
                val tag = readVarint() ?: return null
                val field = (tag ushr 3).toInt()
                when ((tag and 0x7).toInt()) {
                    0 -> { varints[field] = readVarint() ?: return null }
                    2 -> {
                        val len = readVarint() ?: return null
                        // Compared as a Long before toInt, so an oversized length cannot wrap into
                        // a valid-looking Int.
                        if (len < 0 || len > body.size - i) return null
                        // A repeated field keeps its last value.
                        strings[field] = String(body, i, len.toInt(), Charsets.UTF_8); i += len.toInt()
                    }
                    else -> return null
                }
            }
            return Fields(varints, strings)
        }

        private fun put(b: ByteArray, at: Int, v: Int) {
            b[at] = (v ushr 24).toByte(); b[at + 1] = (v ushr 16).toByte()
            b[at + 2] = (v ushr 8).toByte(); b[at + 3] = v.toByte()
        }

        private fun readInt(b: ByteArray, at: Int): Int =
            ((b[at].toInt() and 0xFF) shl 24) or ((b[at + 1].toInt() and 0xFF) shl 16) or
                ((b[at + 2].toInt() and 0xFF) shl 8) or (b[at + 3].toInt() and 0xFF)

        /** Upper-cases a MAC, inserting colons into the module's 12-digit form. */
        fun withColons(mac: String): String =
            if (mac.length == 12 && ':' !in mac)
                mac.chunked(2).joinToString(":").uppercase()
            else mac.uppercase()
    }
}
