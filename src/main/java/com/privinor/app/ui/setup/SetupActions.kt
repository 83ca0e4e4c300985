package com.privinor.app.ui.setup

import com.privinor.core.core.LinkProblem
import com.privinor.core.core.PhoneKind
import com.privinor.core.detect.PairedPhone
import com.privinor.core.settings.CarBrand
import com.privinor.core.settings.InterfaceSize

/**
 * The user actions the setup steps dispatch. Every action is a no-op by default.
 */
internal interface SetupActions {
    /**
     * Advance one page. Each action here does nothing unless the implementation overrides it.
     */
    fun next() {}

    /** Step back one page. */
    fun back() {}

    /** Finish setup. */
    fun exit() {}

    /**
     * Grant every pending group in one go, not a single item.
     */
    fun allowAll() {}

    /** Grant one group. */
    fun allow(item: SetupItem) {}

    fun setCarBrand(brand: CarBrand) {}

    fun setInterfaceSize(size: InterfaceSize) {}

    fun makeVisible() {}

    fun turnOnBluetooth() {}

    fun setKind(kind: PhoneKind) {}

    fun connectKnown(phone: PairedPhone) {}

    /** Choose between cable and wireless. */
    fun useCable(cable: Boolean) {}

    fun retry() {}

    /** Switch to a different phone. */
    fun otherPhone() {}

    /** Fix the given problem. */
    fun fix(problem: LinkProblem) {}
}
