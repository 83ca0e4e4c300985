package com.evtavan.openheadunit.connection

import android.bluetooth.BluetoothSocket
import android.os.SystemClock
import com.evtavan.openheadunit.aap.WirelessTimeline
import com.evtavan.openheadunit.aap.WirelessTiming
import com.evtavan.openheadunit.utils.AppLog
import java.util.concurrent.CancellationException

/**
 * Runs the head unit's side of an HFP service level connection on [socket].
 *
 * Whatever the outcome, logs when the hands-free connection did not complete in a way that keeps
 * Android Auto from starting wireless setup, and closes [socket] afterwards when [closeWhenDone].
 */
internal suspend fun NativeAaHandshakeManager.serveHfp(
    socket: BluetoothSocket,
    label: String,
    via: String,
    initiate: Boolean,
    closeWhenDone: Boolean
) {
    // Created before the try so the finally block can still read the stage and command count after
    // serve throws or is cancelled.
    val progress = HfpLink.Progress()
    // Taken before serve starts, so every reported duration covers the whole exchange, failed ones
    // included.
    val started = SystemClock.elapsedRealtime()
    try {
        AppLog.i("NativeAA: HFP responder active for $label (opens the link: $initiate)")
        // Only the side that opens the link marks the start of the connection.
        if (initiate) WirelessTiming.mark(WirelessTimeline.Phase.HFP_SLC_START, "via=$via")
        // Serving continues only while the manager is running and the socket stays connected.
        HfpLink.serve(
            socket.inputStream,
            socket.outputStream,
            initiate,
            { isRunning && socket.isConnected },
            progress,
            { AppLog.d("NativeAA: HFP $it ($label)") },
            {
                WirelessTiming.mark(WirelessTimeline.Phase.HFP_SLC_DONE, "via=$via steps=${progress.commandsSent} ms=${started.elapsedSince()}")
                AppLog.w(
                    "NativeAA: hands-free service level connection established ($label) after " +
                        "${progress.commandsSent} AT commands in ${started.elapsedSince()}ms. The " +
                        "phone now treats this head unit as its hands-free device, and this app " +
                        "cannot carry call audio."
                )
            }
        )
    } catch (e: CancellationException) {
        // CancellationException is an Exception, so without this rethrow the catch below would
        // swallow coroutine cancellation.
        throw e
    } catch (e: Exception) {
        AppLog.d("NativeAA: HFP responder error ($label): ${e.message}")
    } finally {
        // Runs on normal return, error and cancellation alike; a null reason means there is no
        // failure to report.
        val reason = HfpServiceRecordPolicy.standInRefusalReason(initiate, progress.stage)
        if (reason != null) {
            WirelessTiming.mark(WirelessTimeline.Phase.HFP_SLC_FAILED, "via=$via stage=${progress.stage} steps=${progress.commandsSent} ms=${started.elapsedSince()}")
            AppLog.i(
                "NativeAA: the hands-free connection ($label) did not complete in ${started.elapsedSince()}ms: $reason. " +
                    "Android Auto will not start wireless setup without one."
            )
        }
        if (closeWhenDone) {
            // A failing close is ignored so the log line still runs and nothing thrown here
            // replaces an exception already propagating.
            try { socket.close() } catch (_: Exception) {}
            AppLog.i("NativeAA: HFP socket for ${socket.remoteDevice.address} closed.")
        }
    }
}

/** Milliseconds elapsed since this [SystemClock.elapsedRealtime] timestamp. */
private fun Long.elapsedSince(): Long = SystemClock.elapsedRealtime() - this
