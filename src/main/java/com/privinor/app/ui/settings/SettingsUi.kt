package com.privinor.app.ui.settings

import com.privinor.app.ui.ConnectionPrefs
import com.privinor.app.ui.DisplayPrefs
import com.privinor.core.detect.PairedPhone
import com.privinor.core.settings.CarBrand
import com.privinor.core.settings.UnifiedSettings

/**
 * All the state the Settings screen needs, in one flat object.
 *
 * The essential sheets read from [unified], [display] and [connection]; the advanced settings
 * read through [advancedValues].
 */
data class SettingsUi(
    val unified: UnifiedSettings,
    val connection: ConnectionPrefs,
    val display: DisplayPrefs,
    val joinedWifi: String?,
    val isByd: Boolean,
    val versionName: String,
    /** Values of the advanced settings, keyed by setting id. */
    val advancedValues: Map<String, String>?,
    /** Whether the "draw over other apps" permission is granted. */
    val overlayAllowed: Boolean = true,
    /** The connected car's reported brand, or null when none is known. */
    val carBrand: CarBrand? = null,
    /** The brand detection would pick for this car, or null when none matches. */
    val detectedBrand: CarBrand? = null,
    /** Receiving stereo media over the car's external Bluetooth. */
    val stereoBluetoothExternal: Boolean = false,
    /** The FYT counterpart to [stereoBluetoothExternal]. */
    val stereoBluetoothFyt: Boolean = false,
    /** The engine running right now, or null when there is nothing to show yet. */
    val liveEngine: String? = null,
    /** The paired phones; empty hides the section. */
    val phones: List<PairedPhone> = emptyList(),
)
