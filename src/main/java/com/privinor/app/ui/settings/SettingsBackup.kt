/*
 * Converts the backed-up keys of two SharedPreferences files, plus a car brand and Advanced
 * overrides, to and from a versioned JSON document. The `fields` schema drives all three
 * operations: export copies the schema keys each file holds, parse vets each present key through
 * `check`, and applyPreferences writes the vetted values back, one file at a time. A Backup is
 * built only by parse in this code, so applyPreferences relies on its values already having the
 * schema's types. Secret fields are left out of an export unless requested, and a backup made
 * without them leaves the stored passwords alone when applied.
 */
package com.privinor.app.ui.settings

import android.content.Context
import com.privinor.app.ui.UiPreferences
import com.privinor.app.ui.theme.RenderingMode
import com.privinor.app.ui.theme.ThemeMode
import com.privinor.app.ui.theme.UiProfileMode
import com.privinor.core.settings.AdvancedSettings
import com.privinor.core.settings.CarBrand
import com.privinor.core.settings.ConnectionMethod
import com.privinor.core.settings.Control
import com.privinor.core.settings.DayNight
import com.privinor.core.settings.InterfaceSize
import com.privinor.core.settings.Picture
import kotlin.ranges.ClosedFloatingPointRange
import org.json.JSONObject

/**
 * JSON serialisation of the user's choices (car hotspot SSID + password, home Wi-Fi SSID/password, car
 * brand, Advanced overrides) into a schema-versioned document and back. Passwords are only written when
 * the caller asks for them.
 *
 * Export reads the covered SharedPreferences files; [applyPreferences] writes a validated backup back
 * into them with `commit()`.
 */
object SettingsBackup {

    /**
     * Export writes this marker and parse rejects any document whose "format" differs.
     */
    const val FORMAT = "carlink-settings"
    /**
     * Parse accepts versions 1 through this value, so raising it keeps older backups readable.
     */
    const val VERSION = 1

    /** One schema-covered field. [file] keys the SharedPreferences file; [secret] fields are the Wi-Fi passwords. */
    private class Field(
        val file: String,
        val key: String,
        val type: Type,
        val allowed: Set<String>? = null,
        val range: ClosedFloatingPointRange<Double>? = null,
        val secret: Boolean = false,
    )

    /**
     * The type picks the cast in `check`, and the resulting Kotlin value type picks the editor put
     * call in applyPreferences.
     */
    private enum class Type { BOOL, INT, FLOAT, STRING }

    // --- the schema: every SharedPreferences key covered by the backup ---------
    private inline fun <reified T : Enum<T>> names(): Set<String> = enumValues<T>().map { it.name }.toSet()

    /**
     * These names serve both as SharedPreferences file names and as the keys of the sections under
     * "settings".
     */
    private const val UNIFIED = "carlink_unified"
    private const val CARLINK = "carlink"
    /**
     * Minute of the day, from 0 (00:00) to 1439 (23:59).
     */
    private val minutes = 0.0..1439.0

