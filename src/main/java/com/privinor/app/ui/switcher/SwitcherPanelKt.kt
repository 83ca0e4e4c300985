package com.privinor.app.ui.switcher

import androidx.compose.runtime.MutableIntState
import com.privinor.app.R
import com.privinor.core.core.PhoneKind
import com.privinor.core.detect.PairedPhone
import com.privinor.core.settings.ConnectionMethod

/** Reads the current custom-size value. */
private inline fun customSizeValue(value: MutableIntState): Int = value.intValue

private inline fun setCustomSizeValue(value: MutableIntState, newValue: Int) {
    value.intValue = newValue
}

/** Moves the custom-size value by [by], clamped to [range]. */
private fun customSizeStep(range: IntRange, value: MutableIntState, by: Int) {
    // With range 1..10, value 9 and by 3, the result is 10, not 12.
    setCustomSizeValue(value, (customSizeValue(value) + by).coerceIn(range))
}

private fun commitCustomSize(actions: SwitcherActions, value: MutableIntState) {
    actions.setCustomSize(customSizeValue(value))
}

/**
 * No else branch, so a new ConnectionMethod will not compile until it gets a detail string.
 */
private fun methodDetail(method: ConnectionMethod): Int =
    when (method) {
        ConnectionMethod.AUTOMATIC -> R.string.carlink_settings_method_auto_detail
        ConnectionMethod.SAME_WIFI -> R.string.carlink_settings_method_same_wifi_detail
        ConnectionMethod.CAR_HOTSPOT -> R.string.carlink_settings_method_hotspot_detail
        ConnectionMethod.WIFI_DIRECT -> R.string.carlink_settings_method_direct_detail
        ConnectionMethod.HEADUNIT_SERVER -> R.string.carlink_settings_method_server_detail
    }

/** Known phones other than the current one (matched by address, or by name when no address is known). */
fun switchCandidates(phones: List<PairedPhone>, currentAddress: String?, currentName: String?): List<PairedPhone> =
    phones.filter { phone ->
        phone.kind != PhoneKind.UNKNOWN &&
            !(
                if (currentAddress !=
                    null
                ) {
                    // When an address is known the name is ignored, and the address match ignores
                    // letter case.
                    phone.address.equals(currentAddress, true)
                } else {
                    // With neither address nor name known, no phone is excluded except those of
                    // UNKNOWN kind.
                    currentName != null && phone.name == currentName
                }
            )
    }
