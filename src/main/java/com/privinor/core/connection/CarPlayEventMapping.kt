/*
 * Turns connection status values and wireless startup milestones into a short list of progress
 * stages shown to the user, and turns a failure status into a CarPlayFailure with a reason and a
 * hard/soft flag. The stage list depends on the transport: wireless adds a Wi-Fi joining stage
 * that USB lacks. classify tests the failure in a fixed order (Wi-Fi reset flag, typed cause,
 * typed startup failure, known message fragments, then the last status reached), and the first
 * match wins. Every member is a function or an immutable list with no shared mutable state, so
 * calls can happen in any order.
 */
package com.privinor.core.connection

import com.privinor.core.core.Transport
import com.evvelin.xcertplay.network.WirelessStartupFailure
import com.evvelin.xcertplay.orchestration.CarPlayStatus
import com.evvelin.xcertplay.orchestration.ConnectionFailureCause
import com.evvelin.xcertplay.orchestration.WirelessStartupTimeline

object CarPlayEventMapping {
    /** Ordered stages a wireless connection passes through. */
    private val WIRELESS_STAGES = listOf(
        ProgressStage.WAITING_FOR_PHONE,
        ProgressStage.HANDSHAKE,
        ProgressStage.JOINING_WIFI,
        ProgressStage.STARTING_PROJECTION,
    )

    /**
     * The wireless sequence minus JOINING_WIFI. stageOf(status) never returns JOINING_WIFI, so
     * only the milestone overload can yield a stage that is outside this list.
     */
    private val USB_STAGES = listOf(
        ProgressStage.WAITING_FOR_PHONE,
        ProgressStage.HANDSHAKE,
        ProgressStage.STARTING_PROJECTION,
    )

    /**
     * Any transport other than WIRELESS gets the USB list.
     */
    fun stages(transport: Transport): List<ProgressStage> =
        if (transport == Transport.WIRELESS) WIRELESS_STAGES else USB_STAGES

    /**
     * Map a live [CarPlayStatus] to the stage it's part of. Returns null for terminal
     * states (failed/ended).
     */
    fun stageOf(status: CarPlayStatus, transport: Transport): ProgressStage? = when (status) {
        // Pre-connect: still waiting for the phone.
        CarPlayStatus.DiscoveringMfi,
        CarPlayStatus.WaitingForMfi,
        CarPlayStatus.RequestingMfiPermission,
        CarPlayStatus.MfiReady,
        CarPlayStatus.StartingHotspot,
        is CarPlayStatus.HotspotReady,
        CarPlayStatus.WaitingForPairedIphone,
        CarPlayStatus.DiscoveringIphone,
        CarPlayStatus.WaitingForIphone,
        is CarPlayStatus.IphoneNotListed,
        CarPlayStatus.RequestingIphonePermission -> ProgressStage.WAITING_FOR_PHONE

        // Wireless: still waiting for the phone. USB: folded into the starting-projection stage.
        CarPlayStatus.AttachingNetwork ->
            if (transport == Transport.WIRELESS) ProgressStage.WAITING_FOR_PHONE else ProgressStage.STARTING_PROJECTION
        // Bluetooth connection counts as waiting for the phone on both transports, unlike
        // AttachingNetwork above.
        CarPlayStatus.ConnectingBluetooth -> ProgressStage.WAITING_FOR_PHONE

        // The car↔phone handshake.
        CarPlayStatus.SelectingConfiguration,
        CarPlayStatus.WaitingForReenumeration,
        CarPlayStatus.OpeningDataPaths,
        CarPlayStatus.Pairing,
        CarPlayStatus.ConnectingControl -> ProgressStage.HANDSHAKE
        // RunningWireless stays in the handshake stage. On wireless, projection is reached through
        // the WirelessActive statuses or the TCP and session milestones.
        CarPlayStatus.RunningWireless -> ProgressStage.HANDSHAKE

        // Projection running.
        CarPlayStatus.WirelessActive,
        CarPlayStatus.WirelessActiveFallback,
        CarPlayStatus.RunningControl -> ProgressStage.STARTING_PROJECTION

        // Terminal: no stage.
        CarPlayStatus.ControlEnded,
        is CarPlayStatus.Failed -> null
    }