    /**
     * Adding an entry here makes the key exported, parsed and applied. Because groupBy keeps
     * first-seen order, UNIFIED is always handled before CARLINK.
     */
    private val fields: List<Field> = listOf(
        // carlink_unified
        Field(UNIFIED, "connection_method", Type.STRING, names<ConnectionMethod>()),
        Field(UNIFIED, "car_hotspot_ssid", Type.STRING),
        Field(UNIFIED, "car_hotspot_password", Type.STRING, secret = true),
        Field(UNIFIED, "home_wifi_ssid", Type.STRING),
        Field(UNIFIED, "home_wifi_password", Type.STRING, secret = true),
        Field(UNIFIED, "picture", Type.STRING, names<Picture>()),
        Field(UNIFIED, "interface_size", Type.STRING, names<InterfaceSize>()),
        Field(UNIFIED, "day_night", Type.STRING, names<DayNight>()),
        Field(UNIFIED, "night_start", Type.INT, range = minutes),
        Field(UNIFIED, "night_end", Type.INT, range = minutes),
        Field(UNIFIED, "right_hand_drive", Type.BOOL),
        Field(UNIFIED, "sound_car_bluetooth", Type.BOOL),
        Field(UNIFIED, "send_location", Type.BOOL),
        Field(UNIFIED, "byd_directions", Type.BOOL),
        Field(UNIFIED, "duck_music_directions", Type.BOOL),
        Field(UNIFIED, "same_wifi_wired", Type.BOOL),
        Field(UNIFIED, "show_advanced", Type.BOOL),
        Field(UNIFIED, "lab_unlocked", Type.BOOL),
        Field(UNIFIED, "wheel_keys", Type.STRING),
        Field(UNIFIED, "android_auto_back", Type.BOOL),
        // carlink
        Field(CARLINK, "auto_connect_usb", Type.BOOL),
        Field(CARLINK, "auto_connect_bluetooth", Type.BOOL),
        Field(CARLINK, "start_on_boot", Type.BOOL),
        Field(CARLINK, "wireless_on_external_bluetooth", Type.BOOL),
        Field(CARLINK, "use_android_bluetooth", Type.BOOL),
        Field(CARLINK, "android_auto_on_screen", Type.BOOL),
        Field(CARLINK, "floating_switcher", Type.BOOL),
        Field(CARLINK, "update_auto_check", Type.BOOL),
        Field(CARLINK, "theme_mode", Type.STRING, names<ThemeMode>()),
        Field(CARLINK, "ui_profile_mode", Type.STRING, names<UiProfileMode>()),
        Field(CARLINK, "rendering_mode", Type.STRING, names<RenderingMode>()),
        Field(CARLINK, "interface_scale", Type.FLOAT, range = UiPreferences.INTERFACE_SCALES.min().toDouble()
            ..UiPreferences.INTERFACE_SCALES.max().toDouble()),
    )

    /** A fully validated, ready-to-apply backup. Every field the file carried passed its type/value check. */
    class Backup(
        internal val values: Map<String, Map<String, Any?>>,
        val carBrand: CarBrand?,
        val advanced: Map<String, String>,
        val withPasswords: Boolean,
        val createdMillis: Long?,
    ) {
        // Counts each preference value in every section, each Advanced entry, and one for a brand;
        // for example, 5 + 3 values, 2 Advanced and a brand give 11.
        val count: Int get() = values.values.sumOf { it.size } + advanced.size + if (carBrand != null) 1 else 0
    }

