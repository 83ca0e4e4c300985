package com.privinor.app.ui.theme

/**
 * User-selectable UI-profile preference.
 *
 * [AUTO] detects the profile; the explicit [CAR] / [HANDHELD] overrides let a user pin it.
 * Resolved to a concrete [UiProfile] via [UiProfileDetector.detect].
 */
enum class UiProfileMode { AUTO, CAR, HANDHELD }
