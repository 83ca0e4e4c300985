package com.evvelin.xcertplay.media

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/**
 * Routes the call audio to the loudspeaker and hands back an undo handle. Best-effort: a failure
 * returns null and the audio just plays where it is. Never throws.
 */
class CallSpeaker private constructor(private val undo: () -> Unit) {

    fun restore() {
        runCatching { undo() }
    }

    companion object {
        /**
         * Before API 31 drives isSpeakerphoneOn directly; from 31 on picks the built-in speaker
         * among the communication devices and uses setCommunicationDevice. [sdk] selects the branch.
         */
        fun on(manager: AudioManager, sdk: Int = Build.VERSION.SDK_INT): CallSpeaker? {
            return runCatching {
                if (sdk >= Build.VERSION_CODES.S) {
                    val speaker = manager.availableCommunicationDevices
                        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER } ?: return@runCatching null
                    // A refused switch returns null, so no undo handle exists for a route that
                    // never changed.
                    if (!manager.setCommunicationDevice(speaker)) return@runCatching null
                    // Undo clears the communication device rather than reselecting any earlier
                    // one.
                    CallSpeaker { manager.clearCommunicationDevice() }
                } else {
                    // Captured so that restore puts back the earlier setting instead of forcing
                    // the speaker off.
                    val previous = manager.isSpeakerphoneOn
                    @Suppress("DEPRECATION") manager.isSpeakerphoneOn = true
                    CallSpeaker { @Suppress("DEPRECATION") manager.isSpeakerphoneOn = previous }
                }
            }.getOrNull()
        }
    }
}
