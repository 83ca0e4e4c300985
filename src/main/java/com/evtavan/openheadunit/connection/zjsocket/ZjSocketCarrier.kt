/*
 * Runs a polling loop that asks ZjSocketPolicy what to do on each pass, using the stop flag, the
 * coroutine's Job and the session hooks' state. On DIAL it waits for the socket file to exist,
 * then connects through ZjSocketConnector and spaces retries with the policy's delays. On a
 * connection it marks the module reachable, gives the socket to hooks.serve, and afterwards always
 * closes it before looping again. close() may run on another thread; it shares the volatile stop
 * flag and active socket with the loop.
 */
package com.evtavan.openheadunit.connection.zjsocket

import android.net.LocalSocket
import com.evtavan.openheadunit.aap.WirelessTimeline
import com.evtavan.openheadunit.connection.ExternalBtTransportPolicy
import com.evtavan.openheadunit.connection.ExternalModuleCarrier
import com.evtavan.openheadunit.utils.AppLog
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Carries the handshake over the module's local socket.
 *
 * The carrier connects, reports the phone as reachable, then hands the socket
 * to the session hooks, reconnecting for as long as the policy allows.
 */
class ZjSocketCarrier(
    private val hooks: ExternalBtTransportPolicy.Hooks,
    private val socketPath: String = "/dev/socket/zj_bt_socket",
) : ExternalModuleCarrier {

    /**
     * These are written by close() or run() and read by the loop, so they are volatile;
     * activeSocket lets close() reach the socket currently handed to serve.
     */
    @Volatile private var stopped = false
    @Volatile private var carrierJob: Job? = null
    @Volatile private var activeSocket: LocalSocket? = null

    /** Successful connects, reported when the carrier stops. */
    private var connects = 0

    /** Consecutive refusals that established nothing; reset on connect. */
    private var refusedConnects = 0
    /**
     * Never cleared, even after a later successful connect, so the unavailable report goes out at
     * most once for this carrier instance.
     */
    private var reportedUnavailable = false

    // The wake is a no-op here, so log the fact once rather than silently
    // pretending a frame was sent.
    @Volatile private var wakeNoteLogged = false

    /**
     * Only the first call logs; every later call returns at once.
     */
    override fun requestWake() {
        if (wakeNoteLogged) return
        wakeNoteLogged = true
        AppLog.i(
            "NativeAA: [ZJ] this route sends no wake; the module brings the " +
                "phone's link up by itself."
        )
    }

    override suspend fun run() {
        // Captured so running() also ends the loop once this coroutine's Job is no longer active.
        carrierJob = kotlinx.coroutines.currentCoroutineContext()[Job]
        AppLog.i("NativeAA: [ZJ] Carrier started, watching $socketPath")
        try {
            serveUntilStopped()
        } finally {
            AppLog.i("NativeAA: [ZJ] Carrier stopped after $connects attempts.")
        }
    }

    private suspend fun serveUntilStopped() {
        // Makes the missing-socket warning log once per absence; it is re-armed when the file
        // appears.
        var missingLogged = false
        while (true) {
            // State is read fresh on each pass. STOP ends the loop, WAIT polls again after 2000
            // ms, and DIAL falls through to the connect below.
            val action = ZjSocketPolicy.decide(
                running = running(),
                sessionUp = hooks.isSessionConnected(),
                handshakeInFlight = hooks.isHandshakeInFlight(),
                settling = hooks.isSettling(),
                mayServe = hooks.mayServeHandshake(),
            )
            when (action) {
                ZjSocketPolicy.Action.STOP -> return
                ZjSocketPolicy.Action.WAIT -> {
                    delay(POLL_INTERVAL_MS)
                    continue
                }
                ZjSocketPolicy.Action.DIAL -> Unit
            }

            if (!File(socketPath).exists()) {
                if (!missingLogged) {
                    missingLogged = true
                    AppLog.w("NativeAA: [ZJ] Socket $socketPath does not exist yet. Waiting...")
                }
                delay(POLL_INTERVAL_MS)
                continue
            }
            missingLogged = false

            val attempt = ZjSocketConnector.connect(socketPath)
            val socket = attempt.socket
            if (socket == null) {
                // Any failed attempt counts here, a timeout included, and the count feeds
                // retryDelayMs.
                refusedConnects++
                val nextDelay = ZjSocketPolicy.retryDelayMs(afterServed = false, count = refusedConnects)
                val line = "NativeAA: [ZJ] connect to $socketPath failed " +
                    "(${attempt.outcome}: ${attempt.detail}); next try in ${nextDelay}ms"
                // The first failure of a run is logged at info and repeats at debug.
                if (refusedConnects == 1) AppLog.i(line) else AppLog.d(line)
                // Report the route unavailable once, after repeated refusals.
                if (refusedConnects >= REPORT_AFTER_REFUSALS && !reportedUnavailable) {
                    reportedUnavailable = true
                    ExternalBtTransportPolicy.reportUnavailable(
                        ExternalBtTransportPolicy.Route.ZJ_SOCKET,
                        "$socketPath does not accept a connect (${attempt.outcome})",
                    )
                }
                delay(nextDelay)
                continue
            }
            // Reset so that the next run of failures counts again from 1.
            refusedConnects = 0
            connects++
            activeSocket = socket
            AppLog.i("NativeAA: [ZJ] Connected to $socketPath (attempt #$connects)")
            ExternalBtTransportPolicy.step(
                WirelessTimeline.Phase.MODULE_REACHABLE,
                "zj socket $socketPath connected",
            )
            hooks.onPhoneEvidence()

            try {
                hooks.serve(ZjSocketHandshakeLink(socket))
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown only when the policy says the carrier itself is ending. Otherwise the
                // cancelled handshake counts as finished and watching resumes.
                if (ZjSocketPolicy.cancellationEndsCarrier(stopped, kotlinx.coroutines.currentCoroutineContext().isActive)) {
                    throw e
                }
                AppLog.i("NativeAA: [ZJ] handshake was cancelled; the carrier keeps watching for the next drive.")
            } catch (e: Exception) {
                AppLog.w(
                    "NativeAA: [ZJ] handshake ended with ${e.javaClass.simpleName}: " +
                        "${e.message}",
                )
            } finally {
                // Runs however serve ended, and clears activeSocket so close() does not touch a
                // released socket.
                ZjSocketConnector.close(socket)
                activeSocket = null
            }

            // After a served session, waits the policy's post-serve delay with count 0 before
            // checking the policy again.
            delay(ZjSocketPolicy.retryDelayMs(afterServed = true, count = 0))
        }
    }

    /**
     * The flag makes running() false at the next policy check.
     */
    override fun close() {
        stopped = true
        activeSocket?.let(ZjSocketConnector::close)
    }

    private fun running(): Boolean {
        if (stopped || !hooks.isRunning()) return false
        val job = carrierJob
        // A null job means run() has not captured it yet, which counts as running.
        return job == null || job.isActive
    }

    companion object {
        const val POLL_INTERVAL_MS = 2000L
        const val REPORT_AFTER_REFUSALS = 3
    }
}
