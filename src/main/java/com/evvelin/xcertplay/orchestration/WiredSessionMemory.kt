/*
 * Holds, in memory only, the last device name passed to started; clear resets it so that no name
 * matches.
 */
package com.evvelin.xcertplay.orchestration

object WiredSessionMemory {
    @Volatile
    private var startedOn: String? = null

    fun started(deviceName: String) {
        startedOn = deviceName
    }

    fun startedOn(deviceName: String): Boolean = startedOn == deviceName

    internal fun clear() {
        startedOn = null
    }
}
