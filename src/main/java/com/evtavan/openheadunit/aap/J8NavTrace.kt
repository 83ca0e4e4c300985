/*
 * Records navigation-channel frames as JSON lines on a single background writer thread. start
 * truncates the target and enables recording, accept filters and copies each frame under the
 * instance lock and queues one append per frame, and finish disables recording and waits for the
 * queue to drain. The lock guards the write budget, the pending count and the active flag, and a
 * halt records why recording stopped. selfTest runs the whole path on a temporary file.
 */
package com.evtavan.openheadunit.aap

import java.io.File
import java.util.concurrent.Executors

/** Bounded recorder of navigation-channel frames to a JSON-lines file. */
class J8NavTrace(private val source: String) {
        @Volatile
        var active = false
            private set

        private lateinit var file: File
        private var pending = 0
        private var used = 0

        @Volatile
        var written = 0
            private set
        @Volatile
        var note = ""
            private set
        private val writer = Executors.newSingleThreadExecutor()

        @Synchronized
        fun start(target: File) {
            // Starting while active or with appends still queued throws IllegalStateException, so
            // finish must complete first.
            check(active.not() && pending == 0)
            target.writeText("")
            file = target
            written = 0; used = 0; note = ""
            active = true
        }

        fun accept(message: AapMessage) {
            if (!active || message.channel != AapMessage.CHANNEL_NAVIGATION) return
            synchronized(this) {
                // Rechecked under the lock because finish or halt may have cleared the flag after
                // the unlocked check.
                if (!active) return
                val flags = message.flags.toInt() and 0xff
                // Bit 0 marks a first fragment whose payload starts at dataOffset; for example,
                // flags 11 has it set and flags 10 does not.
                val start = (flags and 1 != 0)
                val offset = if (start) message.dataOffset else 0
                val payloadBytes = message.size - offset
                if (offset < 0 || payloadBytes < 0 || message.size > message.data.size) {
                    halt("Некорректная длина кадра"); return
                }
                // The estimate is 220 bytes of JSON overhead plus two hex characters per byte, so
                // a 3-byte payload costs 226. Recording stops at 8 MiB or at 256 queued writes.
                val cost = 220L + payloadBytes * 2L
                if (used + cost > MAX_BYTES || pending >= 256) {
                    halt("Достигнут предел записи"); return
                }
                used += cost.toInt(); pending++
                val payload = message.data.copyOfRange(offset, message.size)
                val channel = message.channel
                val timestamp = System.currentTimeMillis()
                // Continuation fragments write a JSON null type.
                val type = if (start) message.type.toString() else "null"
                writer.execute {
                    try {
                        file.appendText(
                            """{"source":"$source","time_ms":$timestamp,"channel":$channel,"type":$type,"flags":$flags,"bytes":$payloadBytes,"payload_hex":"${payload.toHex()}"}""" + "\n",
                        )
                        written++
                    } catch (error: Exception) {
                        // A failed append halts recording, and the finally block still releases
                        // its pending slot.
                        synchronized(this) { halt("Ошибка записи: ${error.localizedMessage}") }
                    } finally {
                        synchronized(this) { pending-- }
                    }
                }
            }
        }

        private fun halt(reason: String) {
            active = false; note = reason
        }

        fun finish() {
            synchronized(this) { active = false }
            // The single thread runs tasks in order, so waiting on an empty task means every
            // earlier append has finished.
            writer.submit {}.get()
        }

        private fun ByteArray.toHex(): String {
            val alphabet = "0123456789abcdef"
            // Each byte becomes two lowercase digits, high nibble first, so 0xf8 becomes "f8".
            return buildString(size * 2) {
                for (value in this@toHex) {
                    val unsigned = value.toInt() and 0xff
                    append(alphabet[unsigned ushr 4]); append(alphabet[unsigned and 0x0f])
                }
            }
        }
        companion object {
        private const val MAX_BYTES = 8L * 1024 * 1024

        val phone = J8NavTrace("phone")

        /** Exercises exact file contents without requiring a connected Android Auto session. */
        fun selfTest(directory: File): Boolean {
            val trace = J8NavTrace("synthetic")
            val output = File.createTempFile("nav-test-", ".jsonl", directory)
            return try {
                trace.start(output)
                val data = byteArrayOf(0x80.toByte(), 0x06, 0xf8.toByte(), 0x07, 12, 0x63)
                // First fragment on the navigation channel; the payload follows the two type bytes.
                val header = AapMessage(AapMessage.CHANNEL_NAVIGATION, 11.toByte(), AapMessage.TYPE_NAV_STATE, 2, 5, data)
                // Only byte 4 changes between calls, so the lines end in 0c, 0b and 0a.
                for (value in 12 downTo 10) {
                    data[4] = value.toByte(); trace.accept(header)
                }
                // Another channel: must be ignored.
                trace.accept(AapMessage(6, 11.toByte(), 0, 2, 5, data))
                // Continuation fragment: no type, the whole payload is recorded.
                trace.accept(AapMessage(AapMessage.CHANNEL_NAVIGATION, 10.toByte(), 0, 2, 1, byteArrayOf(0x55)))
                trace.finish()
                val lines = output.readLines()
                // The other-channel frame adds no line, and the continuation frame records its
                // whole payload as "55".
                val expected = listOf("f8070c", "f8070b", "f8070a", "55")
                lines.size == expected.size &&
                    lines.zip(expected).all { (line, payload) ->
                        line.contains("\"synthetic\"") && line.endsWith("\"$payload\"}")
                    } &&
                    lines.last().contains("\"type\":null")
            } finally {
                // Shutting down the executor stops its thread before the temporary file is
                // deleted.
                trace.finish(); trace.writer.shutdown(); output.delete()
            }
        }
    }
}
