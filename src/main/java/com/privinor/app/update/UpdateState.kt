package com.privinor.app.update

/**
 * Observable updater state.
 *
 * [release] is carried so every stage can show the version being talked about. The
 * sequence on a full success is:
 *
 * `Checking -> Available -> Downloading -> Verifying -> Installing`
 */
sealed interface UpdateState {
    /** Nothing has happened yet (or the result was dismissed). */
    data object Idle : UpdateState

    /** A manifest fetch is in flight. */
    data object Checking : UpdateState

    /** The newest published release is the release that is running (or older). */
    data object UpToDate : UpdateState

    /**
     * The manifest could not be fetched, or could not be parsed. Deliberately not
     * [UpToDate]: "we could not ask" is not the same answer as "you are current".
     *
     * [rateLimited] is true when the refusal was the cap's.
     */
    data class CheckFailed(val rateLimited: Boolean) : UpdateState

    /** A newer release was found. */
    data class Available(val release: ReleaseInfo) : UpdateState

    /** The APK is downloading. [total] is null when the server sent no length. */
    data class Downloading(val release: ReleaseInfo, val bytes: Long, val total: Long?) : UpdateState

    /** The file is on disk and is being checked against the manifest, then against who signed it. */
    data class Verifying(val release: ReleaseInfo) : UpdateState

    /** Waiting on the install permission that Android reserves to the user. */
    data class NeedsPermission(val release: ReleaseInfo) : UpdateState

    /** Verified; the platform package installer is open. */
    data class Installing(val release: ReleaseInfo) : UpdateState

    /**
     * The update did not happen. [error] tells why; [detail] optionally carries more
     * information.
     */
    data class Failed(
        val release: ReleaseInfo,
        val error: UpdateError,
        val detail: String? = null,
    ) : UpdateState
}
