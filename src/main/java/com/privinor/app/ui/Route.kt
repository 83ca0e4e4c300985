package com.privinor.app.ui

/** The screens the app can navigate to. */
enum class Route { HOME, SETTINGS, DIAGNOSTICS, ABOUT, SETUP, SETUP_PAIR }