    /** Maps a wireless startup milestone to its stage; other milestones have none. */
    fun stageOf(milestone: WirelessStartupTimeline.Phase): ProgressStage? = when (milestone) {
        // These four milestones mark the Wi-Fi join. With the two below, they are the only
        // milestones that produce a stage; the else branch returns null for the rest.
        WirelessStartupTimeline.Phase.WIFI_CONFIG,
        WirelessStartupTimeline.Phase.START_SESSION,
        WirelessStartupTimeline.Phase.PEER_ASSOCIATED,
        WirelessStartupTimeline.Phase.PEER_MDNS -> ProgressStage.JOINING_WIFI

        // TCP acceptance and an active session both land in the last wireless stage.
        WirelessStartupTimeline.Phase.TCP_ACCEPTED,
        WirelessStartupTimeline.Phase.SESSION_ACTIVE -> ProgressStage.STARTING_PROJECTION

        else -> null
    }

    /**
     * True for Bluetooth-dial failures: messages mentioning "socket might closed", "RFCOMM"
     * or "Bluetooth connect" (case-insensitive).
     */
    fun isDialFailure(message: String?): Boolean {
        // A null message is never a dial failure. The fragments match anywhere in the text, so a
        // message such as "RFCOMM read failed" counts.
        if (message == null) return false
        return message.contains("socket might closed", ignoreCase = true) ||
            message.contains("RFCOMM", ignoreCase = true) ||
            message.contains("Bluetooth connect", ignoreCase = true)
    }

