/*
 * Tracks one handshake generation at a time: whether StartSession was sent, TCP was accepted and
 * session setup was noted. Notes carrying any other generation number are dropped, so late events
 * from an earlier attempt cannot mark the current one. begin starts a generation with all three
 * flags false, and reachedSessionSetup is true only when all three are set for that same
 * generation.
 */
package com.evvelin.xcertplay.orchestration

class WirelessAirPlayHandshake {
    private var generation = -1
    private var startSessionSent = false
    private var tcpAccepted = false
    private var sessionSetup = false

    @Synchronized
    fun begin(generation: Int) {
        this.generation = generation
        startSessionSent = false
        tcpAccepted = false
        sessionSetup = false
    }

    @Synchronized
    fun noteStartSession(generation: Int) {
        if (this.generation == generation) {
            startSessionSent = true
        }
    }

    @Synchronized
    fun noteTcpAccepted(generation: Int) {
        if (this.generation == generation) {
            tcpAccepted = true
        }
    }

    @Synchronized
    fun noteSessionSetup(generation: Int) {
        // Setup counts only after TCP acceptance; a setup noted earlier is lost and must be noted
        // again.
        if (this.generation == generation && tcpAccepted) {
            sessionSetup = true
        }
    }

    @Synchronized
    fun reachedSessionSetup(generation: Int): Boolean =
        this.generation == generation && startSessionSent && tcpAccepted && sessionSetup

    @Synchronized
    fun clear() {
        generation = -1
        startSessionSent = false
        tcpAccepted = false
        sessionSetup = false
    }
}
