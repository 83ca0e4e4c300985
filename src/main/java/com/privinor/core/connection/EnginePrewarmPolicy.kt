package com.privinor.core.connection

import com.privinor.core.core.PhoneKind

/** Whether the Android Auto engine process is started ahead of a session. */
object EnginePrewarmPolicy {
    /** Only when an Android phone is remembered, and not on a device short of memory. */
    fun shouldPrewarm(signals: DeviceSignals, remembered: Collection<PhoneKind>): Boolean =
        PhoneKind.ANDROID in remembered && !signals.constrained
}
