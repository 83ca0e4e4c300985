/*
 * Learns one steering-wheel media key from two sources at once: a temporary MediaSession in this
 * process, and a broadcast round-trip to the receiver that installAndroidAuto registers, which
 * forwards keys from HostIntegration. listen broadcasts a random token and an uptime deadline, and
 * the receiver answers with RESULT broadcasts that carry that token. MediaPress turns each down/up
 * pair into one press on both paths. The caller must close the returned Closeable; closing sends a
 * zero deadline, unregisters the result receiver and releases the session.
 */
package com.privinor.core.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.evtavan.openheadunit.HostIntegration
import java.io.Closeable
import java.util.UUID

/**
 * Learns a steering-wheel media key, both through a local MediaSession and through the
 * Android Auto host integration, which reports its keys back by broadcast.
 */
object WheelMediaLearning {
    private const val REQUEST = "com.privinor.core.action.WHEEL_MEDIA_LEARN"
    private const val RESULT = "com.privinor.core.action.WHEEL_MEDIA_LEARNED"
    private const val TOKEN = "token"
    private const val DEADLINE = "deadline"
    private const val KEY_CODE = "key_code"

    fun listen(context: Context, durationMs: Long, onKey: (Int) -> Unit): Closeable {
        val app = context.applicationContext
        val token = UUID.randomUUID().toString()
        // SystemClock.uptimeMillis counts from boot, so the receiving side can compare this
        // deadline against its own clock.
        val deadline = SystemClock.uptimeMillis() + durationMs
        // The result receiver, the session callback and close all share this flag. The receiver
        // and the callback both run on the main looper.
        var finished = false

        fun accept(key: Int) {
            // Only the first learnable key before the deadline is reported. Every later key is
            // dropped.
            if (finished || SystemClock.uptimeMillis() >= deadline || !WheelKeys.canLearn(key)) return
            finished = true
            onKey(key)
        }

        val result = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Results carrying another listen call's token are ignored, so concurrent learners
                // do not pick up each other's keys.
                if (intent.getStringExtra(TOKEN) == token) {
                    accept(intent.getIntExtra(KEY_CODE, KeyEvent.KEYCODE_UNKNOWN))
                }
            }
        }
        ContextCompat.registerReceiver(
            app,
            result,
            IntentFilter(RESULT),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // The request goes out only after the result receiver is registered, so an early reply
        // cannot be lost.
        tellEngine(app, token, deadline)

        val press = MediaPress { accept(it) }
        // If the session cannot be created, only the broadcast path stays active.
        val session = runCatching { MediaSession(app, "CarLink Wheel Learn") }.getOrNull()
        if (session != null) {
            val callback = object : MediaSession.Callback() {
                override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                    // Returning false after the learn ends or expires leaves the event to default
                    // handling.
                    if (finished || SystemClock.uptimeMillis() >= deadline) return false
                    val key = IntentCompat.getParcelableExtra(
                        mediaButtonIntent,
                        Intent.EXTRA_KEY_EVENT,
                        KeyEvent::class.java,
                    )
                    // The event counts as handled only when MediaPress consumed it.
                    return key?.let(press::handle) == true
                }
            }
            runCatching {
                @Suppress("DEPRECATION")
                session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
                // A paused state that advertises these actions makes the session a target for
                // media buttons.
                session.setPlaybackState(
                    PlaybackState.Builder()
                        .setActions(
                            PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                                PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                                PlaybackState.ACTION_PLAY_PAUSE,
                        )
                        .setState(PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0f)
                        .build(),
                )
                session.setCallback(callback, Handler(Looper.getMainLooper()))
                session.setActive(true)
            }.onFailure { runCatching { session.release() } }
        }

        return Closeable {
            finished = true
            // A deadline of 0 is already past, so the receiver treats this as a cancel for this
            // token.
            tellEngine(app, token, 0L)
            app.unregisterReceiver(result)
            runCatching { session?.release() }
        }
    }

    /**
     * setPackage keeps the broadcast inside this app.
     */
    private fun tellEngine(app: Context, token: String, until: Long) =
        app.sendBroadcast(
            Intent(REQUEST)
                .setPackage(app.packageName)
                .putExtra(TOKEN, token)
                .putExtra(DEADLINE, until),
        )

    /**
     * Listens for learn requests and, until their deadline, reports the media keys seen by the
     * Android Auto host back to the requester.
     */
    internal fun installAndroidAuto(context: Context) {
        val app = context.applicationContext
        var currentToken: String? = null
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val token = intent.getStringExtra(TOKEN) ?: return
                val deadline = intent.getLongExtra(DEADLINE, 0L)
                // An expired deadline, including the 0 sent on close, is a cancel. It unhooks only
                // when the token is still current, so a stale cancel cannot remove a newer
                // request's hook.
                if (deadline <= SystemClock.uptimeMillis()) {
                    if (currentToken == token) {
                        currentToken = null
                        HostIntegration.onLearnMediaButton = null
                    }
                    return
                }
                // A newer request replaces any earlier hook.
                currentToken = token
                // Each request gets its own MediaPress, so press state does not carry over between
                // requests.
                val press = MediaPress { key ->
                    app.sendBroadcast(Intent(RESULT).setPackage(app.packageName).putExtra(TOKEN, token).putExtra(KEY_CODE, key))
                }
                // After the deadline the hook removes itself, but only when the next event
                // arrives.
                HostIntegration.onLearnMediaButton = { event ->
                    if (SystemClock.uptimeMillis() < deadline) press.handle(event) else {
                        currentToken = null
                        HostIntegration.onLearnMediaButton = null
                        false
                    }
                }
            }
        }
        ContextCompat.registerReceiver(app, receiver, IntentFilter(REQUEST), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /** Emits one observed key per physical press, ignoring OS repeat events. */
    internal class MediaPress(private val onKey: (Int) -> Unit) {
        /**
         * Holds the key code of the last initial press that has not been released yet.
         */
        private var pressed = KeyEvent.KEYCODE_UNKNOWN

        fun handle(key: KeyEvent): Boolean {
            val code = key.keyCode
            // BACK is never learned, even if canLearn accepts it.
            if (!WheelKeys.canLearn(code) || code == KeyEvent.KEYCODE_BACK) return false
            return when (key.action) {
                KeyEvent.ACTION_DOWN -> {
                    // Repeat downs do not overwrite the pressed key, but they are still consumed.
                    if (key.repeatCount == 0) pressed = code
                    true
                }
                KeyEvent.ACTION_UP -> {
                    // An up with no matching initial down is not consumed.
                    if (pressed != code) return false
                    pressed = KeyEvent.KEYCODE_UNKNOWN
                    // A canceled release is consumed but not reported.
                    if (!key.isCanceled) onKey(code)
                    true
                }
                else -> false
            }
        }
    }
}
