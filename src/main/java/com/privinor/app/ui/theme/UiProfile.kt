package com.privinor.app.ui.theme

/**
 * UI profile.
 *
 * Decides which layout/interaction profile the UI renders with:
 * [CAR] for head-unit displays or [HANDHELD] for phone/tablet.
 */
enum class UiProfile { CAR, HANDHELD }
