package com.evvelin.xcertplay.orchestration

import com.evvelin.xcertplay.transport.BlockingDuplexByteStream

/**
 * An opt-in diagnostic that copies CarPlay-related lines from the iPhone's
 * system log relay into the connection log.
 */
internal object PhoneSyslogCapture {
    /** Capture for two minutes at most. */
    private const val CAPTURE_NANOS = 120_000_000_000L

    /** Only lines plausibly about CarPlay. */
    private val RELEVANT = Regex(
        """ (accessoryd|ACCCarPlayService|iap2d|CarPlay)([\[(])""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Start capturing if [wanted]. A relay that cannot be opened is logged rather
     * than thrown; the capture itself runs on a daemon thread.
     */
    fun start(
        wanted: Boolean,
        open: () -> BlockingDuplexByteStream,
        isClosed: () -> Boolean,
        log: (String) -> Unit,
    ) {
        if (!wanted) return
        // If the relay cannot be opened, no thread starts and the error message is only logged.
        val relay = try {
            open()
        } catch (e: Exception) {
            log("phone authentication diagnostics unavailable: ${e.message}")
            return
        }
        // A daemon thread, so a capture still running does not keep the process alive.
        Thread({
            try {
                copy(relay = relay, isClosed = isClosed, log = log)
                log("phone authentication diagnostic capture ended")
            } catch (e: Exception) {
                log("phone authentication diagnostic capture ended: ${e.javaClass.simpleName}")
            }
        }, "carplay-lab-phone-diagnostics").apply { isDaemon = true }.start()
        log("phone authentication diagnostic capture started")
    }

    internal fun copy(
        relay: BlockingDuplexByteStream,
        isClosed: () -> Boolean,
        log: (String) -> Unit,
    ) {
        // `use` closes the relay whichever way the loop ends, including on an exception.
        relay.use {
            // The deadline is fixed once, at 120 s, and is rechecked only after each recv returns.
            val deadline = System.nanoTime() + CAPTURE_NANOS
            val line = StringBuilder()
            while (!isClosed() && System.nanoTime() < deadline) {
                // A null result loops again so isClosed and the deadline are rechecked; an empty
                // array ends the capture.
                val bytes = relay.recv(8192, 1000) ?: continue
                if (bytes.isEmpty()) break
                // NUL separates lines just like a newline.
                for (ch in String(bytes).replace('\u0000', '\n')) {
                    if (ch == '\n') {
                        // Only completed lines are tested; each one logged is cut to 2000
                        // characters.
                        if (RELEVANT.containsMatchIn(line)) {
                            log("PHONE ${line.toString().take(2000)}")
                        }
                        line.setLength(0)
                    } else {
                        line.append(ch)
                    }
                }
                // Bound the partial line too, for a stream that never terminates one.
                if (line.length > 65536) line.setLength(0)
            }
        }
    }
}
