package com.evvelin.xcertplay

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import com.evvelin.xcertplay.airplay.CarPlayMediaButton
import com.evvelin.xcertplay.hud.BydNavigationOutputs

// Logs a wheel-key note and keeps it for the diagnostic report.
private fun note(message: String) {
    Log.i("DiPlay-WheelKeys", message)
    WheelKeyLog.note(message)
}

/**
 * Whether a call is going on: a CarPlay call card is shown, or the audio mode
 * is anything but normal.
 */
fun inCall(context: Context): Boolean {
    // The call card is checked first; the audio mode covers calls it does not show.
    if (BydNavigationOutputs.carPlayCall() != null) return true
    val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    // A missing audio service counts as not in a call.
    return audio?.mode?.let { it != AudioManager.MODE_NORMAL } == true
}

/**
 * Sees the steering-wheel keys before any app does. While CarPlay runs, a learned key is taken as
 * the key it was learned for, media keys go to the phone and the voice key asks Siri; every other
 * key, and every key during a call, is left to the head unit.
 */
class WheelKeyService : AccessibilityService() {
    private val presses = WheelKeyPresses()
    private val siri = WheelSiriKey()
    /** Keys left to the head unit whose release the log times: key → down time. */
    private val awaitingRelease = mutableMapOf<WheelKey, Long>()

    public override fun onServiceConnected() {
        WheelKeyLog.bound()
        note("service bound")
    }

    public override fun onKeyEvent(event: KeyEvent): Boolean {
        val wheel = WheelKey.of(event)
        val key = CarPlayHostIntegration.remapKey(event)
        val down = event.action == KeyEvent.ACTION_DOWN
        if (!down) awaitingRelease.remove(wheel)?.let {
            WheelKeyLog.keyReleased(event.keyCode, event.scanCode, event.deviceId, ", held ${event.eventTime - it} ms")
        }
        return presses.filter(wheel, down, event.repeatCount == 0) {
            val detail = send(key)
            val text = WheelKeyLog.writesText(event.keyCode)
            if (WheelKeyLog.press(event.keyCode, event.scanCode, event.deviceId, detail != null, detail, text)) {
                awaitingRelease[wheel] = event.downTime
            }
            if (detail != null) WheelZoomKeys.Action.CONSUME else WheelZoomKeys.Action.PASS
        } != WheelZoomKeys.Action.PASS
    }

    /** Sends [key] to the phone; what was sent, or null when the key is left to the head unit. */
    private fun send(key: KeyEvent): String? {
        if (CarPlayBackgroundSession.snapshot() == null || inCall(this)) return null
        val usage = CarPlayMediaButton.forKeyCode(key.keyCode, false)
        return when {
            usage != null -> "button $usage".takeIf { CarPlayMediaKeys.onExternalMediaKey(usage) }
            key.keyCode != KeyEvent.KEYCODE_VOICE_ASSIST -> null
            // A second press right after the first, or one the stereo's own voice key already
            // took, is kept without asking Siri again.
            !siri.opens(key.eventTime) || !VoiceKeyPair.shared.allowCarPlayKey(key.eventTime) -> "voice repeat"
            else -> "Siri requested=${CarPlayMediaKeys.onExternalSiriKey()}"
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}
}
