/*
 * Serves the "settings" SharedPreferences to other processes through ContentProvider.call. A get
 * copies the requested keys, or all stored keys, into a result Bundle by type. A put applies each
 * Bundle entry to the preferences, then mirrors auto-start flags through Settings and broadcasts a
 * night-mode refresh request. The query, insert, update and delete overrides return null or zero,
 * so call is the only path that reads or writes data.
 */
package com.privinor.core.engine

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.evtavan.openheadunit.utils.Settings

/**
 * Exposes the engine's "settings" preferences to other processes through [call]:
 * [METHOD_GET] reads values, [METHOD_PUT] writes them.
 */
class AndroidAutoSettingsProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        // With no context attached to the provider nothing can be read, so an empty result is
        // returned.
        val context: Context = context ?: return Bundle()
        val prefs: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val result = Bundle()

        when (method) {
            METHOD_GET -> {
                val all: Map<String, *> = prefs.all
                // Requested names that are not stored are skipped below, so asking for a and b
                // with only a=true stored yields a Bundle holding just a.
                val keys: List<String> = extras?.getStringArrayList(EXTRA_KEYS) ?: all.keys.toList()
                for (name: String in keys) {
                    when (val v = all[name]) {
                        is Boolean -> result.putBoolean(name, v)
                        is Int -> result.putInt(name, v)
                        is Long -> result.putLong(name, v)
                        is Float -> result.putFloat(name, v)
                        is String -> result.putString(name, v)
                        is Set<*> -> result.putStringArrayList(name, ArrayList(v.filterIsInstance<String>()))
                        // Missing keys and other types are left out.
                        else -> Unit
                    }
                }
            }
            METHOD_PUT -> {
                // A put with no extras returns an empty result without opening an editor.
                val values: Bundle = extras ?: return result

                // Written with commit() so the change is stored before the call returns.
                val editor = prefs.edit()
                for (name: String in values.keySet()) {
                    when (val v = values.get(name)) {
                        // A key sent with a null value is deleted from the preferences.
                        null -> editor.remove(name)

                        is Boolean -> editor.putBoolean(name, v)

                        is Int -> editor.putInt(name, v)

                        is Long -> editor.putLong(name, v)

                        is Float -> editor.putFloat(name, v)

                        is String -> editor.putString(name, v)

                        // String sets travel as lists in a Bundle.
                        is ArrayList<*> ->
                            editor.putStringSet(name, v.filterIsInstance<String>().toSet())

                        // Unsupported types leave the key untouched.
                        else -> Log.w(TAG, "ignoring $name of ${v.javaClass.simpleName}")
                    }
                }
                editor.commit()
                // Mirroring runs after the commit, so the flags are already in the main
                // preferences when device storage is synced.
                syncDeviceProtected(context, values)
                // Only the written key names decide whether a broadcast is sent; the values are
                // not inspected.
                notifyEngine(context, values.keySet())
            }
        }
        return result
    }

    /**
     * Mirrors any auto-start flags that were written into device-protected storage.
     */
    private fun syncDeviceProtected(context: Context, values: Bundle) {
        // Returns null for keys absent from the Bundle, so flags the caller did not send are not
        // synced.
        fun flag(key: String): Boolean? =
            if (values.containsKey(key)) values.getBoolean(key) else null

        flag("auto-start-on-boot")
            ?.let { Settings.syncAutoStartOnBootToDeviceStorage(context, it) }
        flag("auto-start-on-screen-on")
            ?.let { Settings.syncAutoStartOnScreenOnToDeviceStorage(context, it) }
        flag("auto-start-on-usb")
            ?.let { Settings.syncAutoStartOnUsbToDeviceStorage(context, it) }
        flag("auto-start-on-wifi")
            ?.let { Settings.syncAutoStartOnWifiToDeviceStorage(context, it) }
    }

    /**
     * Asks the engine to refresh night mode when a night-mode setting was written.
     */
    private fun notifyEngine(context: Context, keys: Set<String>) {
        // One broadcast is sent per put, however many keys with the night-mode prefix it wrote.
        if (keys.any { it.startsWith("night-mode") }) {
            // setPackage restricts delivery to receivers in this app's own package.
            context.sendBroadcast(
                Intent("com.evtavan.openheadunit.aap.action.REQUEST_NIGHT_MODE_UPDATE")
                    .setPackage(context.packageName),
            )
        }
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /**
         * These names are shared with AndroidAutoSettings; any other method name matches no branch
         * and gets an empty Bundle back.
         */
        const val METHOD_GET = "get"
        const val METHOD_PUT = "put"
        const val EXTRA_KEYS = "keys"

        /**
         * The client builds its content URI from this too; for a package com.example the authority
         * is com.example.androidauto.settings.
         */
        fun authority(context: Context) = "${context.packageName}.androidauto.settings"

        private const val TAG = "CarLink-AA-Settings"
    }
}
