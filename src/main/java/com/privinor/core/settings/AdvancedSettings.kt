package com.privinor.core.settings

import android.content.Context
import com.privinor.core.R

// Width values; the two ends of the range carry their own titles.
private val widthOptions =
    ((120..200 step 10) + listOf(220, 250, 300, 350, 400)).map {
        // The two ends of the width range are matched by value. If the first or last width
        // changes, update these branches too, or that end falls back to the generic title. The
        // list holds 14 widths, 120 to 400.
        val title =
            when (it) {
                120 -> R.string.advanced_width_largest
                400 -> R.string.advanced_width_smallest
                else -> R.string.advanced_width
            }
        // Option values are the integer's string form. The int choice controls parse them back
        // with toInt.
        SettingOption(it.toString(), title)
    }

// Audio stream choices: 0 is automatic, the rest are Android audio stream types.
private val audioStreams =
    options(
        0 to R.string.advanced_option_automatic,
        3 to R.string.advanced_option_media,
        4 to R.string.advanced_option_alarm,
        5 to R.string.advanced_option_notification,
        1 to R.string.advanced_option_system,
        10 to R.string.advanced_option_accessibility,
    )

/**
 * Values are stringified so they compare equal to what the Choice read lambdas return, for example
 * 3 becomes "3".
 */
private fun options(vararg pairs: Pair<Any, Int>) = pairs.map { SettingOption(it.first.toString(), it.second) }

// ---- Control factories. CarPlay settings read and write through the Context; Android Auto
// settings read and write keyed values through EngineAccess. Choice values travel as strings.

private fun carPlayToggle(
    read: (Context) -> Boolean,
    write: (Context, Boolean) -> Unit,
) = Control.Toggle(
    read = { read(it.context) },
    write = { access, value -> write(access.context, value) },
)

/**
 * The write lambda calls toInt on the chosen value, so every option passed here must be an integer
 * string.
 */
private fun carPlayIntChoice(
    options: List<SettingOption>,
    read: (Context) -> Int,
    write: (Context, Int) -> Unit,
) = Control.Choice(
    options = options,
    read = { read(it.context).toString() },
    write = { access, value -> write(access.context, value.toInt()) },
)

private fun aaToggle(
    key: String,
    default: Boolean,
) = Control.Toggle(
    read = { it.aaBool(key, default) },
    write = { access, value -> access.putAa(key, value) },
)

/**
 * The read lambda turns the stored int into a string and the write lambda parses it back. A
 * non-numeric option value would throw on write.
 */
private fun aaIntChoice(
    key: String,
    default: Int,
    options: List<SettingOption>,
) = Control.Choice(
    options = options,
    read = { it.aaInt(key, default).toString() },
    write = { access, value -> access.putAa(key, value.toInt()) },
)
