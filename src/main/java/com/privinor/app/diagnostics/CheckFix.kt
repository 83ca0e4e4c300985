/*
 * Closed set of remediation actions a check result can offer; eight are singletons, while two
 * carry the package name or permission list their action needs.
 */
package com.privinor.app.diagnostics

/** The remediation attached to a check result. */
sealed interface CheckFix {
    data object OpenBluetoothSettings : CheckFix
    data object OpenOverlaySettings : CheckFix
    data object OpenBatterySettings : CheckFix
    data class OpenAppDetails(val packageName: String) : CheckFix
    data object OpenStorageSettings : CheckFix
    data object OpenWifiSettings : CheckFix
    data object OpenAppSettings : CheckFix
    data object OpenVpnSettings : CheckFix
    data object ResumeAutoConnect : CheckFix
    /**
     * List equality is order-sensitive, so the same permissions in a different order compare
     * unequal.
     */
    data class RequestPermissions(val permissions: List<String>) : CheckFix
}
