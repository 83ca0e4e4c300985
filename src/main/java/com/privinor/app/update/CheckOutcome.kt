/*
 * Result of a release check: newer release, up to date, rate-limited, or failed.
 */
package com.privinor.app.update

sealed interface CheckOutcome {
    data class Newer(val release: ReleaseInfo) : CheckOutcome
    data object UpToDate : CheckOutcome
    data object RateLimited : CheckOutcome
    data class Failed(val detail: String) : CheckOutcome
}
