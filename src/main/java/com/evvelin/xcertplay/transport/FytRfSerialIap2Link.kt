/*
 * Carries an iAP2 byte stream over a line-based AT command port. A daemon reader thread parses
 * each two-letter reply, updates volatile link state and queues decoded `SI` payloads, while
 * writes are hex-encoded into `SG` commands. `awaitPhone` polls that state and pages the phone
 * with `SP` once its service list has settled or a grace period has passed; otherwise it
 * re-queries with `QI`. A shared monitor is notified after each handled reply and on close, so
 * waiters wake promptly, and `close` ends both the channel and the reader.
 */
package com.evvelin.xcertplay.transport

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * iAP2 link over the stereo's Bluetooth module command port (`/dev/rf_serial`). Asks the module to connect the
 * phone's iAP2 UUID, then carries that channel in the module's own hex `SG`/`SI` frames.
 */
internal class FytRfSerialIap2Link(
    private val input: InputStream,
    private val output: OutputStream,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
    private val onClose: () -> Unit = {},
) : ModuleIap2Link {

    @Volatile var moduleMac: String? = null
        private set
    @Volatile var phoneMac: String? = null
        private set
    @Volatile override var phoneName: String? = null
        private set

    // Set by `IB` and cleared by `IA`; paging is only attempted while it is true.
    @Volatile private var phoneUp = false
    @Volatile private var iap2Offered = false
    // Clock time of the last `IB`, which starts the services grace window.
    @Volatile private var phoneSeenAt = 0L
    // Set by `SV`; an `SS` or `IA` while it is up also marks the whole link closed.
    @Volatile private var channelUp = false
    @Volatile private var closed = false

    // UUIDs collected between `US` and `UE`, filled only through `handle`.
    private val services = ArrayList<String>()
    private val changed = Object()
    // Decoded `SI` payloads, consumed chunk by chunk by `rfcommInput`.
    private val incoming = LinkedBlockingQueue<ByteArray>()
    private val writeLock = Object()

    private val reader = Thread({ readLoop() }, "fyt-iap2-reader").apply { isDaemon = true }

    // The reader starts first so the replies to these queries are parsed as they arrive.
    fun start() {
        reader.start()
        command("VE")
        command("QN")
        command("QI")
    }

    override fun awaitPhone(timeoutMillis: Long, rewakeMillis: Long): Boolean {
        val deadline = clock() + timeoutMillis
        var lastQuery = clock()
        var lastPage = 0L
        var pages = 0
        while (!channelUp) {
            if (closed) throw IOException("the stereo's Bluetooth module port closed")
            val now = clock()
            if (now >= deadline) return false

            val mac = phoneMac
            // Example: `IB` at t=1000 with no iAP2 UUID in the service list allows paging from
            // t=4000.
            val servicesSettled = iap2Offered || now - phoneSeenAt >= SERVICES_GRACE_MILLIS
            val canPage = phoneUp && mac != null && servicesSettled
            // The first page goes out immediately and later ones at least `rewakeMillis` apart, up
            // to three in total. After that nothing more is sent and the loop only waits for `SV`
            // or the deadline.
            if (canPage && pages < MAX_DIALS && (pages == 0 || now - lastPage >= rewakeMillis)) {
                command("SP", mac + IAP2_UUID)
                lastPage = now
                pages++
            } else if (!canPage && now - lastQuery >= rewakeMillis) {
                command("QI")
                lastQuery = now
            }

            synchronized(changed) {
                if (!channelUp && !closed) {
                    // The wait is capped at 250 ms or the remaining time, and kept at least 1 ms
                    // because `wait(0)` would block with no timeout.
                    changed.wait(minOf(POLL_MILLIS, (deadline - now).coerceAtLeast(1L)))
                }
            }
        }
        return true
    }

    override val access = object : BluetoothRfcommSocketAccess {
        override fun inputStream(): InputStream = rfcommInput
        override fun outputStream(): OutputStream = rfcommOutput
        override fun close() = this@FytRfSerialIap2Link.close()
    }

    override fun moduleMacWithColons(): String? = moduleMac?.let(ZbtIap2Link.Companion::withColons)

    private val rfcommInput = object : InputStream() {
        private var chunk = ByteArray(0)
        private var at = 0

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            while (at >= chunk.size) {
                // Returns -1 only once closed and drained, so payloads queued before close are
                // still delivered.
                if (closed && incoming.isEmpty()) return -1
                // Keep waiting until bytes arrive or the link closes.
                val next = incoming.poll(200, TimeUnit.MILLISECONDS)
                if (next != null) { chunk = next; at = 0 }
            }
            // Returns at most the rest of the current chunk; e.g. with a 10-byte chunk and `len` 4
            // it returns 4, leaving 6 for the next read.
            val n = minOf(len, chunk.size - at)
            System.arraycopy(chunk, at, b, off, n)
            at += n
            return n
        }
    }

    private val rfcommOutput = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
        override fun write(b: ByteArray, off: Int, len: Int) {
            if (closed) throw IOException("the stereo's Bluetooth module channel is closed")
            var at = off
            while (at < off + len) {
                // Example: 250 bytes become `SG` frames of 100, 100 and 50 bytes, carried as 200,
                // 200 and 100 hex characters.
                val n = minOf(MAX_CHUNK, off + len - at)
                command("SG", hex(b, at, n))
                at += n
            }
        }
    }

    private fun command(code: String, data: String = "") {
        // Serialises whole command lines, since the caller's thread and the paging loop may write
        // concurrently.
        synchronized(writeLock) {
            output.write("AT#$code$data\r\n".toByteArray(Charsets.US_ASCII))
            output.flush()
        }
    }

    private fun readLoop() {
        try {
            // ISO-8859-1 maps each byte to exactly one char, so no input byte can fail to decode.
            BufferedReader(InputStreamReader(input, Charsets.ISO_8859_1)).use { reader ->
                while (!closed) {
                    val line = reader.readLine() ?: break
                    if (line.length >= 2) handle(line)
                }
            }
        } catch (_: IOException) {
            // A failing port ends the link like a closed one.
        } finally {
            // Any end of the loop (end of stream, I/O error or close) marks the link closed and
            // wakes waiters.
            closed = true
            signal()
        }
    }

    internal fun handle(line: String) {
        // The first two characters are the reply code and the trimmed remainder is its data;
        // unknown codes only trigger the signal.
        val code = line.substring(0, 2)
        val data = line.substring(2).trim()
        when (code) {
            "DB" -> moduleMac = data.uppercase()
            "JH" -> { phoneMac = data.uppercase(); remember() }
            "SA" -> { phoneName = data.ifEmpty { null }; remember() }
            "IB" -> { phoneUp = true; phoneSeenAt = clock() }
            "IA" -> { phoneUp = false; iap2Offered = false; if (channelUp) { channelUp = false; closed = true } }
            "US" -> services.clear()
            "UU" -> services.add(data)
            "UE" -> iap2Offered = services.any { it.equals(IAP2_UUID, ignoreCase = true) }
            "SV" -> channelUp = true
            "SS" -> { if (channelUp) { channelUp = false; closed = true } }
            "SI" -> unhex(data)?.takeIf { it.isNotEmpty() }?.let { incoming.put(it) }
        }
        signal()
    }

    private fun remember() {
        val mac = phoneMac ?: return
        // Recorded only once a phone MAC is known; the name may still be null.
        ModuleIap2Route.lastPhone = ZbtIap2Link.withColons(mac) to phoneName
    }

    private fun signal() { synchronized(changed) { changed.notifyAll() } }

    override fun close() {
        // Hang up an open channel before closing.
        if (channelUp) runCatching { command("SH") }
        channelUp = false
        closed = true
        signal()
        // Errors from the stream-closing callback are swallowed, so `close` does not throw.
        runCatching { onClose() }
    }

    companion object {
        const val DEVICE = "/dev/rf_serial"
        const val IAP2_UUID = "00000000DECAFADEDECADEAFDECACAFE"
        const val MAX_CHUNK = 100

        private const val POLL_MILLIS = 250L
        const val SERVICES_GRACE_MILLIS = 3_000L
        const val MAX_DIALS = 3

        fun open(path: String = DEVICE): FytRfSerialIap2Link {
            val file = File(path)
            // Each failure is reported as an `IOException` naming the path.
            if (!file.exists()) throw IOException("the stereo's Bluetooth module port $path is missing")
            val input = try {
                FileInputStream(file)
            } catch (exception: Exception) {
                throw IOException("the stereo's Bluetooth module port $path cannot be opened: ${exception.message}", exception)
            }
            val output = try {
                FileOutputStream(file)
            } catch (exception: Exception) {
                // The already-open input is released before rethrowing.
                runCatching { input.close() }
                throw IOException("the stereo's Bluetooth module port $path cannot be opened: ${exception.message}", exception)
            }
            return FytRfSerialIap2Link(input = input, output = output, onClose = {
                runCatching { output.close() }
                runCatching { input.close() }
            }).also { link ->
                try {
                    link.start()
                } catch (exception: IOException) {
                    // Release both streams when the initial queries cannot be written.
                    link.close()
                    throw exception
                }
            }
        }

        fun hex(b: ByteArray, off: Int, len: Int): String {
            val sb = StringBuilder(len * 2)
            for (i in off until off + len) {
                val v = b[i].toInt() and 0xFF
                // Each byte becomes two uppercase hex digits; e.g. 0x3C yields "3C".
                sb.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
            }
            return sb.toString()
        }

        fun unhex(s: String): ByteArray? {
            // Returns null for odd length or any non-hex character; e.g. "0aFF" gives bytes 0x0A
            // and 0xFF.
            if (s.length % 2 != 0) return null
            val out = ByteArray(s.length / 2)
            for (i in out.indices) {
                val hi = Character.digit(s[i * 2], 16)
                val lo = Character.digit(s[i * 2 + 1], 16)
                if (hi < 0 || lo < 0) return null
                out[i] = ((hi shl 4) or lo).toByte()
            }
            return out
        }

        private val HEX = "0123456789ABCDEF".toCharArray()
    }
}
