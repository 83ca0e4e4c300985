/*
 * Builds short, prefixed log lines about a Bluetooth disable attempt. lines joins a line for the
 * disable command's outcome, an optional line for the radio state when the wait ended, and a line
 * read from a bluetooth_manager dump. Reply and dump text is cut to a small character set and
 * capped in length before it is logged.
 */
package com.evvelin.xcertplay.hud

object BluetoothPauseEvidence {
    fun lines(
        disableSent: Boolean,
        disableReply: String?,
        radioWhenWaitEnded: String?,
        managerDump: String?,
    ): List<String> = listOfNotNull(
        commandLine(disableSent, disableReply),
        radioWhenWaitEnded?.let(::waitLine),
        managerLine(managerDump),
    )

    fun waitLine(radio: String): String =
        "$PREFIX Android Bluetooth was $radio when the wait for the disable ended"

    /**
     * sent is checked first, so a reply is ignored when nothing was sent; a null reply means no
     * reply came back, while a blank one means the command printed nothing.
     */
    fun commandLine(sent: Boolean, reply: String?): String = when {
        !sent -> "$PREFIX svc bluetooth disable not sent"
        reply == null -> "$PREFIX svc bluetooth disable got no ADB reply"
        reply.isBlank() -> "$PREFIX svc bluetooth disable printed nothing"
        else -> "$PREFIX svc bluetooth disable printed '${clean(reply)}'"
    }

    fun managerLine(dump: String?): String {
        if (dump == null) return "$PREFIX bluetooth_manager unavailable"
        val enabled = field(dump, "enabled") ?: "unknown"
        val state = field(dump, "state") ?: "unknown"
        return "$PREFIX bluetooth_manager after DiPlay's restore step enabled=$enabled state=$state"
    }

    /**
     * Takes the first trimmed line that starts with "key:" in any case, then the leading letters,
     * digits and underscores after the colon. For example, "  enabled: true (x)" gives "true", and
     * a value starting with another character gives null, which the caller shows as unknown.
     */
    private fun field(dump: String, key: String): String? = dump.lineSequence()
        .map(String::trim)
        .firstOrNull { it.startsWith("$key:", ignoreCase = true) }
        ?.substringAfter(':')
        ?.trim()
        ?.takeWhile { it.isLetterOrDigit() || it == '_' }
        ?.take(MAX_FIELD_CHARS)
        ?.takeIf { it.isNotEmpty() }

    /**
     * Each disallowed character becomes a space before whitespace runs collapse, so "a\tb!"
     * becomes "a b".
     */
    private fun clean(text: String): String = text
        .replace(unsafeCharacters, " ")
        .replace(spaces, " ")
        .trim()
        .take(MAX_REPLY_CHARS)

    private const val PREFIX = "car Bluetooth pause evidence:"
    private const val MAX_FIELD_CHARS = 24
    private const val MAX_REPLY_CHARS = 160
    private val unsafeCharacters = Regex("[^A-Za-z0-9 _.,:;()/+-]")
    private val spaces = Regex("\\s+")
}
