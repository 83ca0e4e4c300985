/*
 * Turns media button intents into CarPlay button codes and passes them to send. Each event goes
 * through three checks in order. When long-press seek is on, a seek key goes to seek for every
 * action. A mapped key is sent once per press. An unmapped key is timed by KeyHoldTiming, reported
 * through notUsed or notUsedReleased, and then handed back to the superclass. Transport callbacks
 * send fixed codes directly.
 */
package com.evvelin.xcertplay

import android.content.Intent
import android.media.session.MediaSession
import android.os.SystemClock
import android.view.KeyEvent
import com.evvelin.xcertplay.airplay.CarPlayMediaButton
import com.evvelin.xcertplay.airplay.LongPressSeekKeys

/**
 * 把媒体按键翻译成 CarPlay 按键编号送出，映射见 [CarPlayMediaButton]。开启长按快进/快退时，
 * 对应按键交给 seek 处理；未映射的按键只上报，再交回系统处理。
 */
class CarPlayMediaCallback(
    private val experimentalDiLink3Keys: () -> Boolean = { false },
    private val longPressSeek: () -> Boolean = { false },
    private val seekKeys: LongPressSeekKeys = CarPlayMediaButton.longPressSeekKeys,
    private val seek: (button: Int, keyName: String, event: KeyEvent) -> Unit = { _, _, _ -> },
    private val notUsed: (keyName: String) -> Unit = { _ -> },
    private val notUsedReleased: (keyName: String, summary: String) -> Unit = { _, _ -> },
    private val uptime: () -> Long = { SystemClock.uptimeMillis() },
    private val send: (Int, String) -> Unit,
) : MediaSession.Callback() {
    private val ignoredTiming = KeyHoldTiming<Int>(uptime)

    override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
        val event = mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
            ?: return false
        // Key-up events and auto-repeats are not counted, so a mapped key held down sends only
        // once.
        val firstDown = event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0
        // Downs, repeats and ups all reach seek, and returning true keeps the system from handling
        // them.
        seekKeys.seekFor(event.keyCode)?.takeIf { longPressSeek() }?.let { button ->
            seek(button, KeyEvent.keyCodeToString(event.keyCode), event)
            return true
        }
        val usage = CarPlayMediaButton.forKeyCode(event.keyCode, experimentalDiLink3Keys()) ?: run {
            if (firstDown) {
                ignoredTiming.pressed(event.keyCode, event)
                notUsed(KeyEvent.keyCodeToString(event.keyCode))
            } else {
                // Release and repeat events only report when KeyHoldTiming returns a summary for a
                // key it saw pressed.
                ignoredTiming.after(event.keyCode, event)?.let { summary ->
                    notUsedReleased(KeyEvent.keyCodeToString(event.keyCode), summary)
                }
            }
            return super.onMediaButtonEvent(mediaButtonIntent)
        }
        if (firstDown) send(usage, KeyEvent.keyCodeToString(event.keyCode))
        // Up and repeat events of mapped keys are also consumed, even though they send nothing.
        return true
    }

    // These arrive through session transport controls rather than button intents, so they skip the
    // key mapping.
    override fun onPlay() = send(1, "play")

    override fun onPause() = send(2, "pause")

    override fun onSkipToNext() = send(4, "next")

    override fun onSkipToPrevious() = send(5, "previous")
}
