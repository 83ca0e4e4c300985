package com.privinor.core.connection

import com.privinor.core.core.Transport
import com.evvelin.xcertplay.CarPlayHostIntegration
import com.evvelin.xcertplay.orchestration.CarPlayStatus
import com.evvelin.xcertplay.orchestration.WirelessStartupTimeline

/**
 * Pure session bookkeeping for a CarPlay connection.
 *
 * Returns the [AdapterEvent]s each input implies. Reliability rules:
 * - a dial failure before any connect retries up to [maxDialFailures] times,
 *   then surfaces as NOT_REACHABLE_OVER_BLUETOOTH
 * - unbounded host retries are capped at [maxUnboundedRetries]
 * - progress never moves backwards
 * - a phone that vanishes after the session connected ends it with `byUser = false`
 */
internal class CarPlaySessionTracker(
    private val transport: Transport,
    // Retry budget for host retries that carry no attempt limit of their own.
    // Counters reset on first frame.
    private val maxUnboundedRetries: Int = 5,
    private val maxDialFailures: Int = MAX_DIAL_FAILURES,
    // Bluetooth is handled by the caller; passed through to failure classification.
    private val externalBluetooth: Boolean = false,
) {
    companion object {
        const val MAX_DIAL_FAILURES = 2
        const val NOT_REACHABLE_OVER_BLUETOOTH =
            "iPhone not reachable over Bluetooth: unlock it, check that its " +
                "Bluetooth is on, or plug in a cable; on the iPhone, this car must " +
                "not be forgotten in Settings › General › CarPlay and Screen Time " +
                "must allow CarPlay"
    }

    private val stages = CarPlayEventMapping.stages(transport)
    private var unboundedRetries = 0
    private var dialFailures = 0
    private var lastProgress: ProgressStage? = null
    private var lastStage: CarPlayStatus? = null
    private var everConnected = false

    var finished = false
        private set
    var lastFailure: CarPlayFailure? = null
        private set
    // Set on first frame, cleared on the next Retrying — shared skip gate for milestones and stages
    private var projecting = false

    /**
     * The !! holds on the first call because lastProgress starts null; after a later stage has
     * been reported, this call would throw.
     */
    fun started(): AdapterEvent = progress(ProgressStage.WAITING_FOR_PHONE)!!

    fun onMilestone(milestone: WirelessStartupTimeline.Phase): List<AdapterEvent> {
        // Milestones only drive progress on wireless, and never while projecting, where
        // lastProgress is null and would restart the bar.
        if (finished || projecting || transport != Transport.WIRELESS) return emptyList()
        return listOfNotNull(CarPlayEventMapping.stageOf(milestone)?.let { progress(it) })
    }

    fun onStatus(status: CarPlayStatus?): List<AdapterEvent> {
        if (finished) return emptyList()
        return when (status) {
            null -> emptyList()
            is CarPlayStatus.Failed ->
                if (status.wifiResetRequired) {
                    finish(
                        failed(
                            CarPlayEventMapping.classify(
                                status, lastStage, transport, externalBluetooth,
                            ),
                        ),
                    )
                } else {
                    emptyList()
                }
            // After a first frame this is a normal end; before it, a hard PHONE_DID_NOT_ANSWER.
            CarPlayStatus.ControlEnded ->
                finish(
                    if (everConnected) {
                        AdapterEvent.Ended(byUser = false)
                    } else {
                        failed(
                            CarPlayFailure(
                                FailureReason.PHONE_DID_NOT_ANSWER,
                                hard = true,
                                message = "CarPlay control ended before projection",
                                stage = lastStage?.javaClass?.simpleName,
                            ),
                        )
                    },
                )
            else -> {
                // lastStage is updated even while projecting, so later failures are classified by
                // the current stage.
                lastStage = status
                // A running wireless session means the dial got through, so earlier missed dials
                // stop counting.
                if (status == CarPlayStatus.RunningWireless) dialFailures = 0
                if (projecting) {
                    emptyList()
                } else {
                    listOfNotNull(CarPlayEventMapping.stageOf(status, transport)?.let { progress(it) })
                }
            }
        }
    }

    fun onHostState(state: CarPlayHostIntegration.HostState): List<AdapterEvent> {
        if (finished) return emptyList()
        return when (state) {
            is CarPlayHostIntegration.HostState.Retrying -> onRetrying(state)
            is CarPlayHostIntegration.HostState.RetriesStopped -> {
                // Without a structured failure, the startup failure is attached to the classified one.
                val fromState = CarPlayEventMapping.classify(
                    state.failure, lastStage, transport, externalBluetooth,
                )
                val failure = if (state.failure == null) {
                    fromState.copy(startupFailure = state.startupFailure)
                } else {
                    fromState
                }
                finish(failed(failure))
            }
            CarPlayHostIntegration.HostState.VpnConsentDenied ->
                finish(failed(CarPlayFailure(FailureReason.BLOCKED, true, "VPN consent denied")))
            is CarPlayHostIntegration.HostState.PermissionsDenied ->
                finish(
                    failed(
                        CarPlayFailure(
                            FailureReason.BLOCKED,
                            true,
                            "Permissions denied: " + state.permissions.joinToString(),
                        ),
                    ),
                )
            is CarPlayHostIntegration.HostState.ForegroundServiceFailed ->
                finish(failed(CarPlayFailure(FailureReason.ENGINE, true, state.message)))
            CarPlayHostIntegration.HostState.AuthenticationUnavailable ->
                finish(
                    failed(
                        CarPlayFailure(
                            FailureReason.AUTHENTICATION,
                            true,
                            "CarPlay authentication unavailable",
                        ),
                    ),
                )
            CarPlayHostIntegration.HostState.FirstFrame -> {
                projecting = true
                everConnected = true
                unboundedRetries = 0
                dialFailures = 0
                // Progress restarts from the first stage on the next attempt; the projecting gate
                // holds it back until then.
                lastProgress = null
                listOf(AdapterEvent.Connected)
            }
            // Like phoneLeft, a host close is an end the driver did not ask for.
            CarPlayHostIntegration.HostState.Closed -> finish(AdapterEvent.Ended(byUser = false))
        }
    }

    /**
     * Failures reported by the caller are always hard.
     */
    fun fail(reason: FailureReason, detail: String): List<AdapterEvent> =
        if (finished) emptyList() else finish(failed(CarPlayFailure(reason, true, detail)))

    fun phoneLeft(): List<AdapterEvent> =
        if (finished) emptyList() else finish(AdapterEvent.Ended(byUser = false))

    private fun onRetrying(state: CarPlayHostIntegration.HostState.Retrying): List<AdapterEvent> {
        projecting = false
        lastProgress = null
        // lastFailure is kept for soft retries too, so the latest cause can be read without
        // finishing.
        val failure = CarPlayEventMapping.classify(
            state.failure, lastStage, transport, externalBluetooth,
        ).also { lastFailure = it }
        // A wireless Bluetooth failure counts as a missed dial when it hit while
        // connecting Bluetooth or its reason or message reads as a dial failure.
        val dialFailure = transport == Transport.WIRELESS &&
            failure.reason == FailureReason.BLUETOOTH &&
            (
                lastStage == CarPlayStatus.ConnectingBluetooth ||
                    CarPlayEventMapping.isDialFailure(state.reason) ||
                    CarPlayEventMapping.isDialFailure(failure.message)
                )
        // Cleared only after classification and the dial check have read it, so the next attempt
        // is not judged by this attempt's stage.
        lastStage = null
        // Hard failures end the session before any dial counting.
        if (failure.hard) return finish(failed(failure))
        // Missed dials before any connect give up after maxDialFailures.
        if (dialFailure && !everConnected) {
            // With the default of 2, the first missed dial emits Retrying and the second ends the
            // session.
            dialFailures++
            if (dialFailures >= maxDialFailures) {
                return finish(failed(failure.copy(hard = true, message = NOT_REACHABLE_OVER_BLUETOOTH)))
            }
        }
        val detail = if (dialFailure) "the iPhone did not answer over Bluetooth" else null
        // The host bounds its own retries when it reports maxAttempts.
        if (state.maxAttempts != null) {
            // Host-bounded retries do not consume unboundedRetries; the attempt number comes from
            // the host.
            return listOf(
                AdapterEvent.Retrying(
                    state.attempt,
                    failure.reason,
                    detail,
                ),
            )
        }
        // With the default of 5, retries 1 to 5 emit Retrying and the sixth ends the session; only
        // FirstFrame resets the count.
        unboundedRetries++
        if (unboundedRetries <= maxUnboundedRetries) {
            return listOf(AdapterEvent.Retrying(unboundedRetries, failure.reason, detail))
        }
        // Exhausted. After a connected session, link-loss shapes mean the phone left.
        val phoneVanished = everConnected &&
            failure.reason in
            setOf(FailureReason.BLUETOOTH, FailureReason.USB, FailureReason.LINK_TOO_WEAK)
        return finish(if (phoneVanished) AdapterEvent.Ended(byUser = false) else failed(failure))
    }

    // A stage becomes Progress the first time it is reached; progress never moves backwards.
    private fun progress(stage: ProgressStage): AdapterEvent? {
        val last = lastProgress
        // A stage at or below the last reported one yields null, so a late or repeated status
        // never moves the bar backwards.
        if (last != null && stages.indexOf(stage) <= stages.indexOf(last)) return null
        lastProgress = stage
        // Positions are 1-based: the third of five stages gives Progress(3, 5, stage).
        return AdapterEvent.Progress(stages.indexOf(stage) + 1, stages.size, stage)
    }

    /**
     * The event carries only reason and message; the full failure stays readable through
     * lastFailure.
     */
    private fun failed(failure: CarPlayFailure): AdapterEvent {
        lastFailure = failure
        return AdapterEvent.Failed(failure.reason, failure.message)
    }

    private fun finish(event: AdapterEvent): List<AdapterEvent> {
        // Nothing clears finished, so one tracker serves one session.
        finished = true
        return listOf(event)
    }
}
