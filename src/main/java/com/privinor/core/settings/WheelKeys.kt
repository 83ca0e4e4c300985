package com.privinor.core.settings

import android.view.KeyEvent

/** Learned steering-wheel keys: which key code stands for which [WheelAction]. */
object WheelKeys {
    /** The key code each action is delivered as to the engines. */
    private val TARGET = mapOf(
        WheelAction.VOICE to KeyEvent.KEYCODE_VOICE_ASSIST,
        WheelAction.ANSWER to KeyEvent.KEYCODE_CALL,
        WheelAction.HANG_UP to KeyEvent.KEYCODE_ENDCALL,
        WheelAction.PLAY_PAUSE to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        WheelAction.NEXT to KeyEvent.KEYCODE_MEDIA_NEXT,
        WheelAction.PREVIOUS to KeyEvent.KEYCODE_MEDIA_PREVIOUS,
    )

    /** Keys the system or focus movement needs; they are never learned. */
    private val RESERVED = setOf(
        KeyEvent.KEYCODE_UNKNOWN, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_POWER,
        KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE,
        KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT,
        KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_APP_SWITCH,
    )

    fun canLearn(keyCode: Int): Boolean = keyCode > 0 && keyCode !in RESERVED

    /** Learned code → delivered code. */
    fun remap(keys: Map<WheelAction, Int>): Map<Int, Int> =
        keys.entries.associate { (action, code) -> code to TARGET.getValue(action) }

    /** CarPlay takes call keys only when answer or hang-up has a key. */
    fun needsCarPlayCallKeys(keys: Map<WheelAction, Int>): Boolean =
        WheelAction.ANSWER in keys || WheelAction.HANG_UP in keys

    /** The Android Auto engine's "from-to" key-code entries. */
    fun diAutoKeyCodes(keys: Map<WheelAction, Int>): Set<String> =
        remap(keys).map { (from, to) -> "$from-$to" }.toSet()

    /** Gives [action] the key, taking it from any other action that had it. */
    fun assign(keys: Map<WheelAction, Int>, action: WheelAction, keyCode: Int): Map<WheelAction, Int> =
        keys.filterValues { it != keyCode } + (action to keyCode)
}
