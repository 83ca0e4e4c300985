package com.privinor.app.update

/**
 * Why an update did not complete, and whether retrying makes sense.
 */
enum class UpdateError(val canRetry: Boolean) {
    /**
     * Transfer and install failures allow a retry. The verification failures below don't, because
     * retrying the same release gives the same result.
     */
    DOWNLOAD(canRetry = true),
    CHECKSUM_MISSING(canRetry = true),
    CHECKSUM_MISMATCH(canRetry = false),
    UNREADABLE(canRetry = false),
    WRONG_PACKAGE(canRetry = false),
    NOT_NEWER(canRetry = false),
    WRONG_SIGNER(canRetry = false),
    INSTALL(canRetry = true),
    INSTALL_CANCELLED(canRetry = true),
}
