package com.privinor.app.update

/**
 * Where updates come from, and the filename conventions that tie a
 * release to its APK.
 */
object ReleaseRepo {

    /**
     * Every URL below is built from this value, so changing it moves both API lookups and the
     * download-prefix check.
     */
    const val OWNER_REPO = "example-dev/CarLink"

    /**
     * The API and download hosts; the settings `carlink.update.api` and `carlink.update.downloads`
     * point them elsewhere (the local release server in runs and tests).
     */
    private val API get() = System.getProperty("carlink.update.api", "https://api.github.com")
    private val DOWNLOADS get() = System.getProperty("carlink.update.downloads", "https://github.com")

    /** Newest stable release. */
    val LATEST_URL get() =
        "$API/repos/$OWNER_REPO/releases/latest"

    /** Release list, including prereleases. */
    val LIST_URL get() =
        "$API/repos/$OWNER_REPO/releases?per_page=20"

    /** Prefix every accepted asset download URL must start with. */
    val DOWNLOAD_PREFIX get() =
        "$DOWNLOADS/$OWNER_REPO/releases/download/"

    /**
     * Sent as the Accept header on release API requests.
     */
    const val ACCEPT = "application/vnd.github+json"

    fun apkName(version: AppVersion) = "CarLink-$version.apk"
    /**
     * For a version that prints as 1.2.0, this gives CarLink-1.2.0.apk and
     * CarLink-1.2.0.apk.sha256.
     */
    fun checksumName(version: AppVersion) = "${apkName(version)}.sha256"
}
