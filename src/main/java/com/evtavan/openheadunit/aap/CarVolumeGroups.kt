package com.evtavan.openheadunit.aap

import android.media.AudioAttributes
import android.os.Build

/**
 * Maps an audio channel onto the [AudioAttributes] usage, content type and
 * optional legacy stream it is played with on the head unit.
 *
 * This object is stateless and safe to call from any thread. [detectDiLink]
 * reads system properties; [routeFor] takes the version as a parameter.
 */
object CarVolumeGroups {

    /** [AudioAttributes] shape a stream is routed with. */
    data class Route(
        /** [AudioAttributes] usage — picks the volume group. */
        val usage: Int,
        /** [AudioAttributes] content type. */
        val contentType: Int,
        /**
         * Legacy stream pin ([AudioAttributes.Builder.setLegacyStreamType]),
         * or null to route by [usage].
         */
        val legacyStream: Int?
    )

    /**
     * Resolves the route for a sink. [assistantActive] is only consulted for
     * the navigation channel: while the assistant is active, navigation speech
     * keeps the guidance usage only when it shares a group with the assistant,
     * otherwise it plays with the assistant usage. A navi group of 0 never
     * counts as "shared".
     */
    fun routeFor(
        channel: Int,
        assistantActive: Boolean,
        sdkInt: Int,
        naviStream: Int,
        voiceStream: Int,
        dilink: Int
    ): Route = when (channel) {
        4 -> when {
            assistantActive && sdkInt >= Build.VERSION_CODES.O -> {
                val naviGroup = resolveNavi(naviStream, dilink)
                val voiceGroup = resolveVoice(voiceStream, naviStream, dilink)
                // Zero is USAGE_ONLY, meaning no pin at all. Two unpinned groups both being 0 is
                // not a real shared group, so the assistant usage wins.
                val shared = voiceGroup == naviGroup && naviGroup != 0
                // The pin always comes from the voice group. When shared, that is the same value
                // as the navi group.
                Route(
                    usage = if (shared) AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE else AudioAttributes.USAGE_ASSISTANT,
                    contentType = AudioAttributes.CONTENT_TYPE_SPEECH,
                    legacyStream = voiceGroup.takeIf { it in STREAMS }
                )
            }
            else -> Route(
                usage = AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE,
                contentType = AudioAttributes.CONTENT_TYPE_SPEECH,
                legacyStream = resolveNavi(naviStream, dilink).takeIf { it in STREAMS }
            )
        }
        5 -> Route(
            usage = AudioAttributes.USAGE_ASSISTANCE_SONIFICATION,
            contentType = AudioAttributes.CONTENT_TYPE_SONIFICATION,
            legacyStream = null
        )
        else -> Route(
            usage = AudioAttributes.USAGE_MEDIA,
            contentType = AudioAttributes.CONTENT_TYPE_MUSIC,
            legacyStream = null
        )
    }

    /** Navi group with the per-unit default applied when set to [AUTOMATIC]. */
    fun resolveNavi(naviStream: Int, dilink: Int): Int =
        if (naviStream == AUTOMATIC) defaultNaviStream(dilink) else naviStream

    /** Navi default per unit: DiLink 3/4 → 14, DiLink 5 → 15. */
    fun defaultNaviStream(dilink: Int): Int = when (dilink) {
        // Every other generation, including 0 for undetected, gets USAGE_ONLY and is therefore
        // never pinned.
        3, 4 -> 14
        5 -> 15
        else -> USAGE_ONLY
    }

    /**
     * Assistant group: its own if picked, otherwise the unit's voice default or,
     * failing that, the navi group.
     */
    fun resolveVoice(voiceStream: Int, naviStream: Int, dilink: Int): Int = when {
        // An explicit choice is used as-is, even outside STREAMS. In that case routeFor sets no
        // pin.
        voiceStream != AUTOMATIC -> voiceStream
        defaultVoiceStream(dilink) != AUTOMATIC -> defaultVoiceStream(dilink)
        else -> resolveNavi(naviStream, dilink)
    }

    /**
     * Voice default per unit. No unit has a built-in assistant group, so
     * [AUTOMATIC] is returned and the assistant shares the navi group.
     */
    fun defaultVoiceStream(dilink: Int): Int = AUTOMATIC

    /** Moves a route onto a group that exists on this unit ([reach]). */
    fun reachOnThisUnit(route: Route): Route =
        reach(route, ::volumeStreamOfLegacy, ::volumeStreamOfUsage)

    /** Group a legacy stream pin resolves to, or null when it does not exist. */
    fun volumeStreamOfLegacy(stream: Int): Int? = runCatching {
        // The builder may throw for a stream this unit lacks. That yields null, which never equals
        // the wanted group, so reach falls through to the usage search.
        AudioAttributes.Builder().setLegacyStreamType(stream).build().volumeControlStream
    }.getOrNull()

    /** Group a usage resolves to, or null when it does not exist. */
    fun volumeStreamOfUsage(usage: Int): Int? = runCatching {
        AudioAttributes.Builder().setUsage(usage).build().volumeControlStream
    }.getOrNull()

