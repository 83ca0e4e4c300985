package com.privinor.app.update

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

/** J8 release manifest adapter.
 *
 * The manifest is only a discovery document. It supplies version, expected size, and notes; the
 * APK and its checksum are fetched from paths derived from the version. Any answer other than
 * HTTP 200 is reported as a failure.
 */
class J8ReleaseSource(
    private val http: UpdateHttp,
    private val current: AppVersion,
) : ReleaseSource {
    override fun latest(): CheckOutcome {
        val manifest = try {
            http.getText(
                "${ORIGIN}/releases/latest.json",
                "application/json",
            )
        } catch (error: IOException) {
            return CheckOutcome.Failed(error.message ?: "Network error")
        }
        // Only exactly 200 is accepted; a 404 or another 2xx status is a failure here, unlike the
        // GitHub source.
        if (manifest.code != 200) return CheckOutcome.Failed("HTTP ${manifest.code}")
        return try {
            val json = JSONObject(manifest.body)
            // An unparseable version tag fails the whole check.
            val version = AppVersion.parseTag(json.getString("version"))
                ?: return CheckOutcome.Failed("Invalid J8 version")
            val bytes = json.getLong("bytes")
            // A zero or negative size is rejected before any release info is built.
            if (bytes <= 0L) return CheckOutcome.Failed("Invalid APK size")
            // The APK path is built from the parsed version, not read from the manifest, and the
            // checksum file sits beside it with a .sha256 suffix.
            val downloadUrl = "$ORIGIN/releases/CarLink-J8-$version.apk"
            // An equal version counts as up to date.
            if (version.compareTo(current) <= 0) CheckOutcome.UpToDate
            else CheckOutcome.Newer(
                ReleaseInfo(
                    tag = version.tag,
                    version = version,
                    name = "CarLink J8 $version",
                    notes = json.optString("notes"),
                    apkUrl = downloadUrl,
                    apkSize = bytes,
                    checksumUrl = "$downloadUrl.sha256",
                ),
            )
        } catch (_: JSONException) {
            // Reached when the body is not JSON or the version or bytes key is missing; notes is
            // optional.
            CheckOutcome.Failed("Invalid J8 release manifest")
        }
    }

    companion object {
        /** The update host; the setting `carlink.update.j8` points it elsewhere (the local release server in runs and tests). */
        val ORIGIN: String get() = System.getProperty("carlink.update.j8", "https://updates.example:9443")
        const val PACKAGE: String = "com.privinor.app.hudtest"

        /** SHA-256 (lowercase hex) of the pinned J8 certificate. */
        const val CERT: String =
            "d78ab43b5c4d3ca8116ee1c9d965595f549ffbe0c386aee061b162e5f020f987"
    }
}
