package com.evvelin.xcertplay

import android.os.Build
import android.view.Display
import com.evvelin.xcertplay.airplay.AirPlayDisplayConfig
import com.evvelin.xcertplay.airplay.AirPlaySafeArea
import com.evvelin.xcertplay.airplay.CarPlayClusterDisplay
import com.evvelin.xcertplay.airplay.SafeAreaRect

/**
 * The Geely FX11 cluster's fixed geometry: 1920x720 pixels, and the device gate for it.
 */
object GeelyClusterDisplay {
    /**
     * The stream is produced at the panel's exact size. matches() accepts only displays of exactly
     * this size.
     */
    const val STREAM_WIDTH = 1920
    const val STREAM_HEIGHT = 720

    private const val DEVICE = "msmnile_gvmq"
    private const val PRODUCT = "geely_fx11"
    private const val MODEL = "CS11_A4"

    /**
     * True only when ALL of [DEVICE], [PRODUCT] and [MODEL] match (case-insensitively).
     */
    fun supported(
        device: String = Build.DEVICE,
        product: String = Build.PRODUCT,
        model: String = Build.MODEL,
    ): Boolean =
        device.equals(DEVICE, ignoreCase = true) &&
            product.equals(PRODUCT, ignoreCase = true) &&
            model.equals(MODEL, ignoreCase = true)

    /**
     * Whether a display is the cluster: a non-default presentation display of exactly
     * [STREAM_WIDTH]x[STREAM_HEIGHT].
     */
    fun matches(displayId: Int, width: Int, height: Int, flags: Int): Boolean =
        displayId != Display.DEFAULT_DISPLAY &&
            (flags and Display.FLAG_PRESENTATION) != 0 &&
            width == STREAM_WIDTH &&
            height == STREAM_HEIGHT

    /**
     * This overload reads the id and flags from the Display; only the size comes from the caller.
     */
    fun matches(display: Display, width: Int, height: Int): Boolean =
        matches(display.displayId, width, height, display.flags)

    /**
     * The stream config for the cluster, with the safe area mapped to insets when one is given.
     */
    fun streamConfig(
        content: CarPlayClusterDisplay.Content,
        safeAreaRect: SafeAreaRect? = null,
        markerXPercent: Int? = null,
        markerYPercent: Int? = null,
    ): AirPlayDisplayConfig {
        val base = CarPlayClusterDisplay.config(
            STREAM_WIDTH,
            STREAM_HEIGHT,
            100,
            0,
            0,
            content,
            markerXPercent,
            markerYPercent,
        )
        // Without a safe area, base is returned with the insets CarPlayClusterDisplay.config gave
        // it.
        return if (safeAreaRect != null) {
            // Mirror and target are given the same size, because the stream is exactly the panel.
            base.copy(
                insets = AirPlaySafeArea.toInsets(
                    safeArea = safeAreaRect,
                    mirrorWidth = STREAM_WIDTH,
                    mirrorHeight = STREAM_HEIGHT,
                    targetWidth = STREAM_WIDTH,
                    targetHeight = STREAM_HEIGHT,
                ),
            )
        } else {
            base
        }
    }
}
