package com.privinor.core.connection

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Handler
import android.os.HandlerThread
import com.evtavan.openheadunit.utils.BluetoothHelper
import com.privinor.core.diagnostics.EventLog

/**
 * Watches the phone's active recordings during calls, logs them, and tells the host once
 * when the call's microphone use conflicts with the Bluetooth hands-free link.
 */
class CallMicrophoneWatch(context: Context) {
    private val app = context.applicationContext
    private val audio = app.getSystemService(AudioManager::class.java)
    private val handler: Handler by lazy {
        // Created lazily, so the thread starts only on first use; check always runs on it.
        Handler(HandlerThread("carlink-call-mic").apply { start() }.looper)
    }
    private var watching = false
    private var noticed = false

    private val callback = object : AudioManager.AudioRecordingCallback() {
        override fun onRecordingConfigChanged(configs: List<AudioRecordingConfiguration>) {
            check(configs)
        }
    }

    /** Registers or unregisters the recording callback and clears the last notice. */
    fun setWatching(on: Boolean) {
        val manager = audio ?: return
        // Asking for the current state again does nothing, so the callback is never registered
        // twice.
        if (on == watching) return
        watching = on
        runCatching {
            if (on) manager.registerAudioRecordingCallback(callback, handler)
            else manager.unregisterAudioRecordingCallback(callback)
        }
        // The reset is posted to the watch thread, so noticed is only ever written there.
        handler.post { noticed = false }
    }

    private fun check(configs: List<AudioRecordingConfiguration>) {
        // Reading the mode can fail; that counts as normal mode, which means no call.
        val mode = runCatching { audio!!.mode }.getOrDefault(AudioManager.MODE_NORMAL)
        if (!inCall(mode) || configs.isEmpty()) {
            // No call or nothing recording: the next conflict gets its own notice.
            noticed = false
            return
        }
        val phone = DeviceEnvironment.lastPhoneAddress(app)
        val handsFree = BluetoothHelper.handsFreeLinkState(app, phone)
        val conflict = conflict(mode, handsFree, configs.size)
        EventLog.add(
            "CarLink",
            "call: audioMode=$mode recordings=${configs.map { it.clientAudioSource }} " +
                "stereoHandsFree=${handsFree ?: "unknown"} conflict=$conflict",
        )
        // One notice for each run of conflicts. It is reset when the call ends, when recording
        // stops, or when watching changes.
        if (conflict && !noticed) {
            noticed = true
            // A failing host handler must not break the watch.
            runCatching { CarLinkCore.config.host.onCallMicrophoneConflict(app) }
        }
    }

    companion object {
        /** A phone call or a communication-mode (VoIP) call. */
        fun inCall(mode: Int) = mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION

        /**
         * A conflict is any phone call, or a call in communication mode while the stereo
         * hands-free link is up or more than one recording is active.
         */
        fun conflict(mode: Int, handsFree: Boolean?, recordings: Int): Boolean {
            // For example, MODE_IN_COMMUNICATION with an unknown hands-free state and 1 recording
            // is no conflict, but with 2 recordings it is.
            return mode == AudioManager.MODE_IN_CALL ||
                (inCall(mode) && (handsFree == true || recordings > 1))
        }
    }
}
