package com.evtavan.openheadunit.decoder

import java.nio.ByteBuffer

/**
 * Receives YUV 4:2:0 planar frames from a software decoder.
 *
 * Returns whether the frame was rendered.
 */
interface SoftwareYuvFrameSink {
    /**
     * Strides are row steps per plane and may exceed the width. In 4:2:0 the U and V planes each
     * cover half the width and half the height.
     */
    fun renderYuv420Frame(
        width: Int,
        height: Int,
        yPlane: ByteBuffer,
        yStride: Int,
        uPlane: ByteBuffer,
        uStride: Int,
        vPlane: ByteBuffer,
        vStride: Int,
    ): Boolean
}
