package com.privinor.core.diagnostics

/**
 * Redacts private values from log text before it is displayed, kept or shared.
 *
 * Two kinds of value are hidden: hardware addresses in MAC form, which are replaced
 * with a marker, and credentials after a password-like keyword, whose value is
 * replaced while the keyword and separator are kept.
 */
object LogMasking {
    private const val ADDRESS_MARKER = "[address]"
    private const val SECRET_MARKER = "[hidden]"

    /**
     * Addresses are replaced first. A credential whose value was an address still ends up as the
     * secret marker.
     */
    fun mask(text: String): String =
        text.replace(MAC, ADDRESS_MARKER)
            .replace(SECRET) { "${it.groupValues[1]}${it.groupValues[2]}$SECRET_MARKER" }

    /** Six hex pairs separated by '-' or ':', not when part of a longer hex run. */
    private val MAC =
        Regex("""(?i)(?<![0-9a-f:])(?:[0-9a-f]{2}[-:]){5}[0-9a-f]{2}(?![0-9a-f:])""")

    /**
     * Keyword, separator, then a value. The value is a quoted string, which may hold
     * spaces, or a run of characters that ends at whitespace or one of , ; ) so that
     * "(PSK: hunter2)" leaves its closing paren alone.
     */
    private val SECRET =
        Regex("""(?i)(?<![a-z0-9])(password|passphrase|passwd|psk|pre.?shared.?key|wpa.?key)(\s*(?:=|:)\s*)("[^"]*"|'[^']*'|[^\s,;)]+)""")
}
