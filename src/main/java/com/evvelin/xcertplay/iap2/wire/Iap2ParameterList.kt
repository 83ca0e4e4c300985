package com.evvelin.xcertplay.iap2.wire

import java.io.IOException

/** One iAP2 parameter: its id and payload. */
class Iap2Parameter(val id: Int, val payload: ByteArray)

/**
 * An iAP2 parameter list: each parameter is a big-endian 16-bit length (covering its 4-byte
 * header), a 16-bit id, then the payload.
 */
class Iap2ParameterList private constructor(val parameters: List<Iap2Parameter>) {
    fun all(id: Int): List<Iap2Parameter> = parameters.filter { it.id == id }

    fun first(id: Int): Iap2Parameter? = parameters.firstOrNull { it.id == id }

    companion object {
        @Throws(IOException::class)
        fun parse(bytes: ByteArray): Iap2ParameterList {
            val out = ArrayList<Iap2Parameter>()
            var at = 0
            while (at < bytes.size) {
                if (bytes.size - at < 4) throw IOException("iAP2 parameter header cut at $at")
                val length = u16(bytes, at)
                if (length < 4 || at + length > bytes.size) throw IOException("iAP2 parameter length $length at $at")
                out += Iap2Parameter(u16(bytes, at + 2), bytes.copyOfRange(at + 4, at + length))
                at += length
            }
            return Iap2ParameterList(out)
        }

        private fun u16(bytes: ByteArray, at: Int) =
            ((bytes[at].toInt() and 0xff) shl 8) or (bytes[at + 1].toInt() and 0xff)
    }
}
