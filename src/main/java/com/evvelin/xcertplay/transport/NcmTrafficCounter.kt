/*
 * Parses raw Ethernet frames to count frames in each direction and by IP version, and to track TCP
 * connection attempts by destination port and by address-and-port target. received inspects
 * incoming frames and records bare SYNs. sent inspects outgoing frames and matches SYN-ACK and RST
 * replies to those targets by reading the swapped source fields. All public methods synchronize on
 * the instance, which guards the shared maps, list and counters, and each collection has a fixed
 * cap. summary and connectionAttemptSummary turn this state into log strings.
 */
package com.evvelin.xcertplay.transport

/** Bounded, synchronized NCM traffic counters. */
internal class NcmTrafficCounter(
    private val nanoTime: () -> Long = { System.nanoTime() },
) {
    private var fromIphone = 0L
    private var toIphone = 0L
    private var ipv6 = 0L
    private var ipv4 = 0L
    // Insertion-ordered, so summary lists ports in first-SYN order. Past MAX_PORTS distinct ports,
    // new ports are ignored while known ports keep counting.
    private val synsByPort = LinkedHashMap<Int, Int>()
    // Holds the latest SYN time for each port, set only for ports admitted to synsByPort.
    private val lastSynNanosByPort = HashMap<Int, Long>()
    // A linear list of at most MAX_TARGETS entries. Lookups compare address contents because
    // ByteArray equality is by identity.
    private val targets = ArrayList<SynTarget>()

    @Synchronized
    fun received(frame: ByteArray) {
        fromIphone++
        when (u16(frame, ETHER_TYPE_OFFSET)) {
            ETHER_TYPE_IPV6 -> ipv6++
            ETHER_TYPE_IPV4 -> ipv4++
        }
        val tcp = tcpOffset(frame)
        if (tcp < 0) return
        val flags = u8(frame, tcp + TCP_FLAGS_OFFSET) ?: return
        // Only a pure opener counts: SYN set and ACK clear. For example, flags 0x02 pass, while
        // 0x12 (SYN-ACK) returns.
        if ((flags and TCP_SYN) == 0 || (flags and TCP_ACK) != 0) return
        val port = u16(frame, tcp + TCP_DESTINATION_PORT_OFFSET) ?: return
        if (synsByPort.containsKey(port) || synsByPort.size < MAX_PORTS) {
            synsByPort[port] = (synsByPort[port] ?: 0) + 1
            lastSynNanosByPort[port] = nanoTime()
        }

        // Target tracking still runs for a port that the MAX_PORTS cap kept out of synsByPort.
        val address = address(frame, destination = true) ?: return
        val target = targets.firstOrNull { it.matches(address, port) }
            ?: if (targets.size < MAX_TARGETS) {
                SynTarget(address, port).also(targets::add)
            } else {
                return
            }
        target.syns++
        val sourcePort = u16(frame, tcp + TCP_SOURCE_PORT_OFFSET) ?: return
        // Counting distinct source ports means repeated SYNs from the same iPhone port count as
        // one connection.
        if (target.sourcePorts.size < MAX_SOURCE_PORTS) target.sourcePorts.add(sourcePort)
    }

    @Synchronized
    fun connectionAttemptSince(port: Int, sinceNanos: Long): Boolean {
        val last = lastSynNanosByPort[port] ?: return false
        // Subtracting before comparing follows the System.nanoTime rule for comparing times. For
        // example, last=5 and since=3 gives 2, which is true, and equal times also return true.
        return last - sinceNanos >= 0L
    }

    @Synchronized
    fun sent(frame: ByteArray, delivered: Boolean) {
        if (delivered) toIphone++
        if (targets.isEmpty()) return

        val tcp = tcpOffset(frame)
        if (tcp < 0) return
        val flags = u8(frame, tcp + TCP_FLAGS_OFFSET) ?: return
        val reset = (flags and TCP_RST) != 0
        // A frame with both RST and SYN set counts as a reset.
        val synAck = !reset &&
            (flags and TCP_SYN) != 0 &&
            (flags and TCP_ACK) != 0
        if (!(reset || synAck)) return
        // Responses are destined to the iPhone's ephemeral port.
        val port = u16(frame, tcp + TCP_SOURCE_PORT_OFFSET) ?: return
        val iphonePort = u16(frame, tcp + TCP_DESTINATION_PORT_OFFSET) ?: return
        val address = address(frame, destination = false) ?: return
        // The reply's source address and port equal the original SYN's destination, so this finds
        // the target that received created.
        val target = targets.firstOrNull { it.matches(address, port) } ?: return
        // Recording the iPhone port lets later resets on an accepted connection be told apart from
        // refused attempts.
        if (synAck) {
            if (target.acceptedPorts.size < MAX_SOURCE_PORTS) {
                target.acceptedPorts.add(iphonePort)
            }
        } else {
            // Resets on already accepted connections are not counted.
            if (target.acceptedPorts.contains(iphonePort)) return
        }
        when {
            // An undelivered reply counts only as unsent, never as a reset or SYN-ACK.
            !delivered -> target.unsent++
            reset -> target.resets++
            else -> target.synAcks++
        }
    }

    @Synchronized
    fun summary(airPlayPort: Int?): String {
        // With a null airPlayPort the count is 0, and filterKeys keeps every port in other.
        val toAirPlay = airPlayPort?.let { synsByPort[it] } ?: 0
        val other = synsByPort.filterKeys { it != airPlayPort }
            .entries.joinToString(",") { (port, count) -> "$port:$count" }
            .ifEmpty { "none" }
        return "fromIphone=$fromIphone ipv6=$ipv6 ipv4=$ipv4 tcpConnectToAirPlay=$toAirPlay tcpConnectOther=$other toIphone=$toIphone"
    }

    @Synchronized
    fun connectionAttemptSummary(advertisedAddress: ByteArray?): String? {
        if (targets.isEmpty()) return null
        return targets.joinToString("; ") { target ->
            "to=${kind(target.address, advertisedAddress)} port=${target.port} syn=${target.syns} " +
                "connections=${target.sourcePorts.size} " +
                "synAck=${target.synAcks} rst=${target.resets} unsent=${target.unsent}"
        }
    }

    // Checks run in order, so a match with the advertised address wins. Four-byte addresses are
    // ipv4. For IPv6, fe80::/10 (first byte 0xFE, top bits of the second byte 10) is link-local,
    // ff00::/8 is multicast, and fc00::/7 is unique local.
    private fun kind(address: ByteArray, advertised: ByteArray?): String = when {
        advertised != null && address.contentEquals(advertised) -> "advertised"
        address.size == IPV4_ADDRESS_BYTES -> "ipv4"
        (address[0].toInt() and 0xFF).let { first ->
            first == 0xFE && (address[1].toInt() and 0xC0) == 0x80
        } -> "otherLinkLocal"
        (address[0].toInt() and 0xFF) == 0xFF -> "multicast"
        (address[0].toInt() and 0xFE) == 0xFC -> "uniqueLocal"
        else -> "otherIpv6"
    }

    // Returns the start of the TCP header, or -1. IPv6 is recognized only when TCP directly
    // follows the fixed header, so extension headers give -1. For IPv4, a first byte of 0x45 gives
    // 5*4=20, so TCP starts at 14+20=34.
    private fun tcpOffset(frame: ByteArray): Int {
        val type = u16(frame, ETHER_TYPE_OFFSET)
        if (type == ETHER_TYPE_IPV6 && u8(frame, ETHERNET_HEADER + IPV6_NEXT_HEADER_OFFSET) == PROTOCOL_TCP) {
            return ETHERNET_HEADER + IPV6_HEADER
        }
        if (type == ETHER_TYPE_IPV4) {
            // A missing byte gives a header length of 0, which the next check rejects.
            val header = ((u8(frame, ETHERNET_HEADER) ?: 0) and 0x0F) * 4
            if (header > 0 && u8(frame, ETHERNET_HEADER + IPV4_PROTOCOL_OFFSET) == PROTOCOL_TCP) {
                return ETHERNET_HEADER + header
            }
        }
        return -1
    }

    private fun address(frame: ByteArray, destination: Boolean): ByteArray? {
        val ipv6 = u16(frame, ETHER_TYPE_OFFSET) == ETHER_TYPE_IPV6
        val length = if (ipv6) IPV6_ADDRESS_BYTES else IPV4_ADDRESS_BYTES
        // Any EtherType other than IPv6 is read as IPv4. Callers only reach this point after
        // tcpOffset has accepted the frame.
        val base = ETHERNET_HEADER + if (ipv6) IPV6_SOURCE_OFFSET else IPV4_SOURCE_OFFSET
        val start = base + if (destination) length else 0
        if (frame.size < start + length) return null
        return frame.copyOfRange(start, start + length)
    }

    private fun u8(frame: ByteArray, offset: Int): Int? =
        frame.getOrNull(offset)?.toInt()?.and(0xFF)

    private fun u16(frame: ByteArray, offset: Int): Int? {
        val high = u8(frame, offset) ?: return null
        val low = u8(frame, offset + 1) ?: return null
        // The value is big-endian, so bytes 0x86 then 0xDD give 0x86DD.
        return high shl 8 or low
    }

    // syns counts every SYN. sourcePorts holds the iPhone ports that sent SYNs, and acceptedPorts
    // holds those answered by SYN-ACK. Both sets stop growing at MAX_SOURCE_PORTS.
    private class SynTarget(val address: ByteArray, val port: Int) {
        var syns = 0
        var synAcks = 0
        var resets = 0
        var unsent = 0
        val sourcePorts = HashSet<Int>()
        val acceptedPorts = HashSet<Int>()
        fun matches(address: ByteArray, port: Int): Boolean =
            this.port == port && this.address.contentEquals(address)
    }

    private companion object {
        const val ETHERNET_HEADER = 14
        const val ETHER_TYPE_OFFSET = 12
        const val ETHER_TYPE_IPV4 = 0x0800
        const val ETHER_TYPE_IPV6 = 0x86DD
        const val IPV6_HEADER = 40
        const val IPV6_NEXT_HEADER_OFFSET = 6
        const val IPV6_SOURCE_OFFSET = 8
        const val IPV6_ADDRESS_BYTES = 16
        const val IPV4_SOURCE_OFFSET = 12
        const val IPV4_ADDRESS_BYTES = 4
        const val IPV4_PROTOCOL_OFFSET = 9
        const val PROTOCOL_TCP = 6
        const val TCP_SOURCE_PORT_OFFSET = 0
        const val TCP_DESTINATION_PORT_OFFSET = 2
        const val TCP_FLAGS_OFFSET = 13
        const val TCP_RST = 0x04
        const val TCP_SYN = 0x02
        const val TCP_ACK = 0x10
        const val MAX_PORTS = 8
        const val MAX_TARGETS = 4
        const val MAX_SOURCE_PORTS = 64
    }
}
