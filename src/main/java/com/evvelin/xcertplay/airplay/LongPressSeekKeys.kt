package com.evvelin.xcertplay.airplay

import android.view.KeyEvent

/**
 * The firmware's long-press media seek keycodes, `KEYCODE_AUTO_MEDIA_NEXT_LP` and
 * `KEYCODE_AUTO_MEDIA_PREVIOUS_LP`, resolved by name instead of by a hard-coded number.
 *
 * The name-to-code and code-to-name lookups are injected so the mapping logic is
 * unit-testable off-device.
 */
class LongPressSeekKeys(
    /** Key name → keycode. */
    private val fromName: (String) -> Int,
    /** Keycode → technical name, or null. */
    private val toName: (Int) -> String?,
) {

    /** Resolved once on first use; empty if this firmware names neither key. */
    private val codes: Map<String, Int> by lazy { lookUp() }

    /** True when this firmware defines at least one of the two long-press keys. */
    val available: Boolean get() = codes.isNotEmpty()

    /**
     * Used only by describe(); seekFor matches names directly and never reads these.
     */
    private val next: Int? get() = codes["KEYCODE_AUTO_MEDIA_NEXT_LP"]
    private val previous: Int? get() = codes["KEYCODE_AUTO_MEDIA_PREVIOUS_LP"]

    /** One-line diagnostic: which keys are live and the code each resolved to. */
    fun describe(): String =
        if (available) {
            "next=${next ?: "none"} previous=${previous ?: "none"}"
        } else {
            "not named by this firmware"
        }

    /**
     * Map a keycode to the relative seek step it should drive, or null if it is not a
     * long-press seek key.
     */
    fun seekFor(keyCode: Int): Int? =
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            // KEYCODE_UNKNOWN short-circuits here so it is never looked up by name.
            null
        } else {
            // Matching the name rather than the resolved codes lets a key map even when lookUp
            // found no code for it.
            when (name(keyCode)) {
                "KEYCODE_AUTO_MEDIA_NEXT_LP" -> 7
                "KEYCODE_AUTO_MEDIA_PREVIOUS_LP" -> 8
                else -> null
            }
        }

    /**
     * Technical name for [keyCode] on this firmware, or null if unknown/unnamed. Fully
     * guarded, so the caller never throws out of key dispatch.
     */
    private fun name(keyCode: Int): String? =
        runCatching { toName(keyCode) }.getOrNull()

    /**
     * Resolve the two keys. The fast path asks for each by name. If that fails for one, a
     * fallback scans the keycode range and maps by name — slower, but the value is the same.
     */
    internal fun lookUp(): Map<String, Int> {
        val wanted = listOf("KEYCODE_AUTO_MEDIA_NEXT_LP", "KEYCODE_AUTO_MEDIA_PREVIOUS_LP")
        val found = mutableMapOf<String, Int>()
        for (name in wanted) {
            // The lookup may throw, so it is guarded.
            val code = runCatching { fromName(name) }.getOrNull()
            // A throw or a KEYCODE_UNKNOWN result both leave the name unresolved for the fallback
            // scan.
            if (code != null && code != KeyEvent.KEYCODE_UNKNOWN) found[name] = code
        }
        if (found.size < wanted.size) {
            // Starts at 1 to skip KEYCODE_UNKNOWN (0); codes above LAST_SCANNED_CODE are never
            // found.
            for (code in 1..LAST_SCANNED_CODE) {
                val name = name(code) ?: continue
                // A fast-path result is never overwritten, and only the lowest scanned code per
                // name is kept.
                if (name in wanted && name !in found) {
                    found[name] = code
                    if (found.size == wanted.size) break
                }
            }
        }
        return found
    }

    companion object {
        /** Highest keycode the fallback scan checks. */
        const val LAST_SCANNED_CODE = 1023
    }
}
