package com.evvelin.xcertplay

/**
 * Steering-wheel key codes registered on Geely head units.
 */
object GeelyWheelKeyCodes {
    const val KEY_PLAY_PAUSE = 200085       // media play/pause
    const val KEY_NEXT = 200087             // media next
    const val KEY_PREVIOUS = 200088         // media previous
    const val KEY_VOICE_ASSIST = 200231     // voice assistant

    /**
     * registeredCodes returns this array and SIRI_ONLY themselves, not copies, so writing into one
     * changes it for every later caller.
     */
    val ALL: IntArray = intArrayOf(KEY_PLAY_PAUSE, KEY_NEXT, KEY_PREVIOUS, KEY_VOICE_ASSIST)

    /** The codes to register for the current audio route: only the voice-assist key over
     *  Bluetooth audio, otherwise all of them. */
    fun registeredCodes(bluetoothAudio: Boolean): IntArray =
        if (bluetoothAudio) SIRI_ONLY else ALL

    /** Only the voice-assist key, without the media codes. */
    val SIRI_ONLY: IntArray = intArrayOf(KEY_VOICE_ASSIST)
}