    fun export(
        context: Context,
        carBrand: CarBrand?,
        advanced: Map<String, String>?,
        withPasswords: Boolean,
        nowMillis: Long = System.currentTimeMillis(),
    ): String {
        val values = JSONObject()
        for ((file, fs) in fields.groupBy { it.file }) {
            val prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE)
            val all = prefs.all
            val section = JSONObject()
            for (f in fs) {
                // Secret fields are skipped unless passwords were requested, so the document never
                // carries them by default.
                if (f.secret && !withPasswords) continue
                // Keys the file does not hold are omitted; present values keep the type
                // SharedPreferences stored, such as an Int for night_start.
                val v = all[f.key] ?: continue
                section.put(f.key, v)
            }
            // A section is written even when empty, so on import its file is still present and
            // applyPreferences clears that file's schema keys.
            values.put(file, section)
        }
        val root = JSONObject()
            .put("format", FORMAT)
            .put("version", VERSION)
            .put("created", nowMillis)
            .put("passwords", withPasswords)
            .put("settings", values)
        if (carBrand != null) root.put("carBrand", carBrand.name)
        // Only ids known to AdvancedSettings are written, so parse's unknown-id check cannot
        // reject a file exported here.
        root.put("advanced", JSONObject((advanced ?: emptyMap()).filterKeys { id -> AdvancedSettings.all.any { it.id == id } }))
        return root.toString(2)
    }

    /** @throws IllegalArgumentException for anything that is not a valid current-schema backup */
    fun parse(text: String): Backup {
        // Malformed JSON is reported as IllegalArgumentException, like every other rejection.
        val root = runCatching { JSONObject(text) }.getOrElse { throw IllegalArgumentException("not JSON") }
        require(root.optString("format") == FORMAT) { "not a CarLink settings backup" }
        // A missing or non-numeric version becomes -1 and fails the range check.
        val version = root.optInt("version", -1)
        require(version in 1..VERSION) { "backup version $version is newer than this CarLink" }
        val settings = root.optJSONObject("settings") ?: JSONObject()
        // Only sections present in the document are kept; keys outside the schema are ignored, and
        // the first bad value aborts the whole parse.
        val values = fields.groupBy { it.file }
            .filterKeys { settings.has(it) }
            .mapValues { (file, fs) ->
                val section = settings.optJSONObject(file) ?: throw IllegalArgumentException("bad section $file")
                fs.filter { section.has(it.key) }.associate { it.key to check(it, section.get(it.key)) }
            }
        // A missing or empty brand gives null; a name not in CarBrand throws.
        val carBrand = root.optString("carBrand", "").ifEmpty { null }?.let { name ->
            CarBrand.entries.firstOrNull { it.name == name } ?: throw IllegalArgumentException("unknown car brand $name")
        }
        val advancedObj = root.optJSONObject("advanced") ?: JSONObject()
        val advanced = advancedObj.keys().asSequence().associate { id ->
            val setting = AdvancedSettings.all.firstOrNull { it.id == id } ?: throw IllegalArgumentException("unknown Advanced setting $id")
            // toString turns a JSON boolean true into "true", which is the form the Toggle check
            // compares against.
            val value = advancedObj.get(id).toString()
            val legal = when (val c = setting.control) {
                is Control.Toggle -> value == "true" || value == "false"
                is Control.Choice -> c.options.any { it.value == value }
            }
            require(legal) { "bad value for $id" }
            id to value
        }
        return Backup(
            values = values,
            carBrand = carBrand,
            advanced = advanced,
            withPasswords = root.optBoolean("passwords", false),
            createdMillis = root.optLong("created").takeIf { it > 0 },
        )
    }

    /** One raw value vetted against its field's type, allowed strings, and range. Returns the normalised value. */
    private fun check(f: Field, raw: Any): Any {
        val value = when (f.type) {
            Type.BOOL -> raw as? Boolean
            // 30 and 30.0 both yield 30, while 30.5 is rejected; 3e9 clamps to Int.MAX_VALUE on
            // toInt, no longer matches, and is rejected too.
            Type.INT -> (raw as? Number)?.takeIf { it.toDouble() == it.toInt().toDouble() }?.toInt()
            // NaN and infinities are rejected before the range check.
            Type.FLOAT -> (raw as? Number)?.toFloat()?.takeIf { it.isFinite() }
            Type.STRING -> raw as? String
        } ?: throw IllegalArgumentException("bad value for ${f.key}")
        // Enum names must match exactly, case included.
        if (f.allowed != null && value !in f.allowed) throw IllegalArgumentException("bad value for ${f.key}")
        // Only INT and FLOAT fields carry a range, so the Number cast holds; night_start = 1440,
        // for example, fails this check.
        if (f.range != null && (value as Number).toDouble() !in f.range) throw IllegalArgumentException("${f.key} out of range")
        return value
    }

    /** Writes a validated backup's preference sections synchronously with commit(). */
    fun applyPreferences(context: Context, backup: Backup) {
        for ((file, fs) in fields.groupBy { it.file }) {
            // Files with no section in the backup are left untouched.
            val section = backup.values[file] ?: continue
            val editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
            for (f in fs) {
                when (val v = section[f.key]) {
                    // A key the section lacks is removed, except for a secret when the backup has
                    // no passwords; this keeps the stored Wi-Fi password instead of wiping it.
                    null -> if (!(f.secret && !backup.withPasswords)) editor.remove(f.key)
                    is Boolean -> editor.putBoolean(f.key, v)
                    is Int -> editor.putInt(f.key, v)
                    is Float -> editor.putFloat(f.key, v)
                    is String -> editor.putString(f.key, v)
                }
            }
            // Each file is committed on its own, so the two files are written one after the other
            // rather than together.
            editor.commit()
        }
    }
}
