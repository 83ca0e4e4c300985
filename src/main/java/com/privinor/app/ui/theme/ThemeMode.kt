package com.privinor.app.ui.theme

/** Theme preference. */
enum class ThemeMode { FOLLOW_SYSTEM, DARK, LIGHT }
