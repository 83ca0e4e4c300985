package com.evvelin.xcertplay.network

import java.net.Inet6Address
import java.net.InetAddress

/**
 * Bounds the number of concurrent AirPlay connections.
 *
 * This type only decides whether a new connection may proceed and, when a
 * cap would be exceeded, which established connection to drop.
 */
class AirPlayConnectionLimits(
    private val maxTotal: Int = MAX_TOTAL,
    private val maxPerPeer: Int = MAX_PER_PEER,
    private val graceMillis: Long = GRACE_MILLIS,
    private val clockMillis: () -> Long = { System.nanoTime() / NANOS_PER_MILLI },
) {
    /**
     * @property verified whether this connection has authenticated itself;
     * verified connections are evicted only as a last resort.
     */
    class Slot internal constructor(
        internal val peer: List<Byte>,
        internal val address: InetAddress,
        internal val createdMillis: Long,
        private val drop: () -> Unit,
    ) {
        /**
         * Evaluated at eviction time, so verification reached after acquisition still counts.
         */
        @Volatile
        var verified: () -> Boolean = { false }

        /** Closes the connection, returning any error thrown by the teardown. */
        internal fun dropConnection(): Result<Unit> = runCatching(drop)
    }

    // Every access goes through a @Synchronized method; evict is called only from tryAcquire.
    private val slots = mutableSetOf<Slot>()

    /**
     * Registers a new connection, or returns null when the connection must
     * not proceed. [drop] must close the connection when called; it is
     * invoked if the returned slot is later evicted.
     */
    @Synchronized
    fun tryAcquire(address: InetAddress, drop: () -> Unit): Slot? {
        val peer = peerKey(address)
        // The per-peer cap is checked first and may only evict that peer's own slots, so one peer
        // at its limit cannot push out other peers.
        if (slots.count { it.peer == peer } >= maxPerPeer && !evict(peer, address, samePeerOnly = true)) {
            return null
        }
        // A successful per-peer eviction has already freed one slot, so this check then passes
        // without dropping a second connection.
        if (slots.size >= maxTotal && !evict(peer, address, samePeerOnly = false)) {
            return null
        }
        return Slot(peer, address, clockMillis(), drop).also(slots::add)
    }

    /** Deregisters a connection. Calling this for an untracked slot is a no-op. */
    @Synchronized
    fun release(slot: Slot) {
        slots.remove(slot)
    }

    @Synchronized
    fun openCount(): Int = slots.size

    /**
     * Makes room by closing one established connection: an unverified
     * connection past the grace period (from the requesting peer when
     * [samePeerOnly] is set), taken from the peer holding the most
     * connections; failing that, a verified connection from the same address.
     */
    private fun evict(requester: List<Byte>, address: InetAddress, samePeerOnly: Boolean): Boolean {
        val now = clockMillis()
        val candidates = slots.filter { candidate ->
            when {
                samePeerOnly && candidate.peer != requester -> false
                candidate.verified() -> false
                now - candidate.createdMillis < graceMillis -> false
                else -> true
            }
        }
        // The group is chosen by the peer's total open count, not its candidate count, so the peer
        // holding the most connections loses one first. A verified slot is taken only from the
        // exact requesting address, never from another host.
        val slot = candidates.groupBy { it.peer }.maxByOrNull { (_, peerSlots) ->
            slots.count { it.peer == peerSlots.first().peer }
        }?.value?.first()
            ?: slots.firstOrNull { it.address == address && it.verified() }
            ?: return false
        // Removed before teardown, so a later release() of this slot is a no-op; dropConnection
        // catches teardown errors, so none escape the lock.
        slots.remove(slot)
        slot.dropConnection()
        return true
    }

    // Global IPv6 addresses are keyed by their /64 prefix, since privacy
    // addresses rotate the interface identifier while keeping the prefix.
    // Link-local, site-local, loopback and unique local addresses are keyed
    // by the full address together with the scope identifier.
    private fun peerKey(address: InetAddress): List<Byte> {
        val bytes = address.address.toList()
        if (address !is Inet6Address) return bytes
        // Unique local addresses are fc00::/7, for example 0xfd and 0xfe = 0xfc.
        val stable = address.isLinkLocalAddress || address.isSiteLocalAddress ||
            address.isLoopbackAddress || bytes[0].toInt() and ULA_MASK == ULA_PREFIX
        // A link-local address is not unique without its scope identifier
        // (zone index): senders on different interfaces can share the same
        // fe80:: bytes, so the key would otherwise merge their budgets.
        return if (stable) bytes + address.scopeId.toString().toByteArray().toList()
        else bytes.take(IPV6_PREFIX_BYTES)
    }

    companion object {
        private const val NANOS_PER_MILLI = 1_000_000L
        /**
         * 8 bytes = a /64 prefix.
         */
        private const val IPV6_PREFIX_BYTES = 8
        private const val ULA_MASK = 0xfe
        private const val ULA_PREFIX = 0xfc

        const val MAX_TOTAL = 32
        const val MAX_PER_PEER = 8

        /** Connections younger than this are not evicted. */
        const val GRACE_MILLIS = 2_000L

        /** Upper bound on how long a session may stay before `/pair-verify`. */
        const val PRE_PAIR_VERIFY_TIMEOUT_MILLIS = 30L * 1000L
    }
}
