package com.privinor.core.connection

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.evvelin.xcertplay.CarPlayHostIntegration

/**
 * Waiting screen handed to the CarPlay host. A host supplies its own via
 * [register]; otherwise a spinner placeholder is shown.
 */
public object CarPlayWaitingView {
    /**
     * Makes a registration from another thread visible to the thread that builds the view.
     */
    @Volatile
    private var factory: ((Context) -> View)? = null

    /** Registers the host's waiting screen factory. */
    public fun register(factory: (Context) -> View) {
        this.factory = factory
    }

    internal fun install() {
        // The factory is read on each call, so a register after install still takes effect.
        CarPlayHostIntegration.waitingView = { context -> (factory ?: ::placeholder).invoke(context) }
    }

    public fun placeholder(context: Context): View =
        FrameLayout(context).apply {
            setBackgroundColor(0xFF0C1016.toInt())
            addView(
                ProgressBar(context).apply { isIndeterminate = true },
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER,
                ),
            )
        }
}
