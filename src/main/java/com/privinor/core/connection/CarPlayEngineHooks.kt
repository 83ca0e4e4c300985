/*
 * Defines how the connection paths reach the CarPlay engine: they register and remove host-state
 * and status listeners, query and stop the session, open the host, and steer wireless mode and
 * phone selection. Members with bodies do nothing by default, so engines may skip them.
 */
package com.privinor.core.connection

import android.content.Intent
import com.evvelin.xcertplay.CarPlayHostIntegration
import com.evvelin.xcertplay.orchestration.CarPlayStatus
import com.evvelin.xcertplay.orchestration.WirelessStartupTimeline

/** Hooks through which the connection paths reach the CarPlay engine. */
interface CarPlayEngineHooks {
    fun addHostStateListener(listener: (CarPlayHostIntegration.HostState) -> Unit)

    fun removeHostStateListener(listener: (CarPlayHostIntegration.HostState) -> Unit)

    fun addStatusListener(listener: (CarPlayStatus) -> Unit)

    fun removeStatusListener(listener: (CarPlayStatus) -> Unit)

    /**
     * The parameter is nullable, and the default body ignores any listener passed.
     */
    fun setMilestoneListener(listener: ((WirelessStartupTimeline.Phase) -> Unit)?) {}

    fun watchClients(listener: ((Int, Int) -> Unit)?) {}

    fun hasSession(): Boolean

    // Returns the failure if opening the host failed.
    fun openHost(usbAttach: Intent?): Throwable?

    fun stopSession(completion: (() -> Unit)?)

    /**
     * By default no address counts as linked, since the default returns false for every address.
     */
    fun phoneLinked(address: String): Boolean = false

    fun setWirelessEnabled(enabled: Boolean)

    fun selectPhone(
        address: String,
        name: String,
    )

    fun holdWifi(on: Boolean) {}
}
