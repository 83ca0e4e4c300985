/*
 * Reads 0x5201 messages as a run of records, each a 2-byte big-endian length that counts its own
 * 4-byte header, then a 2-byte id and the value. Id 1 sets a state byte and id 19 sets the source
 * text, and together they decide `active`. `accept` checks every record length before it reads any
 * field, so a malformed payload changes nothing.
 */
package com.evvelin.xcertplay.hud

internal class FceNavigationState {
    var source: String? = null
        private set
    private var state: Int? = null

    /**
     * With no state received yet, a non-null source alone makes this true.
     */
    val active: Boolean get() = source != "" && (state in ACTIVE_STATES || state == null && source != null)

    fun accept(messageId: Int, payload: ByteArray) {
        if (messageId != 0x5201 || !validTlvs(payload)) return
        var offset = 0
        while (offset < payload.size) {
            val length = u16(payload, offset)
            val id = u16(payload, offset + 2)
            val valueOffset = offset + 4
            val valueLength = length - 4
            when {
                id == 1 && valueLength >= 1 -> state = payload[valueOffset].toInt() and 0xff
                id == 19 -> source = utf8(payload, valueOffset, valueLength)
            }
            offset += length
        }
    }

    fun clear() {
        state = null
        source = null
    }

    private fun validTlvs(payload: ByteArray): Boolean {
        var offset = 0
        while (offset < payload.size) {
            if (offset + 4 > payload.size) return false
            val length = u16(payload, offset)
            // A length below 4 would never move the offset forward, so it is rejected; a 6-byte
            // payload whose first record claims length 8 is rejected too.
            if (length < 4 || length > payload.size - offset) return false
            offset += length
        }
        return true
    }

    /**
     * Bytes 0x01, 0x2C give 300.
     */
    private fun u16(bytes: ByteArray, offset: Int): Int = (bytes[offset].toInt() and 0xff shl 8) or (bytes[offset + 1].toInt() and 0xff)

    private fun utf8(bytes: ByteArray, offset: Int, length: Int): String {
        var end = offset
        // The text ends at the first zero byte inside the value, or at the value's end.
        while (end < offset + length && bytes[end].toInt() != 0) end++
        return String(bytes, offset, end - offset, Charsets.UTF_8).trim()
    }

    private companion object { val ACTIVE_STATES: Set<Int> = setOf(1, 3, 4, 5, 6) }
}
