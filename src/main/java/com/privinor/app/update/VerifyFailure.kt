/*
 * Enumerates the distinct reasons verification can fail, one constant per cause.
 */
package com.privinor.app.update

enum class VerifyFailure {
    CHECKSUM_MISMATCH,
    UNREADABLE,
    WRONG_PACKAGE,
    NOT_NEWER,
    WRONG_SIGNER,
}
