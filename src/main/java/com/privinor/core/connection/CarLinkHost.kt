package com.privinor.core.connection

import android.content.Context
import com.privinor.core.core.PhoneKind

/** Navigation the host must provide. */
interface CarLinkHost {
    /**
     * Passed to openHome to say why the home screen is being shown.
     */
    enum class OpenReason { BOOT, PHONE, UNPLUGGED, ENGINE_START }

    /** Reports that a call is holding the microphone. Does nothing by default. */
    fun onCallMicrophoneConflict(context: Context) {}

    /** Opens the host's home screen for [reason], optionally naming a phone. */
    fun openHome(
        context: Context,
        reason: OpenReason,
        address: String? = null,
        kind: PhoneKind? = null,
        name: String? = null,
    )
}
