/*
 * Reads the GL_RENDERER string on a low-priority background thread and stores it in shared
 * preferences together with the build fingerprint current at write time. ensure is the entry
 * point. It returns at once when cached finds a non-blank value for this fingerprint; otherwise an
 * atomic flag lets only one probe thread run at a time. That thread calls readRenderer, which
 * builds and tears down a throwaway EGL context, and stores the result only when it is non-blank.
 * The flag is cleared in a finally, so a failed or blank read lets a later ensure call try again.
 */
package com.privinor.core.connection

import android.content.Context
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.os.Build
import android.os.SystemClock
import android.util.Log

import java.util.concurrent.atomic.AtomicBoolean

/**
 * One-shot background read of the real GL renderer via a temporary pbuffer context. The result is
 * cached per Build.FINGERPRINT.
 *
 * After a successful read, DeviceCapabilities.invalidateSignals() is called once so that the new
 * value is picked up without a restart.
 */
object GpuProbe {
    private const val TAG = "CarLink-Capabilities"
    private const val PREFS = "carlink_device"
    private const val KEY_RENDERER = "gl_renderer"
    private const val KEY_FINGERPRINT = "gl_renderer_fingerprint"

    private val running = AtomicBoolean(false)

    /**
     * Renderer only if it was stored under the current Build.FINGERPRINT; after a firmware update
     * the renderer is probed again.
     */
    fun cached(context: Context): String? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stamp = prefs.getString(KEY_FINGERPRINT, null)
        // A missing stamp is null, which never equals the fingerprint, so a fresh install or
        // cleared preferences return null and trigger a probe.
        if (stamp != Build.FINGERPRINT) return null
        return prefs.getString(KEY_RENDERER, null)?.takeIf { it.isNotBlank() }
    }

    fun ensure(context: Context) {
        val app = context.applicationContext
        if (cached(app) != null) return
        // A second caller returns immediately while a probe is in flight; it does not wait for or
        // receive the result.
        if (!running.compareAndSet(false, true)) return
        Thread({
            try {
                val started = SystemClock.uptimeMillis()
                val renderer = runCatching { readRenderer() }
                    .onFailure { Log.w(TAG, "GL renderer probe failed", it) }.getOrNull()
                Log.i(TAG, "GL renderer '$renderer' in ${SystemClock.uptimeMillis() - started} ms")
                if (!renderer.isNullOrBlank()) {
                    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString(KEY_RENDERER, renderer)
                        .putString(KEY_FINGERPRINT, Build.FINGERPRINT)
                        .apply()
                    // Reached only after a non-blank read; a null or blank renderer writes nothing
                    // and signals nothing.
                    DeviceCapabilities.invalidateSignals()
                }
            } finally {
                running.set(false)
            }
        }, "carlink-gpu-probe").apply { priority = Thread.MIN_PRIORITY }.start()
    }

    /** One 1×1 pbuffer context; tears itself down after reading. */
    private fun readRenderer(): String? {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == EGL14.EGL_NO_DISPLAY) return null
        val version = IntArray(2)
        // eglInitialize writes the major version into version[0] and the minor into version[1]; on
        // failure the probe yields null and the outer try is never entered.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) return null
        try {
            val attribs = intArrayOf(
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_NONE,
            )
            val configs = arrayOfNulls<EGLConfig>(1)
            val count = IntArray(1)
            // At most one config is requested; count[0] == 0 means nothing matched ES2 plus
            // pbuffer with 8-bit RGB.
            if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) return null
            val config = configs[0] ?: return null
            val ctx = EGL14.eglCreateContext(
                display, config, EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0,
            )
            // This return skips the inner finally, but the outer finally still releases the
            // thread's EGL state.
            if (ctx == EGL14.EGL_NO_CONTEXT) return null
            val surface = EGL14.eglCreatePbufferSurface(
                display, config, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0,
            )
            try {
                if (surface == EGL14.EGL_NO_SURFACE) return null
                // GL calls act on the context current on the calling thread, so the pbuffer
                // context must be bound before glGetString.
                if (!EGL14.eglMakeCurrent(display, surface, surface, ctx)) return null
                return GLES20.glGetString(GLES20.GL_RENDERER)
            } finally {
                // Unbinding first matters because EGL defers destroying a surface or context while
                // it is still current.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface)
                EGL14.eglDestroyContext(display, ctx)
            }
        } finally {
            // Release this thread's EGL state; the display is not terminated.
            EGL14.eglReleaseThread()
        }
    }
}
