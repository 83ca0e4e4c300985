package com.evvelin.xcertplay

import android.content.Context
import android.provider.Settings
import com.evvelin.xcertplay.adb.LocalAdb
import com.evvelin.xcertplay.host.R

/**
 * Why the video handoff could not read the vehicle gear, carried between screens
 * as a single token.
 */
enum class VideoGearProblem {
    NOT_APPROVED,
    ADB_OFF,
    ADB_NETWORK_NOT_ANSWERING,
    PAIRING_ONLY,
    GEAR_UNREADABLE,
    NO_REPLY,

    /** ADB access was never checked. */
    NOT_CHECKED;

    fun hint(): Int = when (this) {
        NOT_APPROVED -> R.string.adb_not_approved
        ADB_OFF -> R.string.adb_off
        ADB_NETWORK_NOT_ANSWERING -> R.string.adb_network_not_answering
        PAIRING_ONLY -> R.string.adb_pairing_only
        GEAR_UNREADABLE -> R.string.adb_vehicle_gear_unreadable
        NO_REPLY -> R.string.video_gear_no_reply
        NOT_CHECKED -> R.string.adb_not_checked
    }

    /** The problem as a token that [parse] reads back. */
    val token: String get() = PREFIX + name

    companion object {
        private const val PREFIX = "video:gear:"

        fun of(context: Context, adb: LocalAdb.Access?, replied: Boolean): VideoGearProblem = when (adb) {
            null -> NOT_CHECKED
            LocalAdb.Access.NOT_APPROVED -> NOT_APPROVED
            LocalAdb.Access.UNREACHABLE -> {
                val enabled = runCatching {
                    Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0)
                }.getOrDefault(0)
                if (enabled == 1) ADB_NETWORK_NOT_ANSWERING else ADB_OFF
            }
            LocalAdb.Access.UNSUPPORTED -> PAIRING_ONLY
            LocalAdb.Access.READY -> if (replied) GEAR_UNREADABLE else NO_REPLY
        }

        fun parse(token: String): VideoGearProblem? {
            val tail = token.removePrefix(PREFIX).takeIf { it != token } ?: return null
            return values().firstOrNull { it.name == tail }
        }
    }
}
