package com.privinor.core.connection

import com.privinor.core.core.PhoneKind

/**
 * A phone that can be connected to.
 *
 * [present] is whether the phone is currently seen; present phones are
 * preferred by [PhoneChoice].
 */
data class PhoneOption(
    val address: String,
    val name: String?,
    val kind: PhoneKind,
    val present: Boolean,
)
