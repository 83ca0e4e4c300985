package com.evtavan.openheadunit.connection

import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Runs the HFP Service-Level Connection over a BT RFComm channel, given as a pair
 * of byte streams.
 *
 * [initiate] is true => we open the SLC ourselves. false => we wait for the peer and
 * answer what it sends. Once the SLC is established an AT+CIND? keep-alive is polled.
 *
 * Runs until [isOpen] goes false, the input stream ends or the scope is cancelled.
 */
object HfpLink {

    /**
     * @param input  RFComm input stream
     * @param output RFComm output stream
     * @param initiate true if we open the SLC ourselves; false if the peer does.
     * @param isOpen predicate checking if the underlying channel is still open
     * @param progress shared progress/state
     * @param log optional line sink I/O trace
     * @param onEstablished optional hook fired once when the SLC is fully established
     */
    suspend fun serve(
        input: InputStream,
        output: OutputStream,
        initiate: Boolean,
        isOpen: () -> Boolean,
        progress: Progress = Progress(),
        log: (String) -> Unit = {},
        onEstablished: () -> Unit = {}
    ) = coroutineScope {
        val writeLock = Any() // serialise writes: our sends + the keep-alive
        var keepAlive: Job? = null

        try {
            if (initiate) {
                take(progress, writeLock, log, output, HfpSlcInitiator.open())
            }
            val buf = ByteArray(1024)
            while (isActive && isOpen()) {
                // Reading only when bytes are available keeps the loop from blocking, so isOpen
                // and cancellation are re-checked at least every 200 ms.
                if (input.available() > 0) {
                    val n = input.read(buf)
                    if (n == -1) break
                    // One read may hold several lines or a partial one; the whole chunk goes to
                    // onReceived.
                    val chunk = String(buf, 0, n, Charsets.US_ASCII)
                    HfpAtResponder.split(chunk).forEach { log("RX: $it") }
                    val step = HfpSlcInitiator.onReceived(progress.stage, chunk)
                    take(progress, writeLock, log, output, step)
                    // The null check makes onEstablished and the keep-alive start at most once,
                    // even if establishedNow repeats.
                    if (step.establishedNow && keepAlive == null) {
                        onEstablished()
                        // Start our own AT+CIND? keep-alive upon established
                        keepAlive = launch(CoroutineName("NativeAa-HfpKeepAlive")) {
                            while (isActive && isOpen()) {
                                write(writeLock, log, output, listOf(HfpSlcInitiator.command("AT+CIND?")))
                                delay(2000)
                            }
                        }
                    }
                }
                // Adaptive polling: fast while driving the SLC, slow when idle or established
                val stage = progress.stage
                delay(if (stage != HfpSlcInitiator.Stage.IDLE && stage != HfpSlcInitiator.Stage.ESTABLISHED) 50 else 200)
            }
        } finally {
            // Without this cancel, coroutineScope would wait on the keep-alive child after the
            // input ends, until isOpen goes false.
            keepAlive?.cancel()
        }
    }

    /** A live read of the HFP SLC — stage + how many commands it has written. */
    class Progress {
        /**
         * Volatile because other threads may read progress live.
         */
        @Volatile var stage: HfpSlcInitiator.Stage = HfpSlcInitiator.Stage.IDLE
        @Volatile var commandsSent: Int = 0
    }

    private fun write(lock: Any, log: (String) -> Unit, out: OutputStream, lines: List<String>) {
        // Skips the flush and an empty TX log line.
        if (lines.isEmpty()) return
        // Keeps keep-alive lines from interleaving with replies written from the read loop.
        synchronized(lock) {
            lines.forEach { out.write(it.toByteArray(Charsets.US_ASCII)) }
            out.flush()
        }
        log("TX: " + lines.joinToString("|") { it.trim() })
    }

    private fun take(p: Progress, lock: Any, log: (String) -> Unit, out: OutputStream, step: HfpSlcInitiator.Step) {
        p.stage = step.stage
        // Lines starting with "\r\n" are not counted, so commandsSent counts only our own
        // commands.
        p.commandsSent += step.writes.count { !it.startsWith("\r\n") }
        write(lock, log, out, step.writes)
    }
}
