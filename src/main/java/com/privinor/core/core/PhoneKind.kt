package com.privinor.core.core

enum class PhoneKind {
    /** An iPhone; driven with CarPlay. */
    IPHONE,
    /** An Android phone; driven with Android Auto. */
    ANDROID,
    /** Not known; no engine. */
    UNKNOWN;

    /**
     * UNKNOWN maps to null, so callers must handle a missing engine.
     */
    val engine: Engine? get() = when (this) {
        IPHONE -> Engine.CARPLAY
        ANDROID -> Engine.ANDROID_AUTO
        UNKNOWN -> null
    }
}
