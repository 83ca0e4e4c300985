package com.privinor.core.connection

/**
 * One recorded problem: when it happened, on which path, at which stage, and what it was.
 */
data class ProblemRecord(
    /** Wall-clock time in milliseconds. */
    val atMillis: Long,
    val path: String,
    /** The stage the problem was active in; null if none. */
    val stage: ProgressStage?,
    /** The problem's display code. */
    val kind: String,
    val detail: String?,
)
