package com.privinor.core.detect

/**
 * The car-vs-handheld framing override.
 *
 * Default (null) keeps the automatic behaviour. Process-wide so consumers without a context can
 * read it; [KEY] is the preference key it is stored under.
 */
object ScreenType {
    /** Preference key; values: "" (automatic), "car", "handheld". */
    const val KEY = "carlink-screen-type"

    /** null = automatic; true = forced to handheld; false = forced to car. */
    @Volatile
    var forcedHandheld: Boolean? = null

    fun encode(): String = when (forcedHandheld) {
        true -> "handheld"
        false -> "car"
        null -> ""
    }

    /**
     * decode(encode()) returns forcedHandheld; null, "" or any unrecognised value means automatic.
     */
    fun decode(value: String?): Boolean? = when (value) {
        "handheld" -> true
        "car" -> false
        else -> null
    }
}
