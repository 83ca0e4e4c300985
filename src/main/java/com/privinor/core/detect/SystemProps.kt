package com.privinor.core.detect

/**
 * Reads a platform property through `android.os.SystemProperties`, which is hidden from
 * public SDKs and therefore reached by reflection. Returns null rather than throwing, and
 * null for an empty value.
 */
object SystemProps {
    fun get(key: String): String? =
        runCatching {
            val clazz = Class.forName("android.os.SystemProperties")
            // With an empty default, a missing key comes back empty and is then mapped to null.
            val method = clazz.getMethod("get", String::class.java, String::class.java)
            (method.invoke(null, key, "") as? String).takeUnless { it.isNullOrEmpty() }
        }.getOrNull()
}
