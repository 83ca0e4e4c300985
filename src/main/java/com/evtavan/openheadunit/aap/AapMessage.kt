package com.evtavan.openheadunit.aap

/**
 * One AA frame: [data] holds the 2-byte message type followed by the payload, [dataOffset] is
 * where the payload starts and [size] is the end index into [data].
 */
open class AapMessage(
    val channel: Int,
    val flags: Byte,
    val type: Int,
    val dataOffset: Int,
    val size: Int,
    val data: ByteArray,
) {
    /** A whole message of [type] carrying [payload]. */
    constructor(channel: Int, type: Int, payload: ByteArray) :
        this(channel, FLAGS_WHOLE, type, 2, payload.size + 2, byteArrayOf((type shr 8).toByte(), type.toByte()) + payload)

    val payload: ByteArray get() = data.copyOfRange(dataOffset, size)

    /** The frame as sent: [channel, flags, length hi, length lo] and the data. */
    fun toFrame(): ByteArray =
        byteArrayOf(channel.toByte(), flags, (size shr 8).toByte(), size.toByte()) + data.copyOf(size)

    companion object {
        /** First and last fragment of a cleartext message. */
        const val FLAGS_WHOLE: Byte = 3

        const val CHANNEL_CONTROL = 0
        const val CHANNEL_VIDEO = 1
        const val CHANNEL_INPUT = 2
        const val CHANNEL_NAVIGATION = 10
        const val CHANNEL_MEDIA = 11

        const val TYPE_VERSION_REQUEST = 0x0001
        const val TYPE_VERSION_RESPONSE = 0x0002
        const val TYPE_BYEBYE = 0x000F
        const val TYPE_VOICE = 0x0011
        const val TYPE_VIDEO_DATA = 0x0000
        const val TYPE_VIDEO_FOCUS = 0x8008
        const val TYPE_KEYFRAME_REQUEST = 0x8009
        const val TYPE_INPUT_KEY = 0x8001
        const val TYPE_MEDIA_METADATA = 0x8001
        const val TYPE_NAV_STATUS = 0x8003
        const val TYPE_NAV_NEXT_TURN = 0x8004
        const val TYPE_NAV_TURN_DISTANCE = 0x8005
        const val TYPE_NAV_STATE = 0x8006
        const val TYPE_NAV_POSITION = 0x8007

        /** Parses a frame read by HandshakeFrameReader (header + data). */
        fun fromFrame(frame: ByteArray): AapMessage {
            val data = frame.copyOfRange(4, frame.size)
            val type = ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)
            return AapMessage(frame[0].toInt() and 0xFF, frame[1], type, 2, data.size, data)
        }
    }
}
