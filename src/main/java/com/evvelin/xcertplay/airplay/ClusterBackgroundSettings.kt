/*
 * Stores whether the cluster background moves as one flag in the "xcertplay_airplay" preferences,
 * and lets callers register a callback that runs when that flag changes.
 */
package com.evvelin.xcertplay.airplay

import android.content.Context
import android.content.SharedPreferences

object ClusterBackgroundSettings {
    private fun prefs(context: Context) = context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)

    fun motion(context: Context): Boolean = prefs(context).getBoolean("cluster_background_motion", false)

    fun saveMotion(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("cluster_background_motion", enabled).apply()
    }

    fun observe(context: Context, changed: () -> Unit): () -> Unit {
        val preferences = prefs(context)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            // A null key means the preferences were cleared.
            when (key) {
                null, "cluster_background_motion" -> changed()
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Calling the returned function is the only way to unregister this listener, so callers
        // should keep it and call it when they stop observing.
        return { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
}
