package com.privinor.app.ui.switcher

import com.privinor.core.detect.PairedPhone
import com.privinor.core.settings.ConnectionMethod
import com.privinor.core.settings.InterfaceSize

/**
 * Actions the switcher overlay can request. Every method has an empty
 * default implementation.
 */
interface SwitcherActions {
    /** Switches to the given paired phone. */
    fun switchTo(phone: PairedPhone) {}

    /** Opens the home screen. */
    fun openHome() {}

    /** Navigates between the switcher pages. */
    fun showPage(page: SwitcherPage) {}

    /** Sets the phone connection method. */
    fun setConnectionMethod(method: ConnectionMethod) {}

    /** Sets the interface size option. */
    fun setInterfaceSize(size: InterfaceSize) {}

    /** Sets a custom size value. */
    fun setCustomSize(value: Int) {}

    /** Reconnects so that a size change takes effect. */
    fun reconnectForSize() {}

    /** Disconnects the current connection. */
    fun disconnect() {}

    /** Closes the switcher. */
    fun close() {}

    /** Cycles the day/night mode. */
    fun cycleDayNight() {}

    /** Cycles the dimmer mode. */
    fun cycleDimmer() {}

    /** Opens the stereo launcher. */
    fun openStereoLauncher() {}
}
