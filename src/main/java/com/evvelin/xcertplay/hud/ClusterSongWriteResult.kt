package com.evvelin.xcertplay.hud

// Classifies the short name=value echoes from the cluster-song settings writes,
// redacting the text value and every unexpected token.
object ClusterSongWriteResult {
    private const val OBSERVED_VENDOR_RESULT = -2_147_482_648
    private val WRITE_NAMES = setOf("source", "state", "text", "write")

    fun summary(output: String): String =
        output.lineSequence()
            .map(String::trim)
            .filter { it.contains('=') }
            .take(4)
            .map { line ->
                val name = line.substringBefore('=').trim().takeIf(WRITE_NAMES::contains) ?: "other"
                val value = line.substringAfter('=').trim()
                // Numbers are re-rendered, so "007" becomes "7"; anything else collapses to an
                // error class, so text values never appear.
                val result = value.toIntOrNull()?.toString() ?: errorClass(value)
                "$name=$result"
            }
            .toList()
            .ifEmpty { listOf("no result lines") }
            .joinToString(" ")

    private fun errorClass(value: String): String {
        val token = value.removePrefix("ERR").trim().substringBefore(':').substringBefore(' ')
            .substringAfterLast('.')
            .filter { it.isLetterOrDigit() || it == '_' || it == '$' }
            .take(60)
        // Only exception-like names survive: "ERR java.lang.IllegalStateException: x" becomes "ERR
        // IllegalStateException".
        return if (token.endsWith("Exception") || token.endsWith("Error")) "ERR $token" else "ERR"
    }

    // Only the complete set of known status codes counts as success; missing, repeated,
    // non-numeric or unknown lines leave the write unverified.
    fun accepted(output: String, clearing: Boolean = false): Boolean {
        val required = if (clearing) setOf("state") else setOf("source", "state", "text")
        val seen = mutableSetOf<String>()
        for (line in output.lineSequence().map(String::trim).filter { it.contains('=') }) {
            val name = line.substringBefore('=').trim()
            val value = line.substringAfter('=').trim().toIntOrNull() ?: return false
            // A clearing write needs only state; otherwise each required name must appear once
            // with 0 or the vendor code.
            if (name !in required || !seen.add(name) || value != 0 && value != OBSERVED_VENDOR_RESULT)
                return false
        }
        // Empty output leaves seen empty, so it fails.
        return seen == required
    }
}
