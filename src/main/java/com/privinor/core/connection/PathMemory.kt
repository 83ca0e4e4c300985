/*
 * Saves one wireless path per engine and phone in private shared preferences, using keys from the
 * key helper so that reads, writes and forget all match the same entries.
 */
package com.privinor.core.connection

import android.content.Context
import android.content.SharedPreferences
import com.privinor.core.core.Engine
import com.privinor.core.detect.KnownPhones
import com.privinor.core.settings.WirelessPath

/**
 * Remembers, per phone, which path worked last time. Keyed by
 * `(engine, normalized address)`.
 */
class PathMemory(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("carlink_path_memory", Context.MODE_PRIVATE)

    /**
     * Yields null if nothing is stored or if the stored name matches no WirelessPath constant,
     * because runCatching absorbs the valueOf failure.
     */
    fun lastWorking(engine: Engine, phoneAddress: String): WirelessPath? =
        prefs.getString(key(engine, phoneAddress), null)
            ?.let { runCatching { WirelessPath.valueOf(it) }.getOrNull() }

    fun remember(engine: Engine, phoneAddress: String, path: WirelessPath) {
        prefs.edit().putString(key(engine, phoneAddress), path.name).apply()
    }

    /** Forget a phone's learned path for every engine. */
    fun forget(phoneAddress: String) {
        prefs.edit().apply {
            // All removals go through one editor and are committed by a single apply.
            Engine.entries.forEach { remove(key(it, phoneAddress)) }
        }.apply()
    }

    /**
     * Addresses that normalize to the same value share one entry.
     */
    private fun key(engine: Engine, address: String) =
        "${engine.name}:${KnownPhones.normalize(address)}"
}
