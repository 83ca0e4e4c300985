package com.evvelin.xcertplay.media

import android.graphics.ImageFormat
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface

import kotlin.ranges.coerceAtLeast

// Frames sent to this surface are acquired and discarded right away on a
// dedicated handler thread, without copying them.
class ParkingOutput(width: Int, height: Int) {
    private val thread = HandlerThread("carplay-video-parking").apply { start() }
    private val consumerLock = Any()
    private val reader: ImageReader
    private var closed = false

    val surface: Surface

    init {
        try {
            // ImageReader rejects zero or negative sizes, so each side is raised to at least 1.
            // Three buffers may be queued at once.
            reader = ImageReader.newInstance(
                width.coerceAtLeast(1),
                height.coerceAtLeast(1),
                ImageFormat.PRIVATE,
                3
            )
            reader.setOnImageAvailableListener(
                ImageReader.OnImageAvailableListener { source -> onImageAvailable(source) },
                Handler(thread.looper)
            )
            surface = reader.surface
        } catch (error: Throwable) {
            // No instance exists to call close() on, so the already started thread must be stopped
            // here.
            thread.quitSafely()
            throw error
        }
    }

    val listenerLooper: Looper
        get() = thread.looper

    private fun onImageAvailable(source: ImageReader) {
        synchronized(consumerLock) {
            if (closed) return
            // This also drops older queued images. Each one must be closed, or the reader stops
            // delivering frames once all three buffers are held.
            val image = source.acquireLatestImage() ?: return
            image.close()
        }
    }

    fun close() {
        try {
            // A listener callback may already hold an image. Close must wait
            // for that acquire/close window before ImageReader disappears.
            synchronized(consumerLock) {
                // The flag makes close idempotent and keeps later callbacks away from the released
                // reader.
                if (!closed) {
                    closed = true
                    reader.close()
                }
            }
        } finally {
            // The thread stops even if reader.close throws.
            thread.quitSafely()
        }
    }
}
