package com.privinor.app.ui.theme

/**
 * Coarse height bucket for a window size.
 */
enum class HeightClass { COMPACT, MEDIUM, EXPANDED }