    /**
     * Takes the failure status, the last status seen before it and the transport. Branches are
     * tried top to bottom, so reordering them changes the result for a message that matches more
     * than one rule. externalBluetooth matters only for the BLUETOOTH_UNUSABLE startup failure.
     */
    fun classify(
        failure: CarPlayStatus.Failed?,
        lastStage: CarPlayStatus?,
        transport: Transport,
        externalBluetooth: Boolean = false,
    ): CarPlayFailure {
        // The simple class name of the last status, e.g. "Pairing", or null when there is none. It
        // is attached to every result as the stage label.
        val stageName = lastStage?.javaClass?.simpleName
        // With no failure status, the reason comes from the transport alone: USB becomes USB,
        // anything else LINK_TOO_WEAK. The result is soft and has no message.
        if (failure == null)
            return CarPlayFailure(
                if (transport == Transport.USB) FailureReason.USB else FailureReason.LINK_TOO_WEAK,
                false,
                null,
                stage = stageName,
            )

        // classifyResult takes a non-null String, so every message test below runs without null
        // checks.
        val message = failure.message
        // The reset flag outranks every typed cause and message test. For example, a failure with
        // this flag and NO_PAIRED_IPHONE gives WIFI_SETUP_FAILED, not BLUETOOTH.
        if (failure.wifiResetRequired) {
            return classifyResult(
                message,
                failure,
                stageName,
                FailureReason.WIFI_SETUP_FAILED,
                hard = true,
            )
        }
        // This when is used as a value and has no else, so its branches must list every
        // ConnectionFailureCause value plus null.
        return when (failure.knownCause) {
            // Problems with which iPhone is paired or chosen are hard Bluetooth failures.
            ConnectionFailureCause.CHOSEN_IPHONE_NOT_PAIRED,
            ConnectionFailureCause.NO_PAIRED_IPHONE,
            ConnectionFailureCause.IPHONE_NOT_CHOSEN ->
                classifyResult(
                    message,
                    failure,
                    stageName,
                    FailureReason.BLUETOOTH,
                    hard = true,
                )

            // These hotspot and Wi-Fi configuration causes are hard Wi-Fi setup failures, whatever
            // the startup failure is.
            ConnectionFailureCause.CAR_HOTSPOT_OFF,
            ConnectionFailureCause.CAR_HOTSPOT_DETAILS_DIFFER,
            ConnectionFailureCause.HOTSPOT_INTERFACE_NOT_FOUND,
            ConnectionFailureCause.EXISTING_WIFI_NEEDS_PASSWORD,
            ConnectionFailureCause.WIFI_DIRECT_UNSUPPORTED ->
                classifyResult(
                    message,
                    failure,
                    stageName,
                    FailureReason.WIFI_SETUP_FAILED,
                    hard = true,
                )

            // These three causes and a missing cause go on to the startup failure. If that is null
            // too, message matching decides.
            ConnectionFailureCause.WIFI_DIRECT_CHANNEL_UNAVAILABLE,
            ConnectionFailureCause.CAR_HOTSPOT_START_TIMED_OUT,
            ConnectionFailureCause.CAR_HOTSPOT_START_FAILED,
            null ->
                when (failure.startupFailure) {
                    // Not-ready is soft, while the two configuration-type startup failures below
                    // are hard, though all three share WIFI_SETUP_FAILED.
                    WirelessStartupFailure.HOTSPOT_NOT_READY ->
                        classifyResult(
                            message,
                            failure,
                            stageName,
                            FailureReason.WIFI_SETUP_FAILED,
                            hard = false,
                        )

                    WirelessStartupFailure.HOTSPOT_CONFIGURATION ->
                        classifyResult(
                            message,
                            failure,
                            stageName,
                            FailureReason.WIFI_SETUP_FAILED,
                            hard = true,
                        )

                    WirelessStartupFailure.WIFI_DIRECT_BESIDE_HOTSPOT ->
                        classifyResult(
                            message,
                            failure,
                            stageName,
                            FailureReason.WIFI_SETUP_FAILED,
                            hard = true,
                        )

                    // This is the only branch that yields PHONE_NEVER_REACHED_CAR, and it is soft.
                    WirelessStartupFailure.FIRST_TCP_TIMEOUT ->
                        classifyResult(
                            message,
                            failure,
                            stageName,
                            FailureReason.PHONE_NEVER_REACHED_CAR,
                            hard = false,
                        )

                    // The externalBluetooth argument picks EXTERNAL_BLUETOOTH instead of
                    // BLUETOOTH; the failure stays hard either way.
                    WirelessStartupFailure.BLUETOOTH_UNUSABLE ->
                        classifyResult(
                            message,
                            failure,
                            stageName,
                            if (externalBluetooth) FailureReason.EXTERNAL_BLUETOOTH else FailureReason.BLUETOOTH,
                            hard = true,
                        )

                    // Conditions without a typed cause are recognised by their message text.
                    null ->
                        when {
                            // Module fragments are tested before the Bluetooth ones. A message
                            // containing both "Bluetooth module port" and "Turn on Bluetooth"
                            // therefore gives EXTERNAL_MODULE.
                            HARD_MODULE.any { message.contains(it, ignoreCase = true) } ->
                                classifyResult(message, failure, stageName, FailureReason.EXTERNAL_MODULE, hard = true)

                            HARD_BLUETOOTH.any { message.contains(it, ignoreCase = true) } ->
                                classifyResult(message, failure, stageName, FailureReason.BLUETOOTH, hard = true)

                            // Any mention of MFi or CH341 means authentication, hard only if
                            // "permission" also appears. "MFi USB permission denied" is a hard
                            // AUTHENTICATION and never reaches the USB permission branch below.
                            message.contains("MFi", ignoreCase = true) || message.contains("CH341", ignoreCase = true) ->
                                classifyResult(
                                    message,
                                    failure,
                                    stageName,
                                    FailureReason.AUTHENTICATION,
                                    hard = message.contains("permission", ignoreCase = true),
                                )

                            // USB permission or an unavailable USB service is a hard USB failure.
                            message.contains("USB permission", ignoreCase = true) ||
                                message.contains("USB service is unavailable", ignoreCase = true) ->
                                classifyResult(message, failure, stageName, FailureReason.USB, hard = true)

                            // Tested after the MFi and USB checks, so a message that also mentions
                            // MFi is classed as AUTHENTICATION instead.
                            HARD_SAME_WIFI.any { message.contains(it, ignoreCase = true) } ->
                                classifyResult(
                                    message,
                                    failure,
                                    stageName,
                                    FailureReason.WIFI_SETUP_FAILED,
                                    hard = true,
                                )

                            // No fragment matched, so the last status picks the reason and the
                            // result is always soft.
                            lastStage != null -> {
                                // This inner when is also used as a value without else, so it must
                                // cover every CarPlayStatus.
                                val reason =
                                    when (lastStage) {
                                        // Failing while finding the MFi chip or asking for its
                                        // permission points to authentication.
                                        CarPlayStatus.DiscoveringMfi,
                                        CarPlayStatus.WaitingForMfi,
                                        CarPlayStatus.RequestingMfiPermission,
                                        -> FailureReason.AUTHENTICATION

                                        // Failing while finding the iPhone or asking for its
                                        // permission is classed as USB.
                                        CarPlayStatus.DiscoveringIphone,
                                        CarPlayStatus.WaitingForIphone,
                                        is CarPlayStatus.IphoneNotListed,
                                        CarPlayStatus.RequestingIphonePermission,
                                        -> FailureReason.USB

                                        // The same statuses give a Wi-Fi setup reason on wireless
                                        // and a USB reason otherwise.
                                        CarPlayStatus.MfiReady,
                                        CarPlayStatus.StartingHotspot,
                                        is CarPlayStatus.HotspotReady,
                                        ->
                                            if (transport == Transport.WIRELESS) {
                                                FailureReason.WIFI_SETUP_FAILED
                                            } else {
                                                FailureReason.USB
                                            }

                                        // Failing while waiting for a paired iPhone or connecting
                                        // Bluetooth points to Bluetooth.
                                        CarPlayStatus.WaitingForPairedIphone,
                                        CarPlayStatus.ConnectingBluetooth,
                                        -> FailureReason.BLUETOOTH

                                        // A failure after wireless projection was active is put
                                        // down to a weak link.
                                        CarPlayStatus.WirelessActive,
                                        CarPlayStatus.WirelessActiveFallback,
                                        -> FailureReason.LINK_TOO_WEAK

                                        // Network attach failing is an engine problem on wireless
                                        // and a USB problem otherwise.
                                        CarPlayStatus.AttachingNetwork ->
                                            if (transport == Transport.WIRELESS) {
                                                FailureReason.ENGINE
                                            } else {
                                                FailureReason.USB
                                            }

                                        // These handshake and control statuses give USB on both
                                        // transports.
                                        CarPlayStatus.Pairing,
                                        CarPlayStatus.SelectingConfiguration,
                                        CarPlayStatus.WaitingForReenumeration,
                                        CarPlayStatus.ConnectingControl,
                                        CarPlayStatus.OpeningDataPaths,
                                        CarPlayStatus.RunningControl,
                                        -> FailureReason.USB

                                        // "auth" matches anywhere, so "authorization failed" or a
                                        // certificate error gives AUTHENTICATION; any other
                                        // message here gives BLUETOOTH.
                                        CarPlayStatus.RunningWireless ->
                                            if (message.contains("auth", ignoreCase = true) ||
                                                message.contains("certificate", ignoreCase = true)
                                            ) {
                                                FailureReason.AUTHENTICATION
                                            } else {
                                                FailureReason.BLUETOOTH
                                            }

                                        // A terminal status as the last stage gives the generic
                                        // ENGINE reason.
                                        CarPlayStatus.ControlEnded,
                                        is CarPlayStatus.Failed,
                                        -> FailureReason.ENGINE
                                    }
                                classifyResult(message, failure, stageName, reason, hard = false)
                            }

                            // No last stage: generic engine failure.
                            else ->
                                classifyResult(
                                    message,
                                    failure,
                                    stageName = null,
                                    FailureReason.ENGINE,
                                    hard = false,
                                )
                        }
                }
        }
    }

