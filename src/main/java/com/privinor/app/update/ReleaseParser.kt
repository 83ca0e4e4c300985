package com.privinor.app.update

import com.privinor.app.update.ParsedRelease.Reason
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Pure interpretation of GitHub release responses. Owns no IO, so it can be
 * tested against malformed payloads.
 *
 * Every field may be missing or malformed, so nothing is assumed.
 */
object ReleaseParser {

    /** A single-release endpoint such as `/releases/latest`. */
    fun parse(json: String): ParsedRelease {
        val release = try {
            JSONObject(json)
        } catch (e: JSONException) {
            // A payload that is not a JSON object, such as an HTML error page, is reported as
            // NOT_JSON instead of throwing.
            return ParsedRelease.Unusable(Reason.NOT_JSON)
        }
        // The single-release endpoint should never yield a prerelease, so one arriving here is
        // refused.
        return release.toParsed(allowPrerelease = false)
    }

    /**
     * A release-list endpoint (`/releases`). Takes the highest version among
     * the usable entries rather than trusting the list's ordering.
     */
    fun newest(json: String): ParsedRelease {
        val list = try {
            JSONArray(json)
        } catch (e: JSONException) {
            return ParsedRelease.Unusable(Reason.NOT_JSON)
        }

        // Entries that are not objects are dropped silently. Prereleases are allowed here, so test
        // builds from the list can be offered.
        val parsed = (0 until list.length())
            .mapNotNull { list.optJSONObject(it) }
            .map { it.toParsed(allowPrerelease = true) }

        // Highest *version*, never first-in-list; if nothing is usable,
        // report the first entry's reason.
        return parsed.filterIsInstance<ParsedRelease.Usable>()
            .maxByOrNull { it.release.version }
            ?: parsed.firstOrNull()
            ?: ParsedRelease.Unusable(Reason.NO_APK)
    }

    private fun JSONObject.toParsed(allowPrerelease: Boolean): ParsedRelease {
        // Drafts are refused before anything else is read, so a draft with a bad tag still reports
        // DRAFT.
        if (optBoolean("draft")) return ParsedRelease.Unusable(Reason.DRAFT)
        if (!allowPrerelease && optBoolean("prerelease")) {
            return ParsedRelease.Unusable(Reason.PRERELEASE)
        }

        val tagText = optString("tag_name")
        // The asset names below are built from this version, so the tag and the file names must
        // agree.
        val version = AppVersion.parseTag(tagText)
            ?: return ParsedRelease.Unusable(Reason.MALFORMED_TAG)

        // Pick assets by their exact expected names, not by position or
        // extension.
        val assets = optJSONArray("assets")
        var apkUrl: String? = null
        // Stays 0 when the asset gives no size, and is clamped to non-negative below.
        var apkSize = 0L
        var checksumUrl: String? = null

        if (assets != null) {
            for (index in 0 until assets.length()) {
                val asset = assets.optJSONObject(index) ?: continue
                // A missing URL comes back as an empty string, which never matches the download
                // prefix.
                val downloadUrl = asset.optString("browser_download_url")

                // Only URLs under this repository's release downloads are usable.
                if (!downloadUrl.startsWith(ReleaseRepo.DOWNLOAD_PREFIX)) continue

                when (asset.optString("name")) {
                    // If two assets share this name, the later one wins.
                    ReleaseRepo.apkName(version) -> {
                        apkUrl = downloadUrl
                        apkSize = asset.optLong("size", 0L)
                    }
                    ReleaseRepo.checksumName(version) -> checksumUrl = downloadUrl
                }
            }
        }

        // The APK is checked first, so a release with neither asset reports NO_APK.
        if (apkUrl == null) return ParsedRelease.Unusable(Reason.NO_APK)
        if (checksumUrl == null) return ParsedRelease.Unusable(Reason.NO_CHECKSUM)

        // optString can return a JSON null as the text "null", so that string counts as no title.
        val customTitle = optString("name").takeIf { it.isNotBlank() && it != "null" }

        return ParsedRelease.Usable(
            ReleaseInfo(
                tag = tagText.trim(),
                version = version,
                name = customTitle ?: "CarLink $version",
                notes = optString("body").takeUnless { it == "null" }.orEmpty(),
                apkUrl = apkUrl,
                apkSize = apkSize.coerceAtLeast(0),
                checksumUrl = checksumUrl,
            ),
        )
    }

    /**
     * Reads `sha256sum`-style output (`"<64 hex>  <filename>"`): returns the
     * lowercase hash from the first field, or null if it is not a valid
     * SHA-256 hex digest.
     */
    fun parseChecksum(text: String): String? {
        // Only the first whitespace-separated field counts. Empty text gives "", which fails the
        // 64-hex check and returns null.
        val hash = text.trim().split(Regex("""\s+""")).firstOrNull()?.lowercase() ?: return null
        return hash.takeIf { it.matches(Regex("[0-9a-f]{64}")) }
    }

}
