package com.privinor.app.update

import java.io.File

/**
 * Network boundary for updates, with text for the release API and streamed files for assets.
 */
interface UpdateHttp {
    /**
     * @param accept value for the `Accept` header, or null for none.
     */
    fun getText(url: String, accept: String? = null): HttpText

    /**
     * Stream [url] to [destination], reporting [onProgress] as
     * `(read, total)`.
     */
    fun download(
        url: String,
        destination: File,
        // Polled during the transfer so a download can be cancelled mid-flight.
        isCancelled: () -> Boolean,
        onProgress: (read: Long, total: Long?) -> Unit,
    )
}
