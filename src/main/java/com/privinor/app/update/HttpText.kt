package com.privinor.app.update

/**
 * The rate-limit flag defaults to false when the server sends no signal.
 */
data class HttpText(
    val code: Int,
    val body: String,
    /** true when the server signalled a rate limit. */
    val rateLimited: Boolean = false,
)
