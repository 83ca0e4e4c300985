package com.privinor.core.detect

/**
 * One observed fact that says an external stereo module is owning the Bluetooth
 * radio. A unit may carry several at once.
 */
enum class StereoBluetoothSignal {
    /** The module's own service answers. */
    MODULE_SERVICE_ANSWERS,

    /** The FYT Bluetooth setting. */
    FYT_SETTING,

    /** The FYT Bluetooth serial port node. */
    FYT_SERIAL_PORT,

    /** The module's own serial port node. */
    MODULE_SERIAL_PORT,

    /** The module's own system setting. */
    MODULE_SETTING,
}
