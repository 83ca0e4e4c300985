package com.evvelin.xcertplay

import android.content.Context
import android.media.AudioManager
import android.util.Log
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
