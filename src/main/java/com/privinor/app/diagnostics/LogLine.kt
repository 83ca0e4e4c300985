package com.privinor.app.diagnostics

/**
 * A single picked-out log line, tagged with the source it came from.
 */
data class LogLine(
    val timeMillis: Long,
    val source: LogSource,
    /** logcat priority letter, or null when unknown. */
    val level: Char?,
    val text: String,
) {
    /**
     * Only error, assert and warning count. A null level never does.
     */
    val isProblem: Boolean get() = level == 'E' || level == 'A' || level == 'W'
}
