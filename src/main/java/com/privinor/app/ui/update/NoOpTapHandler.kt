package com.privinor.app.ui.update

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Consumes taps without acting on them. */
internal val NoOpTapHandler = PointerInputEventHandler { detectTapGestures(onTap = { }) }
