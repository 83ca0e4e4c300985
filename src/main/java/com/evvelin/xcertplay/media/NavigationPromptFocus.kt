/*
 * Holds transient may-duck audio focus while navigation prompts duck playback, and gives it back
 * after an unduck delay or a timeout. onDuck requests focus once and re-arms the timeout release,
 * while onUnduck re-arms a shorter release. close releases at once and turns later calls into
 * no-ops. Each delayed release runs on the main looper and acts only if it is still the pending
 * task, so rescheduling replaces earlier timers. Public methods and release tasks lock the
 * instance, which guards request and pendingRelease.
 */
package com.evvelin.xcertplay.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evvelin.xcertplay.compat.AudioFocusRequestCompat

class NavigationPromptFocus(
    context: Context?,
    private val promptFocusEnabled: Boolean,
    private val audioFocusEnabled: Boolean,
    private val attributes: () -> AudioAttributes,
    private val report: (String) -> Unit = {},
    private val releaseDelayMillis: Long = RELEASE_DELAY_MILLIS,
    private val timeoutMillis: Long = TIMEOUT_MILLIS,
) {
    private val manager: AudioManager? =
        context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    private var request: AudioFocusRequestCompat? = null
    private var pendingRelease: Runnable? = null
    private var closed = false
    // Keeps the audioFocus=off skip message to one report per instance.
    private var skipReported = false
    private val listener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        runCatching { report("Audio: navigation prompt focus change=$focusChange") }
    }

    @Synchronized
    fun onDuck() {
        if (closed || !promptFocusEnabled) return
        if (!audioFocusEnabled) {
            if (!skipReported) {
                skipReported = true
                runCatching { report("Audio: navigation prompt focus skipped audioFocus=off") }
            }
            return
        }
        val audioManager = manager ?: return
        // Repeated ducks while focus is held make no new request. A failed request leaves request
        // null and schedules nothing.
        if (request == null && !requestFocus(audioManager)) return
        // Each duck restarts the timeout, so with the defaults focus is released 30 s after the
        // last duck if no unduck arrives.
        scheduleRelease("timeout", timeoutMillis)
    }

    @Synchronized
    fun onUnduck() {
        if (closed || request == null) return
        // Replaces any pending timeout with releaseDelayMillis (1 s by default). A duck within
        // that second cancels this release and keeps focus.
        scheduleRelease("unduck", releaseDelayMillis)
    }

    @Synchronized
    fun close() {
        if (closed) return
        closed = true
        release(reason = "closed")
    }

    private fun requestFocus(manager: AudioManager): Boolean {
        val audioAttributes = attributes()
        val nextRequest = AudioFocusRequestCompat(
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
            audioAttributes,
            listener,
            handler,
        )
        // A thrown exception maps to 0, which counts as not granted.
        val result = runCatching { nextRequest.request(manager) }.getOrDefault(0)
        val granted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (granted) {
            request = nextRequest
        } else {
            // A denied request is abandoned and not kept, so the next duck tries again.
            runCatching { nextRequest.abandon(manager) }
        }
        val message =
            "Audio: navigation prompt focus requested gain=${AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK} usage=${audioAttributes.usage} contentType=${audioAttributes.contentType} granted=$result"
        Log.i(TAG, message)
        runCatching { report(message) }
        return granted
    }

    private fun scheduleRelease(reason: String, delayMillis: Long) {
        cancelRelease()
        val task = object : Runnable {
            override fun run() {
                synchronized(this@NavigationPromptFocus) {
                    // This identity check makes a task that was cancelled or replaced after being
                    // dequeued, but before it took the lock, do nothing.
                    if (pendingRelease === this) release(reason)
                }
            }
        }
        pendingRelease = task
        handler.postDelayed(task, delayMillis)
    }

    private fun cancelRelease() {
        pendingRelease?.let(handler::removeCallbacks)
        pendingRelease = null
    }

    private fun release(reason: String) {
        cancelRelease()
        val held = request ?: return
        // request is cleared before abandoning, so a later duck can request again even if abandon
        // throws. In that case, or with no manager, result is null.
        request = null
        val result = manager?.let { audioManager -> runCatching { held.abandon(audioManager) }.getOrNull() }
        val message = "Audio: navigation prompt focus released reason=$reason result=$result"
        Log.i(TAG, message)
        runCatching { report(message) }
    }

    companion object {
        const val RELEASE_DELAY_MILLIS = 1_000L
        const val TIMEOUT_MILLIS = 30_000L
        const val TAG = "DiPlay-AudioFocus"
    }
}
