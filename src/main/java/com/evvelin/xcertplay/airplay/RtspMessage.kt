package com.evvelin.xcertplay.airplay

import java.net.ProtocolException

/** RTSP control messages: framing of requests in a byte stream. */
object RtspMessage {
    class Request(
        val method: String,
        val uri: String,
        val headers: Map<String, String>,
        val body: ByteArray,
    )

    /**
     * [consumed] bytes held whole [messages]; [needed] is the buffered size (from the buffer start)
     * a partly received body needs, or -1 when more header bytes are awaited.
     */
    class Scan(val consumed: Int, val needed: Int, val messages: List<Request>)

    @Throws(ProtocolException::class)
    fun scan(buf: ByteArray, size: Int): Scan {
        val messages = ArrayList<Request>()
        var at = 0
        while (at < size) {
            val headerEnd = indexOfBlankLine(buf, at, size) ?: return Scan(at, -1, messages)
            val lines = String(buf, at, headerEnd - at, Charsets.ISO_8859_1).split("\r\n")
            val start = lines.first().split(' ')
            if (start.size < 3 || !start[2].startsWith("RTSP/")) {
                throw ProtocolException("bad RTSP request line: ${lines.first().take(80)}")
            }
            val headers = LinkedHashMap<String, String>()
            for (line in lines.drop(1)) {
                val colon = line.indexOf(':')
                if (colon <= 0) throw ProtocolException("bad RTSP header: ${line.take(80)}")
                headers[line.substring(0, colon).trim()] = line.substring(colon + 1).trim()
            }
            val length = headers.entries.firstOrNull { it.key.equals("Content-Length", true) }?.value
                ?.let { it.toIntOrNull()?.takeIf { n -> n >= 0 } ?: throw ProtocolException("bad Content-Length $it") }
                ?: 0
            val bodyStart = headerEnd + 4
            if (length > Int.MAX_VALUE - bodyStart) throw ProtocolException("bad Content-Length $length")
            if (bodyStart + length > size) return Scan(at, bodyStart + length, messages)
            messages += Request(start[0], start[1], headers, buf.copyOfRange(bodyStart, bodyStart + length))
            at = bodyStart + length
        }
        return Scan(at, -1, messages)
    }

    private fun indexOfBlankLine(buf: ByteArray, from: Int, size: Int): Int? {
        for (i in from..size - 4) {
            if (buf[i] == '\r'.code.toByte() && buf[i + 1] == '\n'.code.toByte() &&
                buf[i + 2] == '\r'.code.toByte() && buf[i + 3] == '\n'.code.toByte()
            ) return i
        }
        return null
    }
}
