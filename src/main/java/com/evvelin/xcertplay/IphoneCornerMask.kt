package com.evvelin.xcertplay

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import kotlin.math.min

/**
 * A corner mask decoded from a square grayscale PNG.  Each pixel's red channel
 * is read as coverage and redrawn as opaque-black RGB with alpha 255 - coverage.
 */
class IphoneCornerMask private constructor(
    val blackPixels: Bitmap,   // size × size, fully-black RGB + the silhouette alpha
    val size: Int,             // square side in bitmap pixels
    val displayWidth: Int,     // display width passed to decode
) {
    companion object {
        const val MAX_SIDE = 512
        const val MAX_PNG_BYTES = 512 * 1024
        private val PNG_MAGIC = byteArrayOf(
            0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
        )

        /**
         * Checks the display width, byte size, PNG signature and square bounds
         * before fully decoding; returns null for anything unexpected.
         */
        fun decode(png: ByteArray, displayWidth: Int): IphoneCornerMask? {
            // The lower size bound also guarantees that the eight signature bytes exist before
            // they are indexed.
            if (displayWidth !in 64..8192 || png.size !in 45..MAX_PNG_BYTES) return null
            if (PNG_MAGIC.indices.any { png[it] != PNG_MAGIC[it] }) return null
            // A bounds-only pass rejects oversized or non-square images before any pixel memory is
            // allocated. An undecodable header also fails the range check.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(png, 0, png.size, bounds)
            if (bounds.outWidth !in 2..MAX_SIDE || bounds.outHeight != bounds.outWidth) return null
            val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size) ?: return null
            try {
                val side = bitmap.width
                // Rechecked on the decoded bitmap instead of relying on the header pass alone.
                if (bitmap.height != side || side < 2 || side > MAX_SIDE) {
                    return null
                }
                // Only pure grayscale pixels are accepted.
                val pixels = IntArray(side * side)
                bitmap.getPixels(pixels, 0, side, 0, 0, side, side)
                if (pixels.any { Color.red(it) != Color.green(it) || Color.red(it) != Color.blue(it) }) {
                    return null
                }

                // Mirror the image so that its darkest corner ends up top-left.
                val darkTl = Color.red(pixels[0])
                val darkTr = Color.red(pixels[side - 1])
                val darkBl = Color.red(pixels[(side - 1) * side])
                val darkBr = Color.red(pixels[side * side - 1])
                // Compares the darkest value in each column or row pair. TL=255, TR=0, BL=255,
                // BR=255 gives flipX true and flipY false, which moves the dark corner to
                // top-left.
                val flipX = min(darkTr, darkBr) < min(darkTl, darkBl)
                val flipY = min(darkBl, darkBr) < min(darkTl, darkTr)

                // Keep only coverage, painted as black with inverted alpha.
                val out = IntArray(side * side)
                for (y in 0 until side) for (x in 0 until side) {
                    val src = pixels[(if (flipY) side - 1 - y else y) * side +
                        if (flipX) side - 1 - x else x]
                    // Red 0 becomes alpha 255 and red 255 becomes alpha 0, so dark source pixels
                    // become opaque black.
                    out[y * side + x] = Color.argb(255 - Color.red(src), 0, 0, 0)
                }
                return IphoneCornerMask(
                    Bitmap.createBitmap(out, side, side, Bitmap.Config.ARGB_8888),
                    side,
                    displayWidth,
                )
            } finally {
                // Runs on every return path, including rejections. The returned mask holds its own
                // bitmap, built from out.
                bitmap.recycle()
            }
        }
    }
}
