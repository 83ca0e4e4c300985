package com.privinor.core.connection

import android.os.Build

/**
 * Stereo profiles: known head-unit SoCs matched by build fields, each overriding parts of the
 * picture choice. A build outside these tokens is untouched.
 */
object StereoQuirks {

    /**
     * A null field leaves the choice's own value. hevc=false also forces the Android Auto codec to
     * H.264, while hevc=true only turns CarPlay HEVC on and leaves aaCodec as it was.
     */
    data class Profile(
        val id: String,
        /** Matched by 'contains' against the lowercased build fields. */
        val tokens: List<String>,
        /** Why the profile exists. */
        val evidence: String,
        /** null = keep the choice's own value. */
        val hevc: Boolean? = null,
        val carPlayDirectVideo: Boolean? = null,
        val aaSurfaceView: Boolean? = null,
    ) {
        /** The picture this profile dictates over the platform's own. */
        fun apply(choice: PictureChoice): PictureChoice = choice.copy(
            aaCodec = if (hevc == false) "H.264" else choice.aaCodec,
            carPlayHevc = hevc ?: choice.carPlayHevc,
            carPlayDirectVideo = carPlayDirectVideo ?: choice.carPlayDirectVideo,
            aaSurfaceView = aaSurfaceView ?: choice.aaSurfaceView,
        )

        /** Names only the dimensions this profile actually constrains. */
        fun describe(): String = listOfNotNull(
            hevc?.let { "HEVC ${if (it) "on" else "off"}" },
            carPlayDirectVideo?.let { "CarPlay direct video ${if (it) "on" else "off"}" },
            aaSurfaceView?.let { "Android Auto SurfaceView ${if (it) "on" else "off"}" },
        ).joinToString(", ")
    }

    /**
     * Null fields are dropped and the rest are lowercased, so tokens must be written in lowercase.
     * The first profile in PROFILES order wins.
     */
    fun match(fields: List<String?>): Profile? {
        val haystack = fields.filterNotNull().map { it.lowercase() }
        return PROFILES.firstOrNull { profile ->
            profile.tokens.any { token -> haystack.any { it.contains(token) } }
        }
    }

    /**
     * SOC_MODEL exists only from API 31. Older builds pass null, which match drops.
     */
    fun current(): Profile? =
        match(listOf(Build.MANUFACTURER, Build.BOARD, Build.HARDWARE, if (Build.VERSION.SDK_INT >= 31) Build.SOC_MODEL else null))

    /**
     * Order matters here, because match returns the first profile whose token hits.
     */
    val PROFILES = listOf(
        Profile(
            id = "unisoc-sc9863a",
            tokens = listOf("s9863a"),
            evidence = "issues #4 and #5, docs/LOW_END_PERFORMANCE.md rounds 3-4",
            carPlayDirectVideo = true,
        ),
        Profile(
            id = "spreadtrum-sc7731e",
            tokens = listOf("sc7731e"),
            evidence = "DiPlay 0.2.20 release notes (software HEVC on SC7731E)",
            hevc = false,
        ),
    )
}
