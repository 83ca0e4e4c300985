package com.evtavan.openheadunit.aap

import android.os.SystemClock
import android.view.View
import com.evtavan.openheadunit.R
import com.evtavan.openheadunit.aap.protocol.messages.VideoFocusEvent
import com.evtavan.openheadunit.utils.AppLog

/**
 * Re-requests a keyframe if the video decoder is not rendering frames.
 *
 * "Not rendering" is checked against the decoder's last frame render time.
 */
class VideoWatchdogRunnable(private val activity: AapProjectionActivity) : Runnable {
    override fun run() {
        val lastRenderMs = activity.videoDecoder.lastFrameRenderedMs
        // Any value above 0 counts as rendering, and 0 means no frame has been rendered yet.
        val isDecoderRendering = lastRenderMs > 0

        val loadingOverlay: View? = activity.findViewById(R.id.loading_overlay)
        // The overlay is hidden whether or not a nudge follows.
        if (isDecoderRendering && loadingOverlay?.visibility == View.VISIBLE) {
            AppLog.i("Watchdog: Decoder is already rendering frames. Hiding overlay.")
            activity.hideLoadingOverlay(loadingOverlay)
        }
        val shouldNudge = ProjectionWatchdogPolicy.shouldNudgeForFirstFrame(
            sessionLive = ProjectionWatchdogPolicy.isSessionLive(activity.commManager.connectionState.value),
            surfaceSet = activity.isSurfaceSet,
            renderedSinceSurfaceSet = isDecoderRendering,
            warmRelaunchCycleSpent = activity.warmRelaunchCycleSpent
        )
        if (shouldNudge) {
            AppLog.w("Watchdog: No video received yet. Requesting Keyframe (Unsolicited Focus)...")

            // Remember when the keyframe was last requested.
            activity.lastVideoFocusRequestMs = SystemClock.elapsedRealtime()

            // Send an unsolicited VideoFocusNotification to wake up the HU
            activity.commManager.send(VideoFocusEvent(gain = true, unrequested = true))

            // Re-check in 1.5s
            activity.watchdogHandler.postDelayed(this, 1500)
        }
    }
}
