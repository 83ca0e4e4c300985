package com.privinor.app.update

import java.io.IOException

/**
 * GitHub Releases adapter. A 404 is read as "no published release" and reported as up to date;
 * rate-limited answers and any other non-2xx status are reported separately, never as absence.
 * Production reads the latest stable release, while test versions pick the newest entry of the
 * release list.
 */
class GitHubReleaseSource(
    private val http: UpdateHttp,
    private val current: AppVersion,
    private val testVersions: () -> Boolean = { false },
) : ReleaseSource {
    override fun latest(): CheckOutcome {
        // Read once, so the URL and the parser choice always agree for this call.
        val includePrerelease = testVersions()
        val response =
            try {
                http.getText(
                    url = if (includePrerelease) ReleaseRepo.LIST_URL else ReleaseRepo.LATEST_URL,
                    accept = ReleaseRepo.ACCEPT,
                )
            } catch (e: IOException) {
                // Falls back to the class name when the exception has no message.
                return CheckOutcome.Failed(e.message ?: e.javaClass.simpleName)
            }
        // The rate-limit flag is checked before the status code, so a rate-limited 404 is never
        // reported as UpToDate.
        return when {
            response.rateLimited -> CheckOutcome.RateLimited
            response.code == 404 -> CheckOutcome.UpToDate
            response.code !in 200..299 -> CheckOutcome.Failed("HTTP ${response.code}")
            else -> {
                val release =
                    if (includePrerelease) {
                        // The list endpoint returns an array of releases, while /latest returns
                        // one release object, hence two parsers.
                        ReleaseParser.newest(response.body)
                    } else {
                        ReleaseParser.parse(response.body)
                    }
                // An unusable release is reported as UpToDate, not as Failed.
                when (release) {
                    is ParsedRelease.Usable ->
                        if (release.release.version.compareTo(current) > 0) {
                            CheckOutcome.Newer(release.release)
                        } else {
                            CheckOutcome.UpToDate
                        }
                    is ParsedRelease.Unusable -> CheckOutcome.UpToDate
                }
            }
        }
    }
}
