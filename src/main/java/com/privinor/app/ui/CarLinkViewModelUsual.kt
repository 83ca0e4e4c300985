package com.privinor.app.ui

import com.privinor.app.ui.home.PhoneUsual
import com.privinor.app.ui.home.usualFor
import com.privinor.core.connection.PhoneHealth

/**
 * The usual phone, picked from the home screen's default phone and the phones' health rows.
 */
internal suspend fun usualPhone(health: List<PhoneHealth>, home: HomeState): PhoneUsual? {
    // Only the default phone and the health rows count; the rest of the home state is ignored.
    return usualFor(home.defaultPhone, health)
}