    /**
     * [reachOnThisUnit]'s logic with injectable query functions, so it runs on
     * a plain JVM.
     */
    fun reach(
        route: Route,
        legacyStreamOf: (Int) -> Int?,
        usageStreamOf: (Int) -> Int?
    ): Route {
        val wanted = route.legacyStream ?: return route
        // A pin is kept only when it resolves to its own group. Querying stream 14 and getting 14
        // back keeps the route; getting 3 back, or null, starts the usage search below.
        if (legacyStreamOf(wanted) == wanted) return route

        // The legacy stream does not resolve to its own group on this unit, so
        // try the route's usage and then the fallback usages until one maps
        // onto the target group. The stream pin is dropped then; if no usage
        // matches, the route stays as requested.
        val reachable = listOf(route.usage)
            .plus(FALLBACK_USAGES)
            .distinct()
            .firstOrNull { usageStreamOf(it) == wanted }
        // A matching usage already lands in the target group, so the pin is dropped. With no match
        // the route comes back unchanged, pin included.
        return if (reachable != null) route.copy(usage = reachable, legacyStream = null) else route
    }

    /**
     * Whether navigation speech routes differently with and without an active
     * assistant on the target unit.
     */
    fun speechRouteChanges(sdkInt: Int, naviStream: Int, voiceStream: Int, dilink: Int): Boolean {
        // Below O, routeFor never takes the assistant branch, so both routes would be equal
        // anyway. This just skips building them.
        if (sdkInt < Build.VERSION_CODES.O) return false
        val withAssistant = routeFor(4, true, sdkInt, naviStream, voiceStream, dilink)
        val withoutAssistant = routeFor(4, false, sdkInt, naviStream, voiceStream, dilink)
        // Data-class equality compares usage, content type and pin together.
        return withAssistant != withoutAssistant
    }

    /**
     * Only generations 3 to 5 match. "DiLink5" and "dilink 4.2" give 5 and 4; "DiLink 6" does not
     * match.
     */
    private val VERSION = Regex("DiLink\\s*([345])(?:\\.\\d+)?", RegexOption.IGNORE_CASE)

    /**
     * Reads the unit's DiLink version. Takes the values as parameters so it is
     * reflection-free and JVM-testable; [detectDiLink] without arguments
     * resolves them from [android.os.Build].
     *
     * Returns the bare generation: 3, 4 or 5, or 0 when none is detected.
     */
    fun detectDiLink(
        product: String?,
        fingerprint: String?,
        display: String?,
        sdkInt: Int,
        controllerVersion: String?
    ): Int {
        // 1. Build identifiers naming the version literally, as "DiLink 3" / "DiLink 3.0".
        listOf(product, fingerprint, display).firstNotNullOfOrNull { VERSION.find(it.orEmpty()) }
            ?.let { return it.groupValues[1].toInt() }

        // 2. Controller version: only the integer before the first dot is
        //    compared (13.3.7.3 and 13.3.6.9 both read 13).
        when (controllerVersion?.trim()?.substringBefore('.')?.toIntOrNull()) {
            // The first listed major wins. Any unlisted or unparsable major falls through to the
            // fingerprint check.
            13, 15, 18 -> return 3
            16, 17, 21 -> return 4
            23, 34, 57, 59 -> return 5
        }

        // 3. Last resort: a BYD IVI fingerprint on Android 13 or later.
        if (fingerprint?.startsWith("BYD-AUTO/IVI/") == true && sdkInt >= BYD_IVI_MIN_SDK) return 5
        // Zero is outside 3 to 5, so defaultNaviStream gives USAGE_ONLY and navigation is not
        // pinned.
        return 0
    }

    /** Reads [android.os.Build] for the device we are running on. */
    fun detectDiLink(): Int = detectDiLink(
        product = Build.PRODUCT,
        fingerprint = Build.FINGERPRINT,
        display = Build.DISPLAY,
        sdkInt = Build.VERSION.SDK_INT,
        controllerVersion = runCatching {
            // A reflection failure or the empty default leaves no parsable major, so step 2 never
            // returns.
            val props = Class.forName("android.os.SystemProperties")
            props.getMethod("get", String::class.java, String::class.java)
                .invoke(null, "apps.setting.product.outswver", "")?.toString()
        }.getOrNull()
    )

    /** Candidate usages for [reach], tried in this order. */
    val FALLBACK_USAGES = listOf(
        AudioAttributes.USAGE_ASSISTANT,
        AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE,
        AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY,
        AudioAttributes.USAGE_NOTIFICATION,
        AudioAttributes.USAGE_NOTIFICATION_EVENT,
        AudioAttributes.USAGE_ASSISTANCE_SONIFICATION,
        AudioAttributes.USAGE_ALARM,
        AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
        AudioAttributes.USAGE_VOICE_COMMUNICATION,
        AudioAttributes.USAGE_GAME,
        AudioAttributes.USAGE_MEDIA
    )

    /** Minimum SDK for the BYD IVI fingerprint fallback (Android 13). */
    private const val BYD_IVI_MIN_SDK = 33

    private const val ASSISTANT_MIN_SDK = Build.VERSION_CODES.O

    /** Valid legacy streams by settings value. */
    val STREAMS = 1..20

    /** Pinning off: route by usage, leaving the unit its own volume control. */
    const val USAGE_ONLY = 0

    /**
     * -1 lies outside STREAMS and differs from USAGE_ONLY. Every resolver swaps it for a concrete
     * group before use, and takeIf drops it if it ever reaches a pin.
     */
    const val AUTOMATIC = -1
}
