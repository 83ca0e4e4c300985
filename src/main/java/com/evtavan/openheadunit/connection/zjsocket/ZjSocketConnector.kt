package com.evtavan.openheadunit.connection.zjsocket

import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Opens the handshake socket to the module, with a bounded wait for the connect.
 */
object ZjSocketConnector {

    /** Outcome of one connect attempt. `socket` is non-null exactly on success. */
    class Attempt(
        val outcome: ZjSocketPolicy.Outcome,
        val socket: LocalSocket?,
        val detail: String?,
    )

    /**
     * Connects to [path], giving up after [deadlineMs].
     *
     * The connect runs on a daemon thread and is awaited on a latch; a connect
     * that does not return before the deadline is closed and reported as timed
     * out, and its thread is left to finish (or fail) on its own.
     */
    fun connect(path: String, deadlineMs: Long = ZjSocketPolicy.CONNECT_DEADLINE_MS): Attempt {
        /**
         * Created outside the worker so the timeout path can close it.
         */
        val socket = LocalSocket()
        val failure = AtomicReference<Exception?>(null)
        val done = CountDownLatch(1)
        /**
         * A daemon thread, so a connect that never returns does not keep the process alive.
         */
        val worker = Thread(
            {
                try {
                    socket.connect(LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM))
                } catch (e: Exception) {
                    failure.set(e)
                } finally {
                    // Counted down in finally so the wait ends on failure as well as on success.
                    done.countDown()
                }
            },
            "ZjSocket-connect",
        ).apply { isDaemon = true }
        worker.start()

        val finished = try {
            done.await(deadlineMs, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag. An interrupted wait is reported as a timeout.
            Thread.currentThread().interrupt()
            false
        }
        if (!finished) {
            // The worker may still be blocked in connect. Whatever it produces afterwards is
            // ignored, because no socket is returned.
            close(socket)
            return Attempt(
                ZjSocketPolicy.Outcome.TIMED_OUT,
                socket = null,
                detail = "no answer in ${deadlineMs}ms",
            )
        }

        val error = failure.get()
        if (error != null) {
            close(socket)
            // Only an IOException maps to an outcome; anything else is reported
            // as refused.
            val outcome = when (error) {
                is IOException -> ZjSocketPolicy.failureOutcome(error.message)
                else -> ZjSocketPolicy.Outcome.REFUSED
            }
            return Attempt(outcome, socket = null, detail = "${error.javaClass.simpleName}: ${error.message}")
        }
        return Attempt(ZjSocketPolicy.Outcome.CONNECTS, socket, detail = null)
    }

    /** Closes a socket without letting the close itself throw. */
    fun close(socket: LocalSocket) {
        // Each step has its own runCatching, so a failed shutdown still lets the later steps run.
        runCatching { socket.shutdownInput() }
        runCatching { socket.shutdownOutput() }
        runCatching { socket.close() }
    }
}
