package com.privinor.app.update

/** True while someone should be paying attention to an update. */
val UpdateState.showsDialog: Boolean
    get() = this is UpdateState.Available || this is UpdateState.Downloading ||
        this is UpdateState.Verifying || this is UpdateState.NeedsPermission ||
        this is UpdateState.Installing || this is UpdateState.Failed

/** Maps a verification failure to the matching user-facing error. */
internal fun VerifyFailure.toError(): UpdateError = when (this) {
    // Each verification failure maps to the error of the same name. All of these errors are marked
    // non-retryable.
    VerifyFailure.CHECKSUM_MISMATCH -> UpdateError.CHECKSUM_MISMATCH
    VerifyFailure.UNREADABLE -> UpdateError.UNREADABLE
    VerifyFailure.WRONG_PACKAGE -> UpdateError.WRONG_PACKAGE
    VerifyFailure.NOT_NEWER -> UpdateError.NOT_NEWER
    VerifyFailure.WRONG_SIGNER -> UpdateError.WRONG_SIGNER
}
