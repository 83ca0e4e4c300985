package com.privinor.core.settings

import android.content.Context
import android.os.Bundle

import com.privinor.core.engine.AndroidAutoSettings

/**
 * The one place the settings registry reads and writes Android Auto's own settings.
 * A setting's controller receives this.
 */
class EngineAccess(

    /** The context, for callers that need more than the bundle. */
    val context: Context,
) {
    /** The last loaded Android Auto settings, with this instance's writes applied. */
    @Volatile
    var androidAuto: Bundle = Bundle()
        private set

    /** Loads the engine's Android Auto settings. */
    fun loadAndroidAuto() {
        androidAuto = AndroidAutoSettings.read(context)
    }

    fun aaInt(
        key: String,
        default: Int,
    ): Int = if (androidAuto.containsKey(key)) androidAuto.getInt(key, default) else default

    fun aaBool(
        key: String,
        default: Boolean,
    ): Boolean = if (androidAuto.containsKey(key)) androidAuto.getBoolean(key, default) else default

    /**
     * A key that maps to null also yields default.
     */
    fun aaString(
        key: String,
        default: String,
    ): String = androidAuto.getString(key) ?: default

    /**
     * Writes one Android Auto setting. The value is stored by its runtime type
     * (Int, Boolean or String); only the changed key is written.
     * [androidAuto] updates at once so the next read reflects the edit.
     */
    fun putAa(
        key: String,
        value: Any,
    ) {
        val changed =
            Bundle().apply {
                // A value of any other type leaves changed empty, so androidAuto keeps its values
                // and an empty bundle is written.
                when (value) {
                    is Int -> putInt(key, value)
                    is Boolean -> putBoolean(key, value)
                    is String -> putString(key, value)
                }
            }
        // A copy is reassigned instead of editing in place, so readers of the volatile field see
        // either the old bundle or the new one.
        androidAuto = Bundle(androidAuto).apply { putAll(changed) }
        // The local bundle is updated first; if write throws, androidAuto already holds the new
        // value.
        AndroidAutoSettings.write(context, changed)
    }
}
