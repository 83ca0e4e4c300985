package com.privinor.app.ui.switcher

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer input handler for a switcher card that consumes taps without acting on them.
 */
internal object SwitcherCardTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The empty onTap still consumes the tap's events, so the tap does not reach elements
        // beneath the card.
        detectTapGestures(onTap = {})
    }
}
