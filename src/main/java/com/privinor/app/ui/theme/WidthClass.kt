package com.privinor.app.ui.theme

/** Coarse width bucket for a [WindowLayout]. */
enum class WidthClass { COMPACT, MEDIUM, EXPANDED, LARGE }
