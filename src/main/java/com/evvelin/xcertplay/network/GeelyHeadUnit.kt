/*
 * Decides once, when the object is first used, whether this device is a Geely or Lynk head unit by
 * matching its lowercased build identifiers against exact values and brand substrings.
 */
package com.evvelin.xcertplay.network

import android.os.Build

/** Detects whether the app is running on a Geely/Lynk head unit. */
object GeelyHeadUnit {
    private const val PRODUCT = "geely_fx11"
    private const val MODEL = "cs11_a4"

    val detected: Boolean = getIdentifiers().any { identifier ->
        identifier == PRODUCT ||
            identifier == MODEL ||
            "geely" in identifier ||
            "lynk" in identifier
    }

    /**
     * If reading any Build field throws, the empty list makes detected false.
     */
    private fun getIdentifiers(): List<String> = runCatching {
        listOf(
            Build.PRODUCT,
            Build.DEVICE,
            Build.MODEL,
            Build.MANUFACTURER,
            Build.BRAND,
        ).map { it.lowercase() }
    }.getOrDefault(emptyList())
}
