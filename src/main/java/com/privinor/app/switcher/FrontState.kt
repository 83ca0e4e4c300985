package com.privinor.app.switcher

import com.privinor.core.core.Engine

/** Which projections are in front, and how many CarLink screens are in front. */
internal data class FrontState(
    val projections: Set<Engine> = emptySet(),
    val carLinkScreens: Int = 0,
) {
    /**
     * Any positive count means in front. Zero, the default, means none.
     */
    val carLinkScreenInFront: Boolean get() = carLinkScreens > 0
}
