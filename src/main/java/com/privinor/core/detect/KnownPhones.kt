/*
 * Persists a phone kind per Bluetooth address and a separate display-name table in private
 * SharedPreferences, both keyed by normalize's trimmed, uppercase address. kindOf and all also
 * read a phone address from the "diplay" preferences and treat it as an iPhone when no kind is
 * stored. forget clears both tables. dropUnprovenAndroid purges ANDROID entries once, guarded by a
 * flag kept in a third preferences file.
 */
package com.privinor.core.detect

import android.content.Context
import android.content.SharedPreferences
import com.privinor.core.core.PhoneKind

/**
 * 已记住的手机：蓝牙地址 → 手机类型，跨重启保留。
 * 另存一份可改名的设备名账。
 */
class KnownPhones(
    context: Context,
) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // 可改名的设备名账
    private val names: SharedPreferences
        get() = app.getSharedPreferences(NAMES, Context.MODE_PRIVATE)

    fun kindOf(address: String): PhoneKind? {
        val addr = normalize(address)
        // A stored value that is not a valid PhoneKind returns null here, without falling back to
        // the CarPlay address.
        prefs.getString(addr, null)?.let { stored ->
            return runCatching { PhoneKind.valueOf(stored) }.getOrNull()
        }
        // CarPlay 记下的手机地址按 iPhone 算
        return if (addr == carPlayPhone()) PhoneKind.IPHONE else null
    }

    /** 记住地址对应的手机类型；UNKNOWN 不记。 */
    fun remember(address: String, kind: PhoneKind) {
        if (kind == PhoneKind.UNKNOWN) return
        prefs.edit().putString(normalize(address), kind.name).apply()
    }

    /** 所有已记住的手机（键已正规化），含 CarPlay 记下的 iPhone。 */
    fun all(): Map<String, PhoneKind> {
        val out = mutableMapOf<String, PhoneKind>()
        prefs.all.forEach { (addr, value) ->
            val kind = runCatching { PhoneKind.valueOf(value as String) }.getOrNull()
            // 键先正规化，大小写不一致的键归到同一身份
            kind?.let { out[normalize(addr)] = it }
        }
        // CarPlay 记下的手机按 iPhone 补上；已记住的值优先
        carPlayPhone()?.let { out.putIfAbsent(it, PhoneKind.IPHONE) }
        return out
    }

    fun forget(address: String) {
        prefs.edit().remove(normalize(address)).apply()
        // Names live in their own file, so both stores must be cleared.
        names.edit().remove(normalize(address)).apply()
    }

    /**
     * 一次性回收：删掉记为 ANDROID 却没以 Android 身份连上过的记录，返回被删的地址。
     * 靠标记位保证只执行一次。
     */
    fun dropUnprovenAndroid(connectedAsAndroid: (String) -> Boolean): List<String> {
        val marker = app.getSharedPreferences(MIGRATIONS, Context.MODE_PRIVATE)
        if (marker.getBoolean(KEY_UNPROVEN_ANDROID, false)) return emptyList()
        // Keys are used as stored, not normalized, so the callback gets the raw keys and the
        // removals target exactly those.
        val dropped = prefs.all.filter { (addr, value) ->
            value == "ANDROID" && !connectedAsAndroid(addr)
        }.keys.toList()
        prefs.edit().apply { dropped.forEach { remove(it) } }.apply()
        // The flag is set even when nothing was dropped, so every later call returns an empty
        // list.
        marker.edit().putBoolean(KEY_UNPROVEN_ANDROID, true).apply()
        return dropped
    }

    // 设备名账的键与 kindOf 相同（正规化后的蓝牙地址）
    fun nameOf(address: String): String? = names.getString(normalize(address), null)

    /** 只在得到非空、又不等于地址本身的新名时落盘改写。 */
    fun rememberName(address: String, name: String?) {
        // Example: "  Car  " becomes "Car". A null or blank name, or one equal to the raw address
        // ignoring case, returns without writing.
        val clean = name?.trim()?.takeIf { it.isNotEmpty() && !it.equals(address, true) } ?: return
        val key = normalize(address)
        if (names.getString(key, null) == clean) return
        names.edit().putString(key, clean).apply()
    }

    private fun carPlayPhone(): String? =
        app.getSharedPreferences("diplay", Context.MODE_PRIVATE)
            .getString("phone_address", null)?.let(::normalize)

    companion object {
        private const val PREFS = "carlink_known_phones"
        private const val NAMES = "carlink_known_phone_names"
        private const val MIGRATIONS = "carlink_known_phones_migrations"
        private const val KEY_UNPROVEN_ANDROID = "unproven_android_dropped"

        /** 身份键正规化：去首尾空白 + 大写。 */
        fun normalize(address: String): String = address.trim().uppercase()
    }
}
