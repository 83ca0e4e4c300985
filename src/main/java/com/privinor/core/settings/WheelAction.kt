package com.privinor.core.settings

/** What a learned steering-wheel key does; the settings list shows them in this order. */
enum class WheelAction { VOICE, ANSWER, HANG_UP, PLAY_PAUSE, NEXT, PREVIOUS }
