package com.privinor.core.detect

/**
 * What the stereo's own Bluetooth host looks like, by the source that was detected.
 */
enum class StereoBluetooth {
    /** No stereo Bluetooth signals found. */
    NONE,

    /** A ZLink daemon. */
    ZLINK_DAEMON,

    /** A ZJ socket. */
    ZJ_SOCKET,

    /** An FYT module. */
    FYT_MODULE,

    /** Some other, unidentified external host. */
    EXTERNAL_UNKNOWN,

    /** Signals exist, but most likely not from a real stereo Bluetooth host. */
    LIKELY_FALSE_POSITIVE,
    /**
     * LIKELY_FALSE_POSITIVE has signals but does not block wireless; a new entry blocks only if
     * added to blocksWireless.
     */
    ;

    /** True when the stereo's own Bluetooth host blocks wireless connections. */
    val blocksWireless: Boolean get() =
        this == ZLINK_DAEMON || this == ZJ_SOCKET || this == FYT_MODULE || this == EXTERNAL_UNKNOWN

    /** True when any stereo Bluetooth signal was found. */
    val hasSignals: Boolean get() = this != NONE
}
