package com.privinor.app.ui.setup

/** What it takes to grant the permission. */
internal enum class GrantKind {

    /** An OS permission request, shown as a system dialog. */
    RUNTIME,

    /** The "Display over other apps" page. */
    OVERLAY,

    /** The battery setting. */
    BATTERY,

    /** The VPN consent. */
    VPN,
}
