package com.privinor.core.connection

import com.privinor.core.core.Engine

/** Aggregated health for one phone. */
data class PhoneHealth(
    val key: String,
    val engine: Engine,
    val phoneName: String?,
    val attempts: Int,
    val successes: Int,
    val successRate: Float?,
    val medianTimeToPictureMillis: Long?,
    val bestPath: String?,
    val paths: List<PathHealth>,
    val lastProblems: List<ProblemRecord>,
)
