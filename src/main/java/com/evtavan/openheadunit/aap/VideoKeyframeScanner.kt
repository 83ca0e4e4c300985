package com.evtavan.openheadunit.aap

/**
 * Scans a raw Annex-B video buffer for an IDR (AVC) or IRAP (HEVC) keyframe NAL unit.
 * Pure (no Android dependencies) so it is unit-testable without the codec stack.
 */
object VideoKeyframeScanner {

    private val HEVC_IRAP_RANGE = 16..21  // BLA_W_LP(16) .. CRA_NUT(21)
    private const val AVC_NAL_IDR = 5

    /**
     * Whether the Annex-B buffer contains a NAL that lets the decoder start cleanly
     * (AVC IDR slice or HEVC IRAP slice).
     */
    fun containsKeyframe(data: ByteArray, offset: Int, size: Int, isHevc: Boolean): Boolean {
        if (offset < 0 || offset >= data.size || size <= 0) return false
        val end = offset + minOf(size, data.size - offset)
        // A real Annex-B unit needs a start code plus at least the full NAL header
        // (2 bytes for HEVC, 1 for AVC) after it, so bound the match accordingly; this
        // also keeps a start code in the last bytes of a truncated buffer from reading past
        // `end` (out of bounds of the scanned range, and of the underlying byte array).
        val headerSize = if (isHevc) 2 else 1
        // With end = 10 and AVC, matching stops at i = 6: the start code fills bytes 6..8 and the
        // header byte is 9, the last byte in range.
        val lastMatchStart = end - headerSize - 3 // 3 = start-code length
        var i = offset
        while (i <= lastMatchStart) {
            // Find start code: 0x000001 or 0x00000001 (we look past the 4-byte form's
            // leading 0). Both forms are treated as 3-byte codes; the preceding byte is
            // intentionally not validated so a start code at `offset` is still found —
            // harmless since only the NAL *type* is read.
            if (data[i + 2].toInt() == 0) { i++; continue }
            if (data[i].toInt() == 0 && data[i + 1].toInt() == 0 && data[i + 2].toInt() == 1) {
                val headerPos = i + 3
                val nalByte = data[headerPos].toInt()
                val isKeyframe = if (isHevc) {
                    if ((nalByte and 0x80) == 0) {
                        // The HEVC header's top bit must be zero, and bits 1..6 hold the type. For
                        // example, 0x26 gives (0x26 and 0x7E) shr 1 = 19, which is inside 16..21.
                        val nalType = (nalByte and 0x7E) shr 1
                        if (nalType in HEVC_IRAP_RANGE) {
                            // A temporal-id-plus-one of zero is invalid in HEVC, so such a header
                            // is not counted as a keyframe.
                            val nalByteLsb = data[headerPos + 1].toInt() and 0x07
                            nalByteLsb != 0
                        } else false
                    } else false
                } else {
                    // The forbidden bit must be clear, nal_ref_idc must be nonzero, and the type
                    // must be 5. For example, 0x65 qualifies.
                    if ((nalByte and 0x80) == 0 && (nalByte and 0x60) != 0 && (nalByte and 0x1F) == AVC_NAL_IDR) {
                        true
                    } else false
                }
                if (isKeyframe) return true
            }
            // Skipping 3 is sound because data[i + 2] is nonzero here, so no start code can begin
            // at i + 1 or i + 2.
            i += 3
        }
        return false
    }
}
