/*
 * Holds the composable lambdas that SwitcherController's overlays render: a bubble, a panel and a
 * switch prompt, each also offered wrapped in SwitcherController.Themed. The panel and prompt
 * lambdas read controller state each time they compose, draw nothing while that state is null, and
 * turn the controller's pixel safe insets into dp padding with the current density.
 */
package com.privinor.app.switcher

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import com.privinor.app.R
import com.privinor.app.ui.switcher.SwitchPrompt
import com.privinor.app.ui.switcher.SwitcherBubble
import com.privinor.app.ui.switcher.SwitcherOverlay
import com.privinor.core.connection.SessionState
import com.privinor.core.core.Engine

/** Backing singletons for [SwitcherController]'s composable content. */
internal object ComposableSingletonsSwitcherControllerKt {
    internal val bubbleContent: @Composable () -> Unit = {
        SwitcherBubble()
    }

    /**
     * Each themed variant passes the matching unthemed lambda to SwitcherController.Themed.
     */
    internal val themedBubble: @Composable () -> Unit = {
        SwitcherController.Themed(bubbleContent)
    }

    internal val panelContent: @Composable () -> Unit = {
        val panel = SwitcherController.panelUi
        if (panel != null) {
            // Inset the card by the controller's safe insets.
            val density = LocalDensity.current
            val insets = SwitcherController.safeInsets
            // toDp divides pixels by the screen density; for example, 84 px at density 2.625
            // becomes 32 dp.
            val safeInsets = with(density) {
                PaddingValues(
                    start = insets.left.toDp(), top = insets.top.toDp(),
                    end = insets.right.toDp(), bottom = insets.bottom.toDp())
            }
            // The padding goes on a copy, so the controller's panelUi keeps its own value.
            SwitcherOverlay(panel.copy(safePadding = safeInsets), SwitcherController.panelActions)
        }
    }

    internal val themedPanel: @Composable () -> Unit = {
        SwitcherController.Themed(panelContent)
    }

    // The prompt gets the measured safe insets passed in as explicit padding.
    internal val promptContent: @Composable () -> Unit = {
        val asked = SwitcherController.promptRequest
        if (asked != null) {
            val insets = SwitcherController.safeInsets
            val density = LocalDensity.current
            val safeInsets = with(density) {
                PaddingValues(
                    start = insets.left.toDp(), top = insets.top.toDp(),
                    end = insets.right.toDp(), bottom = insets.bottom.toDp())
            }
            // With no active session, the current engine is the opposite of the requested one: a
            // CARPLAY request shows ANDROID_AUTO as current, and any other engine shows CARPLAY.
            val active = SwitcherController.session as? SessionState.Active
            val current = active?.request?.engine
                ?: (if (asked.engine == Engine.CARPLAY) Engine.ANDROID_AUTO else Engine.CARPLAY)
            // A null phone name falls back to a string resource.
            SwitchPrompt(
                phoneName = asked.phoneName ?: SwitcherController.app.getString(R.string.carlink_switcher_phone_fallback),
                newEngine = asked.engine,
                currentEngine = current,
                onSwitch = SwitcherController::acceptSwitch,
                onDecline = SwitcherController::declineSwitch,
                newTransport = asked.transport, safePadding = safeInsets)
        }
    }

    internal val themedPrompt: @Composable () -> Unit = {
        SwitcherController.Themed(promptContent)
    }
}
