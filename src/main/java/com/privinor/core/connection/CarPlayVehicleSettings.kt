package com.privinor.core.connection

/**
 * A snapshot of the host car's native-screen settings that the CarPlay
 * pipeline has to adapt for.
 *
 * @property integrations The car's integration setting is enabled.
 * @property navigationOutput Navigation reaches the native car screen.
 * @property forceBydExtrasOff The BYD extras mode is to be forced off.
 * @property oemLabel The head unit's OEM label.
 * @property replaceableOemLabels OEM labels that may be replaced.
 */
public data class CarPlayVehicleSettings(
    val integrations: Boolean,
    val navigationOutput: Boolean,
    val forceBydExtrasOff: Boolean,
    val oemLabel: String,
    val replaceableOemLabels: Set<String>,
)
