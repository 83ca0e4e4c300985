package com.privinor.app.ui.setup

/**
 * One group of permissions the flow asks for, possibly none on this phone.
 */
internal data class SetupPermission(
    val item: SetupItem,
    val permissions: List<String>,
    val granted: Boolean,
)
