/*
 * Keeps one boolean flag per serial in a private SharedPreferences file, so the flag survives
 * process restarts; a serial never remembered, or forgotten, reads as false.
 */
package com.evvelin.xcertplay.orchestration

import android.content.Context
import android.content.SharedPreferences

object WiredReuseMemory {
    private const val PREFS = "carlink_wired_reuse"

    fun knows(context: Context, serial: String): Boolean =
        prefs(context).getBoolean(serial, false)

    fun remember(context: Context, serial: String) {
        // apply() writes the change to disk in the background, but later reads in this process see
        // it at once.
        prefs(context).edit().putBoolean(serial, true).apply()
    }

    fun forget(context: Context, serial: String) {
        prefs(context).edit().remove(serial).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
