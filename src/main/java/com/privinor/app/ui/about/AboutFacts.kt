package com.privinor.app.ui.about

/**
 * Snapshot of the device/app facts the About screen shows. Plain data so the screen
 * stays deterministic and stable-skippable.
 */
data class AboutFacts(
    val versionName: String,
    val versionCode: Int,
    val carPlayEngine: String,
    val androidAutoEngine: String,
    val manufacturer: String,
    val model: String,
    val androidRelease: String,
    val screen: String,
)