    /**
     * Copies the startup failure and reset flag from the failure status into the result, next to
     * the chosen reason, flag, message and stage label.
     */
    private fun classifyResult(
        message: String,
        failure: CarPlayStatus.Failed,
        stageName: String?,
        reason: FailureReason,
        hard: Boolean,
    ): CarPlayFailure =
        CarPlayFailure(
            reason,
            hard,
            message,
            failure.startupFailure,
            failure.wifiResetRequired,
            stageName,
        )

    /**
     * Case-insensitive fragments; any one of them makes a hard BLUETOOTH failure, provided no
     * module fragment matched first.
     */
    private val HARD_BLUETOOTH =
        listOf(
            "Bluetooth is not enabled",
            "Bluetooth adapter is unavailable",
            "no longer paired",
            "Turn on Bluetooth",
            "No unambiguous bonded iPhone",
            "Multiple connected iPhones",
            "Multiple bonded iPhones",
        )
    /**
     * The first fragment list tested. A match makes a hard EXTERNAL_MODULE failure.
     */
    private val HARD_MODULE = listOf("Bluetooth module port", "Car Link app (com.syu.carlink)")
    /**
     * Any one of these fragments makes a hard WIFI_SETUP_FAILED, but only after the MFi and USB
     * tests have failed to match.
     */
    private val HARD_SAME_WIFI =
        listOf(
            "Multiple Wi-Fi networks are active",
            "Configured Wi-Fi does not match",
            "Connected Wi-Fi is open",
            "Connected Wi-Fi is secured",
            "requires an open or WPA2",
            "Wi-Fi P2P is unsupported",
        )
}
