package com.evtavan.openheadunit.aap

/**
 * Platform-free rules for handing SoftAP credentials to native AA, so the BSSID policy is
 * exercisable in pure-JVM unit tests.
 */
internal object NativeCredentialsPolicy {

    /** Whether [bssid] is a usable SoftAP BSSID. */
    fun isUsableBssid(bssid: String?): Boolean = SoftApBssidPolicy.isUsable(bssid)

    /**
     * What to do when no usable AP BSSID is available for a [transport]: HOTSPOT sends the
     * credentials with an empty BSSID, the other transports abort.
     */
    fun onUnusableBssid(transport: NativeTransport): UnusableBssidAction = when (transport) {
        // The `when` has no else, so a new transport fails to compile until a choice is made here.
        NativeTransport.WIFI_DIRECT -> UnusableBssidAction.ABORT
        NativeTransport.LOCAL_HOTSPOT -> UnusableBssidAction.ABORT
        // HOTSPOT is the only transport that proceeds without a usable BSSID, and it hands the
        // credentials an empty string instead.
        NativeTransport.HOTSPOT -> UnusableBssidAction.SEND_WITH_EMPTY_BSSID
    }

    /**
     * Whether to publish SoftAP credentials. A [SoftApState.NOT_ENABLED] state only publishes
     * when the interface was named explicitly by the user; every other state publishes.
     */
    fun shouldPublishCredentials(apState: SoftApState, interfaceNamedByUser: Boolean): Boolean =
        apState != SoftApState.NOT_ENABLED || interfaceNamedByUser
}
