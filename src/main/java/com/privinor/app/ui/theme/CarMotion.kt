package com.privinor.app.ui.theme

import androidx.compose.animation.core.CubicBezierEasing

/**
 * Calm Glass motion system.
 *
 * Cubic-bezier easings and short/medium/long durations used to drive transitions.
 */
object CarMotion {
    /** Micro-feedback: presses, indicator movement, subtle state hand-off. */
    const val SHORT: Int = 150

    /** Crossfade / content transitions: screen swaps, tabs, reveals. */
    const val MEDIUM: Int = 250

    /** Background accent morphs (theme crossfade, hero ambient). */
    const val LONG: Int = 350

    /** Programmatic theme crossfade sits between [MEDIUM] and [LONG]. */
    const val THEME: Int = 300

    /** Press / scale micro-duration (buttons, list-row active). */
    const val PRESS: Int = 90

    /** Standard ease-in-out — the default for most Calm Glass transitions. */
    val standard = CubicBezierEasing(0.2f, 0.0f, 0.0f, 1.0f)

    /** Decelerating curve — elements arriving (entering content). */
    val emphasizedDecelerate = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1.0f)

    /** Accelerating curve — elements leaving (exiting content). */
    val emphasizedAccelerate = CubicBezierEasing(0.3f, 0.0f, 0.8f, 0.15f)
}
