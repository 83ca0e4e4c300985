/*
 * Calls the settings provider through the content resolver, addressed by the authority derived
 * from this app's package name. Any exception is logged and becomes null. In that case read
 * returns an empty Bundle, so callers cannot tell a failure from no stored values.
 */
package com.privinor.core.engine

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log

/**
 * Read/write of OpenHeadUnit's settings across a process boundary, through
 * [AndroidAutoSettingsProvider]. Failures are logged and treated as no result.
 */
object AndroidAutoSettings {

    /** null reads everything. */
    fun read(context: Context, keys: List<String>? = null): Bundle {
        // Without keys no extras are sent, and the provider then returns every stored value.
        val args: Bundle? = keys?.let {
            Bundle().apply { putStringArrayList(EXTRA_KEYS, ArrayList(it)) }
        }
        return call(context, AndroidAutoSettingsProvider.METHOD_GET, args) ?: Bundle()
    }

    fun write(context: Context, values: Bundle) {
        // An empty Bundle skips the cross-process call entirely.
        if (values.isEmpty) return
        call(context, AndroidAutoSettingsProvider.METHOD_PUT, values)
    }

    private fun call(context: Context, method: String, extras: Bundle?): Bundle? =
        runCatching {
            context.contentResolver.call(
                Uri.parse("content://${AndroidAutoSettingsProvider.authority(context)}"),
                method,
                null,
                extras,
            )
        }
            .onFailure { Log.w(TAG, "$method failed: ${it.javaClass.simpleName}: ${it.message}") }
            .getOrNull()

    private const val TAG = "CarLink-AA-Settings"
    private const val EXTRA_KEYS = "keys"
}
