package com.privinor.core.connection

/** Health of one path for a phone. */
data class PathHealth(
    val path: String,
    val attempts: Int,
    val successes: Int,
    val medianTimeToPictureMillis: Long?,
    val lastOk: Boolean?,
)
