package com.privinor.app.ui.settings

/** No-op actions for design preview. */
object SettingsPreviewActions : SettingsActions
