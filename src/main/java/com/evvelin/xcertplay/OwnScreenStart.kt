package com.evvelin.xcertplay

import android.app.Activity
import android.content.Intent
import android.util.Log

/**
 * Opens one of the app's own screens from an activity.
 *
 * It tries the intent from the given activity first, and only when that launch
 * is refused with an [IllegalArgumentException] does it retry on the
 * application context in a new task. It reports whether the screen was opened.
 */
object OwnScreenStart {

    private const val TAG = "DiPlay"

    // Longest part of a refusal message that is logged.
    private const val MAX_MESSAGE = 120

    /**
     * @return true when the intent was accepted by some launch attempt.
     */
    fun start(
        activity: Activity,
        intent: Intent,
        log: (String) -> Unit = { Log.w(TAG, it) },
    ): Boolean {
        // Logs e.g. "MainActivity" for "com.a.MainActivity", or "screen" when the intent names no
        // component.
        val screen = intent.component?.className
            ?.substringAfterLast('.') ?: "screen"

        try {
            activity.startActivity(intent)
            return true
        } catch (e: IllegalArgumentException) {
            // Only IllegalArgumentException reaches the retry; other failures from the first
            // launch propagate to the caller.
            log("Opening $screen refused: ${e.message?.lineSequence()?.firstOrNull()?.take(MAX_MESSAGE)}; retrying in a new task")
        }

        return try {
            // The copy keeps the caller's intent flags unchanged; a non-activity context needs a
            // new task.
            activity.applicationContext.startActivity(
                Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            true
        } catch (e: RuntimeException) {
            log("Opening $screen in a new task failed: ${e.javaClass.simpleName}")
            false
        }
    }
}
