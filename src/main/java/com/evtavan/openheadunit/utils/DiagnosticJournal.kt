package com.evtavan.openheadunit.utils

/** The last lines the engine noted for diagnostics, each with its level (Log priority). */
object DiagnosticJournal {
    private const val MAX_LINES = 500
    private val lines = ArrayDeque<String>()

    @Synchronized
    fun record(level: Int, line: String) {
        if (lines.size == MAX_LINES) lines.removeFirst()
        lines.addLast("$level $line")
    }

    @Synchronized
    fun snapshot(): List<String> = lines.toList()
}
