/*
 * Answers an IPv6 Neighbor Solicitation aimed at the host's own address with a Neighbor
 * Advertisement that carries the host MAC. advertisement checks the header, addresses, options and
 * checksum in turn, and returns null at the first mismatch. Only a packet that passes every check
 * gets a freshly built 72-byte reply. checksumSum serves both the incoming check and the outgoing
 * checksum.
 */
package com.evvelin.xcertplay.transport

internal object UsbNeighborDiscovery {
    fun advertisement(packet: ByteArray, hostAddress: ByteArray, hostMac: ByteArray): ByteArray? {
        require(hostAddress.size == 16 && hostMac.size == 6)
        // 64 bytes covers the 40-byte IPv6 header plus the solicitation's fixed 24 bytes, so the
        // fixed-offset reads below stay in range.
        if (packet.size < 64 || packet[0].toUnsignedByte() shr 4 != 6) return null
        if (packet[6].toUnsignedByte() != 58 || packet[7].toUnsignedByte() != 255) return null
        if (packet[40].toUnsignedByte() != 135 || packet[41].toUnsignedByte() != 0) return null
        val payloadSize =
            packet[4].toUnsignedByte().shl(8) or packet[5].toUnsignedByte()
        // The declared payload must hold the fixed solicitation and fit in the buffer; trailing
        // bytes past it are ignored.
        if (payloadSize < 24 || 40 + payloadSize > packet.size) return null
        if (!packet.copyOfRange(48, 64).contentEquals(hostAddress)) return null
        if (packet[8].toUnsignedByte() != 0xfe ||
            packet[9].toUnsignedByte() and 0xc0 != 0x80
        ) return null

        // Solicited-node multicast address ff02::1:ffXX:XXXX, built from the last three bytes of
        // the host address.
        val solicitedNode = ByteArray(16).apply {
            this[0] = 0xff.toByte(); this[1] = 2; this[11] = 1; this[12] = 0xff.toByte()
            hostAddress.copyInto(this, 13, 13, 16)
        }
        val destination = packet.copyOfRange(24, 40)
        if (!destination.contentEquals(hostAddress) && !destination.contentEquals(solicitedNode)) {
            return null
        }

        // Each option's length byte counts eight-byte units, so a zero length would loop forever
        // and is rejected.
        var option = 64
        while (option < 40 + payloadSize) {
            if (option + 2 > 40 + payloadSize) return null
            val length = packet[option + 1].toUnsignedByte() * 8
            if (length == 0 || option + length > 40 + payloadSize) return null
            // A source link-layer address option must be exactly eight bytes long.
            if (packet[option].toUnsignedByte() == 1 && length != 8) return null
            option += length
        }
        // A valid packet, with its own checksum included, folds to 0xffff.
        if (checksumSum(packet, payloadSize) != 0xffff) return null

        return ByteArray(72).apply {
            this[0] = 0x60
            this[5] = 0x20
            this[6] = 58
            this[7] = 255.toByte()
            hostAddress.copyInto(this, 8)
            packet.copyInto(this, 24, 8, 24)
            // Flags 0x60 set the solicited and override bits; the reply goes back to the
            // solicitation's source, copied just above.
            this[40] = 136.toByte(); this[44] = 0x60
            hostAddress.copyInto(this, 48)
            this[64] = 2; this[65] = 1
            hostMac.copyInto(this, 66)
            val checksum = checksumSum(this, 32).inv() and 0xffff
            this[42] = (checksum ushr 8).toByte(); this[43] = checksum.toByte()
        }
    }

    private fun Byte.toUnsignedByte() = toInt() and 0xff

    private fun checksumSum(packet: ByteArray, payloadSize: Int): Int {
        var sum = payloadSize + 58L
        fun add(start: Int, count: Int) {
            for (index in start until start + count step 2) {
                sum += packet[index].toUnsignedByte().toLong() shl 8
                if (index + 1 < start + count) sum += packet[index + 1].toUnsignedByte()
            }
        }
        add(8, 32)
        add(40, payloadSize)
        // Folds carries back into 16 bits, e.g. 0x1fffe becomes 0xfffe + 1 = 0xffff.
        while (sum ushr 16 != 0L) sum = (sum and 0xffff) + (sum ushr 16)
        return sum.toInt()
    }
}
