/*
 * Keeps the cluster player switches in the "xcertplay_airplay" preferences, which the background
 * settings also use, and reads one flag it never writes. Each getter reads the stored value with a
 * fixed default, and each save method writes one key with apply(). observe() lets callers re-read
 * the switches after any change to them.
 */
package com.evvelin.xcertplay.airplay

import android.content.Context
import android.content.SharedPreferences

object ClusterPlayerSettings {
    private const val MODE = "cluster_player_enabled"
    private const val SPEED = "cluster_player_speed"
    private const val VEHICLE = "cluster_player_vehicle"
    private const val FIT_VISIBLE = "cluster_player_fit_visible"

    private fun prefs(context: Context) = context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)

    fun selected(context: Context): Boolean =
        prefs(context).getBoolean(MODE, false)

    /**
     * Both flags must be true: the player being selected is not enough. For example, if it is
     * selected but "cluster_map_enabled" is false or was never set, the result is false.
     */
    fun enabled(context: Context): Boolean =
        selected(context) && prefs(context).getBoolean("cluster_map_enabled", false)

    fun speed(context: Context): Boolean =
        prefs(context).getBoolean(SPEED, false)

    fun vehicle(context: Context): Boolean =
        prefs(context).getBoolean(VEHICLE, false)

    /**
     * Unlike the other switches, this one reads as true until it is saved.
     */
    fun fitVisible(context: Context): Boolean =
        prefs(context).getBoolean(FIT_VISIBLE, true)

    fun save(context: Context, selected: Boolean) {
        prefs(context).edit().putBoolean(MODE, selected).apply()
    }

    fun saveSpeed(context: Context, show: Boolean) {
        prefs(context).edit().putBoolean(SPEED, show).apply()
    }

    fun saveVehicle(context: Context, show: Boolean) {
        prefs(context).edit().putBoolean(VEHICLE, show).apply()
    }

    fun saveFitVisible(context: Context, fit: Boolean) {
        prefs(context).edit().putBoolean(FIT_VISIBLE, fit).apply()
    }

    fun observe(context: Context, changed: () -> Unit): () -> Unit {
        val preferences = prefs(context)
        // The prefix check matches all four keys defined above. The explicit check adds the map
        // flag, because enabled() depends on it.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key.startsWith("cluster_player_") || key == "cluster_map_enabled") changed()
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        return { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
}
