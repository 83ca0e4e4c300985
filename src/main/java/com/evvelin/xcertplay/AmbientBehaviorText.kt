/*
 * Builds the ordered description lines for the ambient-light settings from one
 * AmbientMusicSettings.Values snapshot. When the feature is off, the list holds only the off line.
 * When it is on, the content depends on brightness: zero or less gives the lowest-brightness line,
 * and positive brightness gives a mode line, an idle line and sometimes an other-zone line. The
 * restore line always comes last.
 */
package com.evvelin.xcertplay

import android.content.Context
import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.media.AmbientIdleBehavior
import com.evvelin.xcertplay.media.AmbientMusicSettings

object AmbientBehaviorText {
    /**
     * Only this exact area value leaves out the other-zone line added at the end of the
     * positive-brightness branch.
     */
    private const val ALL_ZONES = 3

    fun lines(context: Context, values: AmbientMusicSettings.Values): List<String> {
        if (!values.enabled) {
            return listOf(context.getString(R.string.settings_ambient_behavior_off))
        }
        // Area 1 is the front zone, 2 the rear zone, anything else all zones.
        val zone = context.getString(
            when (values.area) {
                1 -> R.string.settings_ambient_front
                2 -> R.string.settings_ambient_rear
                else -> R.string.settings_ambient_all
            },
        )
        return buildList {
            // At zero or negative brightness the mode, steady and other-zone lines are skipped.
            // Only the CAR idle behavior adds a line here, so STEADY and OFF add nothing.
            if (values.brightness <= 0) {
                add(context.getString(R.string.settings_ambient_behavior_lowest))
                if (values.idle == AmbientIdleBehavior.CAR) {
                    add(context.getString(R.string.settings_ambient_behavior_idle_car))
                }
            } else {
                // The format gets the zone label and the raw brightness. For example, area 2 with
                // brightness 60 fills in the rear label and 60.
                add(
                    context.getString(
                        if (values.music) R.string.settings_ambient_behavior_follow
                        else R.string.settings_ambient_behavior_fixed,
                        zone,
                        values.brightness,
                    ),
                )
                // Exactly one idle line is added here. Only STEADY repeats the zone and brightness
                // in its text.
                add(
                    when (values.idle) {
                        AmbientIdleBehavior.STEADY -> context.getString(
                            R.string.settings_ambient_behavior_idle_steady,
                            zone,
                            values.brightness,
                        )
                        AmbientIdleBehavior.CAR -> context.getString(
                            R.string.settings_ambient_behavior_idle_car,
                        )
                        AmbientIdleBehavior.OFF -> context.getString(
                            R.string.settings_ambient_behavior_idle,
                        )
                    },
                )
                // A single chosen zone gets an extra line about the other zone.
                if (values.area != ALL_ZONES) {
                    add(context.getString(R.string.settings_ambient_behavior_other_zone))
                }
            }
            add(context.getString(R.string.settings_ambient_behavior_restore))
        }
    }
}
