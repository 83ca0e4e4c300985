package com.privinor.core.connection

import android.content.Context
import com.privinor.core.diagnostics.EventLog

/**
 * Whether a screen accepts CarPlay HEVC, remembered across launches so Automatic mode
 * stops offering it only after HEVC gave no picture and H.264 then worked.
 */
class CarPlayHevcMemory(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("carlink_picture_memory", Context.MODE_PRIVATE)

    val failed: Boolean
        get() = prefs.getBoolean(KEY_FAILED, false)

    /**
     * Switches CarPlay to H.264 when HEVC failed on this screen before or on the last attempt.
     * hevcInUse mirrors what ends up applied, so a NO PICTURE banner can tell whether there
     * is a fallback left.
     */
    fun apply(choice: PictureChoice): PictureChoice {
        val out =
            when {
                // A null or false choice passes through unchanged, and hevcInUse still becomes
                // false.
                choice.carPlayHevc != true -> choice
                failed -> {
                    EventLog.add(
                        "CarLink",
                        "Automatic picture: CarPlay H.264, HEVC gave no picture on this screen before",
                    )
                    choice.copy(carPlayHevc = false)
                }
                suspect -> {
                    EventLog.add(
                        "CarLink",
                        "Automatic picture: CarPlay H.264 this attempt, HEVC gave no picture on the last one",
                    )
                    choice.copy(carPlayHevc = false)
                }
                else -> choice
            }
        hevcInUse = out.carPlayHevc == true
        return out
    }

    /**
     * Returns true when a Reconnect would actually change the next attempt (falling back
     * from HEVC to H.264).
     */
    fun onNoPicture(): Boolean =
        when {
            hevcInUse -> {
                suspect = true
                hevcInUse = false
                EventLog.add("CarLink", "CarPlay HEVC gave no picture; trying H.264")
                true
            }
            // H.264 gave no picture either, so suspect clears and the next apply offers HEVC
            // again. Returning false means a Reconnect would change nothing.
            suspect -> {
                suspect = false
                EventLog.add("CarLink", "CarPlay H.264 gave no picture either; HEVC is not the cause and stays on")
                false
            }
            else -> false
        }

    fun onPicture() {
        // The failure is stored only when this attempt ran H.264 after HEVC was suspected. A
        // picture under HEVC just clears suspect.
        if (suspect && !hevcInUse) {
            prefs.edit().putBoolean(KEY_FAILED, true).apply()
            EventLog.add(
                "CarLink",
                "CarPlay worked with H.264 after HEVC gave no picture; Automatic uses H.264 for CarPlay from now on",
            )
        }
        suspect = false
    }

    /**
     * These two flags live in the companion, so every instance shares them, and they are never
     * written to prefs. Only KEY_FAILED survives a restart.
     */
    companion object {
        const val KEY_FAILED = "carplay_hevc_failed"

        /** True when the current attempt uses HEVC. */
        @Volatile var hevcInUse = false

        /** HEVC gave no picture on the last attempt; the next attempt uses H.264. */
        @Volatile var suspect = false
    }
}
