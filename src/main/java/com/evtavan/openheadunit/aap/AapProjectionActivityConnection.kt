package com.evtavan.openheadunit.aap

import android.widget.Toast
import androidx.lifecycle.Lifecycle
import com.evtavan.openheadunit.R
import com.evtavan.openheadunit.connection.CommManager
import com.evtavan.openheadunit.hud.ClusterMapScreen
import com.evtavan.openheadunit.utils.AppLog
import com.evtavan.openheadunit.utils.HeadUnitScreenConfig
import com.evtavan.openheadunit.utils.ToastUtils

/**
 * Handles all [CommManager] connection state changes for [AapProjectionActivity].
 */
internal suspend fun AapProjectionActivity.collectConnectionState() {
    // The connection state is a StateFlow, so collecting replays its current value first. A
    // leftover Disconnected from an earlier session would otherwise finish the activity at once.
    // Only that first emission is checked.
    var isFirstEmission = true
    commManager.connectionState.collect { state ->
        if (isFirstEmission) {
            isFirstEmission = false
            if (state is CommManager.ConnectionState.Disconnected) {
                AppLog.i("AapProjectionActivity: Ignoring initial Disconnected state from StateFlow replay.")
                return@collect
            }
        }
        if (state is CommManager.ConnectionState.Disconnected) {
            // Clears every pending callback, including the video watchdog and any exit timer,
            // before deciding whether to arm a new exit.
            watchdogHandler.removeCallbacksAndMessages(null)
            dismissExitDialog()

            // A drop caused by a redraw for the window's shape is expected,
            // so it is not reported as an unexpected disconnect.
            if (redrawingForShape) {
                AppLog.i("AapProjectionActivity: Disconnected to redraw the session for its window; waiting for it to come back.")
                redrawingForShape = false
                return@collect
            } else if (!state.isClean && !state.isUserExit) {
                AppLog.w("AapProjectionActivity: Disconnected unexpectedly.")
                ToastUtils.showToast(this@collectConnectionState, getString(R.string.wifi_disconnect_toast), Toast.LENGTH_LONG)
            }
            // Reset after the check so only the drop that follows a redraw is treated as expected.
            redrawingForShape = false

            // Waits for recovery only when the drop was neither clean nor user-initiated and
            // killOnDisconnect is off. Every other disconnect finishes the activity.
            if (!state.isUserExit && !state.isClean && !settings.killOnDisconnect) {
                // USB gets 8 s to recover and every other connection type gets 20 s before
                // exitRunnable runs.
                val timeoutMs = if (settings.lastConnectionType == "usb") 8000L else 20000L

                AppLog.i("AapProjectionActivity: Unexpected disconnect. Showing reconnecting overlay and waiting up to ${timeoutMs/1000}s for recovery.")
                showReconnectingOverlay()

                // Register listener to hide overlay when first frame arrives
                videoDecoder.onFirstFrameListener = firstFrameListener

                // Removing the callback before posting keeps a single pending exit, so each new
                // drop restarts the countdown.
                watchdogHandler.removeCallbacks(exitRunnable)
                watchdogHandler.postDelayed(exitRunnable, timeoutMs)
            } else {
                AppLog.i("AapProjectionActivity: Finishing because state isUserExit=${state.isUserExit}, isClean=${state.isClean}, killOnDisconnect=${settings.killOnDisconnect}")
                hideReconnectingOverlay()
                finish()
            }
        } else if (state is CommManager.ConnectionState.HandshakeComplete) {
            // A completed handshake means recovery succeeded, so the pending exit is cancelled.
            watchdogHandler.removeCallbacks(exitRunnable)

            // Session (re)established. Clear the redraw flag so a later
            // transport drop legitimately times back out.
            redrawingForShape = false

            watchdogHandler.removeCallbacks(videoWatchdogRunnable)
            // The first video check runs 1 s after the handshake.
            watchdogHandler.postDelayed(videoWatchdogRunnable, 1000L)
            // The session is negotiated -- pin the reported resolution.
            HeadUnitScreenConfig.lockResolution()
            // Show the map on the cluster display while the activity is started.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                ClusterMapScreen.show(this@collectConnectionState)
            }
            // Reading starts here only if the surface already exists.
            if (isSurfaceSet) {
                commManager.startReading()
            }
        } else if (state is CommManager.ConnectionState.TransportStarted) {
            // A restarted transport also cancels the pending exit.
            watchdogHandler.removeCallbacks(exitRunnable)
            // Judge the decoder/window shape for the session the head unit
            // is about to open (see scheduleShapeCheck).
            scheduleShapeCheck()
        }
    }
}
