package com.evtavan.openheadunit.aap

import java.util.UUID

/**
 * Pure logic for deciding whether and how to wake a Bluetooth peer over its hands-free profiles.
 */
object BluetoothWakePolicy {

    /** SIG HFP Audio Gateway service record. */
    val HFP_AG_UUID: UUID = UUID.fromString("0000111f-0000-1000-8000-00805f9b34fb")
    /** SIG HSP Audio Gateway — the legacy one-button profile. */
    val HSP_AG_UUID: UUID = UUID.fromString("00001112-0000-1000-8000-00805f9b34fb")

    /**
     * The Gateway-side profiles a poke is sent to, HFP first.
     */
    val POKE_TARGETS: List<UUID> = listOf(HFP_AG_UUID, HSP_AG_UUID)

    /** iAP2 service record, offered by Apple devices. */
    val IAP2_UUID: UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacafe")

    /**
     * Only HFP counts here; HSP-AG is a poke target but returns false.
     */
    fun carriesServiceLevelConnection(uuid: UUID): Boolean = uuid == HFP_AG_UUID

    /** True when the device offers iAP2 or its name mentions an iPhone or iPad. */
    fun looksLikeApple(uuids: Collection<UUID>?, name: String?): Boolean =
        (uuids ?: emptyList()).contains(IAP2_UUID) ||
            (name ?: "").lowercase().let { "iphone" in it || "ipad" in it }

    /** Only a device whose bond was read back as bonded may be poked. */
    fun mayPoke(reading: BondReading): Boolean =
        reading == BondReading.BONDED

    /** Bonds that were read as absent or malformed are dropped; an unreadable one is kept. */
    fun shouldForget(reading: BondReading): Boolean =
        reading == BondReading.NOT_BONDED || reading == BondReading.MALFORMED

    /**
     * A null address passes only when the target list is empty; otherwise it matches no entry.
     */
    fun mayOpenHandsFreeFor(address: String?, pokeTargets: Collection<String>, apple: Boolean): Boolean {
        // Apple devices are refused even when the target list is empty or names their address.
        if (apple) return false
        // An empty target list allows any device.
        return pokeTargets.isEmpty() || pokeTargets.any { it.equals(address, ignoreCase = true) }
    }

    /** Short label for the known Gateway profiles, the raw UUID otherwise. */
    fun profileName(uuid: UUID): String = when (uuid) {
        HFP_AG_UUID -> "HFP-AG"
        HSP_AG_UUID -> "HSP-AG"
        else -> uuid.toString()
    }

    /**
     * True when the poked device already has a gateway link, or when either side is unknown.
     */
    fun gatewayLinkBlocksPoke(pokedAddress: String?, gatewayPeers: Collection<String>?): Boolean {
        // An unknown address or peer list counts as blocking, so a poke is never sent on missing
        // information.
        if (pokedAddress == null || gatewayPeers == null) return true
        return gatewayPeers.any { it.equals(pokedAddress, ignoreCase = true) }
    }

    enum class BondReading {
        /** Bonded, read back as such. */
        BONDED,
        /** Not bonded. */
        NOT_BONDED,
        /** The bond record has an unexpected shape. */
        MALFORMED,
        /** No answer available - do not poke, but do not forget. */
        UNREADABLE
    }

    /**
     * State of our own hands-free link; `null` from the backend means it could not be read.
     */
    enum class HandsFreeLink {
        CONNECTED, ABSENT, UNREADABLE;
        companion object {
            fun of(connected: Boolean?): HandsFreeLink = when (connected) {
                true -> CONNECTED
                false -> ABSENT
                null -> UNREADABLE
            }
        }
    }

    fun shouldPoke(handsFreeLink: HandsFreeLink): Boolean =
        handsFreeLink != HandsFreeLink.CONNECTED

    /** State of the target's link; `null` from the backend means it could not be read. */
    enum class TargetLink {
        CONNECTED, ABSENT, UNREADABLE;
        companion object {
            /**
             * Unlike our own link, an unreadable target is not poked; it falls to
             * TARGET_UNREADABLE.
             */
            fun of(connected: Boolean?): TargetLink = when (connected) {
                true -> CONNECTED
                false -> ABSENT
                null -> UNREADABLE
            }
        }
    }

    /**
     * Pokes whenever our own link is not confirmed up; otherwise only an absent target is poked,
     * and only when the user asked for it.
     */
    fun wakeDecision(handsFreeLink: HandsFreeLink, targetLink: TargetLink, userAsked: Boolean): WakeDecision = when {
        // Order matters: when our own link is absent or unreadable the poke is sent whatever the
        // target's state or the user's request, so the target checks below apply only once our
        // link is confirmed up.
        shouldPoke(handsFreeLink) -> WakeDecision(true, WakeReason.NO_LINK)
        targetLink == TargetLink.ABSENT -> WakeDecision(userAsked, WakeReason.TARGET_ABSENT)
        targetLink == TargetLink.CONNECTED -> WakeDecision(false, WakeReason.TARGET_CONNECTED)
        else -> WakeDecision(false, WakeReason.TARGET_UNREADABLE)
    }

    /**
     * The reason is kept even when poke is false, so a skipped wake can still be explained.
     */
    data class WakeDecision(val poke: Boolean, val reason: WakeReason)

    enum class WakeOutcome {
        ANSWERED,
        NO_ANSWER,
        STOOD_DOWN,
        NOT_PAIRED
    }

    enum class WakeReason {
        NO_LINK,
        TARGET_ABSENT,
        TARGET_CONNECTED,
        TARGET_UNREADABLE
    }
}
