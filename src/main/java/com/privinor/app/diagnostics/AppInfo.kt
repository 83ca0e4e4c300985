package com.privinor.app.diagnostics

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display

/**
 * Everything the About screen needs: app and engine versions, device facts, and the
 * bundled licence texts.
 */
object AppInfo {

    /**
     * Literal values, not read from the installed package, so they change only when edited here.
     */
    val versionName: String
        get() = "1.0.54-j8"

    val versionCode: Int
        get() = 10054

    /** Engine versions, maintained by hand. */
    val carPlayEngineVersion: String
        get() = "0.2.22"
    val androidAutoEngineVersion: String
        get() = "0.3.12"

    /** Source repositories of the engines. */
    const val CARPLAY_ENGINE_SOURCE = "https://source.example/carplay-engine"
    const val ANDROID_AUTO_ENGINE_SOURCE = "https://source.example/android-auto-engine"

    /** Device maker with its first letter title-cased, empty when unknown. */
    val manufacturer: String
        get() {
            val m = Build.MANUFACTURER.orEmpty()
            // Only the first character changes; "samsung" becomes "Samsung", and an empty string
            // stays empty.
            return m.replaceFirstChar { it.titlecase() }
        }

    /** Device model name, empty when unknown. */
    val model: String
        get() = Build.MODEL.orEmpty()

    /** Android version string of the device, empty when unknown. */
    val androidRelease: String
        get() = Build.VERSION.RELEASE.orEmpty()

    /** Real pixel size of the default display. */
    fun screenPixels(context: Context): Pair<Int, Int> {
        val metrics = screenMetrics(context)
        return metrics.widthPixels to metrics.heightPixels
    }

    /** Real [DisplayMetrics] of the default display, or the context's resource metrics
     *  when that display is unavailable. */
    fun screenMetrics(context: Context): DisplayMetrics {
        // Either the service or the default display can be null; both cases use the fallback
        // below.
        val display = context.getSystemService(DisplayManager::class.java)
            ?.getDisplay(Display.DEFAULT_DISPLAY)
        return DisplayMetrics().apply {
            // Real metrics give the full panel size, while the resource metrics may leave out
            // system decoration areas.
            if (display != null) display.getRealMetrics(this)
            else setTo(context.resources.displayMetrics)
        }
    }

    /**
     * A bundled asset, or null when it can't be read.
     */
    fun readAsset(context: Context, path: String): String? = runCatching {
        // A missing asset or a read error becomes null, and use() closes the stream either way.
        context.assets.open(path).bufferedReader().use { it.readText() }
    }.getOrNull()

    /** License-file hard wraps flattened to paragraphs — one per entry, blank-line separated. */
    fun paragraphs(text: String): List<String> =
        text.replace("\r\n", "\n").split(Regex("\n\\s*\n"))
            .map { it.lines().joinToString(" ") { l -> l.trim() }.trim() }
            .filter { it.isNotEmpty() }

    /**
     * Paths are relative to the assets root and are meant for readAsset.
     */
    const val GPL_ASSET = "carlink-licenses/GPL-3.0.txt"
    const val AGPL_ASSET = "carlink-licenses/AGPL-3.0.txt"

    const val BYDMATE_ASSET = "byd-hud-icons/LICENSE-BYDMate.txt"
}
