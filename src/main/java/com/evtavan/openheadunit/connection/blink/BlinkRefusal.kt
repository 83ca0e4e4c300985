package com.evtavan.openheadunit.connection.blink

/** Why the Blink module is not used for Android Auto while the stock CarLink client holds it. */
enum class BlinkRefusal(val message: String) {
    STOCK_CLIENT_ENABLED("the stereo's own CarLink app is enabled and claims the Bluetooth module"),
    STOCK_CLIENT_RUNNING("the stereo's own CarLink service still holds the Bluetooth module"),
}
