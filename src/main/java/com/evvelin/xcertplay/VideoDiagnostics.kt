package com.evvelin.xcertplay

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import java.util.Locale
import java.util.UUID

/**
 * Log lines for video playback that carry only buckets, booleans, short host labels,
 * kinds and key names rather than whole URLs or values.
 */
object VideoDiagnostics {

    fun scheme(url: String): String =
        word(
            runCatching { Uri.parse(url).scheme?.lowercase(Locale.ROOT) }
                .getOrNull()
        )

    /**
     * A short label for the host of a web URL: `null` when the URL is not http(s) or
     * has no host, `""` when the host is an IP literal.
     */
    fun host(url: String): String? {
        val uri = runCatching { Uri.parse(url) }.getOrNull()
            ?: return null
        if (uri.scheme?.lowercase(Locale.ROOT) !in WEB_SCHEMES) return null
        val host = uri.host?.lowercase(Locale.ROOT)?.trim(*charArrayOf())?.takeIf { it.isNotEmpty() }
            ?: return null
        if (':' in host || host.startsWith('[')) return ""
        if (host.all { it.isDigit() || it == '.' }) return ""
        return word(host.split(*charArrayOf()).filter { it.isNotEmpty() }.takeLast(2).joinToString("."))
    }

    fun word(value: Any?): String = value?.toString()
        ?.replace(unsafeWordCharacters, "")
        ?.take(MAX_WORD_CHARACTERS)
        ?.takeUnless { it.isEmpty() }
        ?: "none"

    fun queueItem(app: Any?, url: String, mediaType: Any?): String =
        "queue item app=${word(app)} scheme=${scheme(url)}" +
            host(url)?.let { " host=$it" }.orEmpty() +
            " mediaType=${word(mediaType)}"

    /** Only the key names, at most [MAX_KEYS] of them, with a count of the rest. */
    fun keys(keys: Collection<*>): String {
        val shown = keys.take(MAX_KEYS).map { word(it) }
        val more = if (keys.size > MAX_KEYS) ",+${keys.size - MAX_KEYS}" else ""
        return shown.joinToString(",", prefix = "[", postfix = "$more]")
    }

    fun playerError(error: PlaybackException): String {
        val chain = generateSequence(error as Throwable?) { it.cause }.take(5).toList()
        val http = chain.firstNotNullOfOrNull { it as? HttpDataSource.InvalidResponseCodeException }
        return "player error ${error.errorCodeName} code=${error.errorCode}" +
            (http?.let { " http=${it.responseCode}" }.orEmpty()) +
            " causes=${chain.drop(1).joinToString("<-") { it.javaClass.simpleName }.ifEmpty { "none" }}"
    }

    fun loadingVideo(url: String, network: String): String =
        "loading video scheme=${scheme(url)} $network"

    fun iphoneLoaded(scheme: String?, status: Int?, bytes: Int?, redirect: Boolean): String =
        "iPhone loaded ${word(scheme)} URL status=$status bytes=$bytes redirect=$redirect"

    /** Counts iPhone loads per kind; only the first `limit` of each kind are written in full. */
    class IphoneLoads(private val limit: Int = 3) {
        enum class Kind(val label: String) {
            ASKED("asked"), ANSWER("answers"), LOADED("loaded"), FAILED("failed"), NO_ANSWER("noAnswer"),
        }

        private val counts = IntArray(Kind.entries.size)

        @Synchronized
        fun take(kind: Kind): Boolean {
            counts[kind.ordinal]++
            return counts[kind.ordinal] <= limit
        }

        /** The summary line for the item when any kind went over the limit; resets the counts. */
        @Synchronized
        fun finish(): String? {
            val summary = if (counts.any { it > limit }) {
                "iPhone loads for the item " +
                    Kind.entries.joinToString(" ") { "${it.label}=${counts[it.ordinal]}" } +
                    " (first $limit of each kind written in full)"
            } else {
                null
            }
            counts.fill(0)
            return summary
        }
    }

    private const val MAX_KEYS = 12
    private const val MAX_WORD_CHARACTERS = 64
    private val unsafeWordCharacters = Regex("")
    private val FAIRPLAY_UUID = UUID.fromString("")

    /** Only web URLs get a host label. */
    private val WEB_SCHEMES = setOf("http", "https")

    fun drmName(uuid: UUID): String = when (uuid) {
        C.WIDEVINE_UUID -> "widevine"
        C.PLAYREADY_UUID -> "playready"
        C.CLEARKEY_UUID -> "clearkey"
        C.COMMON_PSSH_UUID -> "common-pssh"
        FAIRPLAY_UUID -> "fairplay"
        else -> "other"
    }

    /** The encryption an HLS playlist declares, as scheme words and DRM system names. */
    fun hlsEncryption(
        keyScheme: String?,
        sampleAesSchemeType: String?,
        drm: List<UUID>?,
        sessionKeys: List<String>,
        segments: Int,
    ): String =
        "HLS encryption aes128KeyScheme=${keyScheme?.let { word(it) }}" +
            " sampleAesSchemeType=${sampleAesSchemeType?.let { word(it) }}" +
            "" + drm?.joinToString(",", "[", "]") { drmName(it) } +
            " sessionKeys=${sessionKeys.joinToString(",", "[", "]") { word(it) }}" +
            " segments=$segments"

}
