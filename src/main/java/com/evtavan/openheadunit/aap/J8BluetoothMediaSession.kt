package com.evtavan.openheadunit.aap

import kotlinx.coroutines.delay

/**
 * Disconnects a phone's Bluetooth media profile and journals it, so that a later
 * reconcile for another phone can reconnect the journaled one first.
 */
class J8BluetoothMediaSession(
    private val profile: Profile,
    private val journal: Journal,
    private val waitForChange: suspend () -> Unit = { delay(250) },
) {
    interface Profile {
        fun state(address: String): Int
        fun disconnect(address: String): Boolean
        fun connect(address: String): Boolean
    }

    interface Journal {
        fun read(): String?
        fun write(address: String?): Boolean
    }

    suspend fun reconcile(phone: String?, isCurrent: () -> Boolean = { true }) {
        val previous = journal.read()
        // A different journaled phone must be back on its profile before this one is touched; if
        // that fails, nothing is disconnected and the journal is kept.
        if (previous != null && previous != phone && !restore(previous, isCurrent)) return
        if (phone == null || !isCurrent() || profile.state(phone) != PROFILE_CONNECTED) return
        // Record the address before disconnecting it.
        if (!journal.write(phone) || !isCurrent()) return
        // A false return alone is not trusted: the journal is cleared only if the profile is still
        // connected afterwards.
        if (!profile.disconnect(phone) && profile.state(phone) == PROFILE_CONNECTED) {
            // The disconnect failed and the profile is still up: nothing to restore later.
            journal.write(null)
        }
    }

    private suspend fun restore(address: String, isCurrent: () -> Boolean): Boolean {
        // Up to 24 polls, with connect re-sent on every fourth (6 tries), about 6 s with the
        // default wait.
        for (attempt in 0 until 24) {
            if (!isCurrent()) return false
            when (profile.state(address)) {
                PROFILE_CONNECTED -> return journal.write(null)
                PROFILE_DISCONNECTED -> {
                    if (attempt % 4 == 0) profile.connect(address)
                }
                else -> Unit
            }
            waitForChange()
        }
        return isCurrent() &&
            profile.state(address) == PROFILE_CONNECTED &&
            journal.write(null)
    }

    private companion object {
        const val PROFILE_CONNECTED = 2
        const val PROFILE_DISCONNECTED = 0
    }
}
