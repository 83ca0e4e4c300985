package com.evvelin.xcertplay

/**
 * Lets through only one of a CarPlay voice key and a generic voice key that arrive
 * within [WINDOW_MILLIS] of each other, so one press starts one voice session.
 */
class VoiceKeyPair {
    private var carPlayKeyMillis: Long? = null
    private var genericKeyMillis: Long? = null

    fun allowCarPlayKey(nowMillis: Long): Boolean =
        take(nowMillis, genericKeyMillis) { carPlayKeyMillis = it }

    fun allowGenericKey(nowMillis: Long): Boolean =
        take(nowMillis, carPlayKeyMillis) { genericKeyMillis = it }

    private fun take(now: Long, other: Long?, record: (Long) -> Unit): Boolean {
        val distance = other?.let { now - it } ?: Long.MAX_VALUE
        if (distance in 0 until WINDOW_MILLIS) return false
        record(now)
        return true
    }

    companion object {
        const val WINDOW_MILLIS = 1_500L
        val shared = VoiceKeyPair()
    }
}
