package com.evvelin.xcertplay.airplay

import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Decides when the microphone is switched on, at most once: on the first downlink, or
 * after a scheduled silent start if no downlink came first. Kept free of platform/audio
 * dependencies so the policy is unit-testable off-device.
 */
class MicrophoneStart(private val start: () -> Unit) {
    /**
     * Both paths compare-and-set this flag, so start() runs once even if a downlink and the silent
     * start race.
     */
    private val started = AtomicBoolean()

    /**
     * Volatile so a downlink on another thread sees the future set by scheduleSilentStart.
     */
    @Volatile private var silentStart: Future<*>? = null

    /** The phone is transmitting: it wants the uplink, so open now. */
    fun onDownlink() {
        // Does not interrupt; a silent start already running is stopped by the started flag
        // instead. Null if none was scheduled.
        silentStart?.cancel(false)
        if (started.compareAndSet(false, true)) start()
    }

    /**
     * Schedule a start after [delayMillis] without waiting for a downlink. The start runs
     * inside [whileCurrent]; the passed block returns true if it started the microphone.
     */
    fun scheduleSilentStart(
        scheduler: ScheduledExecutorService,
        delayMillis: Long,
        whileCurrent: (() -> Boolean) -> Unit,
    ) {
        silentStart = scheduler.schedule(
            {
                whileCurrent {
                    if (started.compareAndSet(false, true)) {
                        start()
                        // Tells whileCurrent this run started the microphone; false means it was
                        // already started.
                        true
                    } else {
                        false
                    }
                }
            },
            delayMillis,
            TimeUnit.MILLISECONDS,
        )
    }

    companion object {
        const val SILENT_START_MILLIS = 500L

        /** Every audio type but telephony may start without waiting for a downlink. */
        fun startsWithoutDownlink(audioType: String): Boolean = audioType != "telephony"
    }
}
