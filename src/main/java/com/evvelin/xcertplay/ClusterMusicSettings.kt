/*
 * Reads and writes the cluster music widget options in a private SharedPreferences file and clamps
 * numeric values on both read and write. Getters fall back to defaults when a key is absent.
 * observe lets a caller react to changes under the cluster_music_ prefix until it calls the
 * returned function.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.content.SharedPreferences

/** Cluster music widget preferences. */
object ClusterMusicSettings {
    private const val PREFIX = "cluster_music_"

    private fun prefs(context: Context) =
        context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)

    fun enabled(context: Context) = prefs(context).getBoolean("cluster_music_enabled", false)
    fun permanent(context: Context) = prefs(context).getBoolean("cluster_music_permanent", false)
    fun showBorder(context: Context) = prefs(context).getBoolean("cluster_music_show_border", true)
    /**
     * Stored values outside the range are clamped on read too, so a stored 120 reads back as 95.
     */
    fun x(context: Context) = prefs(context).getInt("cluster_music_x", 50).coerceIn(5, 95)
    fun y(context: Context) = prefs(context).getInt("cluster_music_y", 75).coerceIn(5, 95)
    fun size(context: Context) = prefs(context).getInt("cluster_music_size", 100).coerceIn(50, 300)

    fun saveEnabled(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean("cluster_music_enabled", value).apply()
    }

    fun savePermanent(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean("cluster_music_permanent", value).apply()
    }

    fun saveShowBorder(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean("cluster_music_show_border", value).apply()
    }

    /**
     * Only x, y and size are accepted, and any other key throws IllegalArgumentException.
     * save(ctx, "size", 400) stores 300 under cluster_music_size.
     */
    fun save(context: Context, key: String, value: Int) {
        require(key in setOf("x", "y", "size"))
        val bounds = if (key == "size") 50..300 else 5..95
        prefs(context).edit().putInt("$PREFIX$key", value.coerceIn(bounds)).apply()
    }

    fun observe(context: Context, changed: () -> Unit): () -> Unit {
        val prefs = prefs(context)
        // Any prefixed key triggers the callback, and so does a null key, which SharedPreferences
        // reports after clear().
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key.startsWith(PREFIX)) changed()
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // The returned lambda holds the listener strongly, which matters because SharedPreferences
        // keeps its listeners only weakly.
        return { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
}
