package com.evtavan.openheadunit.aap

/**
 * Pure rules for the SoftAP credentials: the resolution order and the
 * publication gate.
 */
object SoftApCredentialsPolicy {

    /**
     * Resolve the advertised credentials from the user settings ([manualSsid],
     * [manualPassphrase]) and the SoftAP's own saved [systemConfig].
     *
     * A non-empty manual value wins; otherwise the value from [systemConfig]
     * is used, or "" when that is missing too.
     */
    fun resolve(manualSsid: String, manualPassphrase: String, systemConfig: SoftApCredentials?): SoftApCredentials {
        // Each field is resolved on its own, so a manual SSID can pair with the system passphrase.
        // Manual "Car" and "" with system ("Home","pw") gives ("Car","pw").
        val ssid = manualSsid.ifEmpty { systemConfig?.ssid ?: "" }
        val passphrase = manualPassphrase.ifEmpty { systemConfig?.passphrase ?: "" }
        return SoftApCredentials(ssid, passphrase)
    }

    /**
     * Decide one publication attempt from the user inputs, the SoftAP's
     * [systemConfig] and the live [siteLocalIpv4]:
     *  - no site-local IPv4           → [SoftApCredentialsAttempt.NO_AP_YET]
     *  - resolved SSID available      → [SoftApCredentialsAttempt.PUBLISHED]
     *  - resolved SSID empty          → [SoftApCredentialsAttempt.CONFIG_UNREADABLE]
     */
    fun decide(
        manualSsid: String,
        manualPassphrase: String,
        systemConfig: SoftApCredentials?,
        siteLocalIpv4: String?
    ): SoftApCredentialsAttempt {
        // The IPv4 check comes first, so a missing AP reports NO_AP_YET even when an SSID would
        // resolve. An empty address counts as missing.
        if (siteLocalIpv4.isNullOrEmpty()) return SoftApCredentialsAttempt.NO_AP_YET
        // Only the SSID decides; an empty passphrase still publishes.
        return if (resolve(manualSsid, manualPassphrase, systemConfig).ssid.isNotEmpty())
            SoftApCredentialsAttempt.PUBLISHED
        else SoftApCredentialsAttempt.CONFIG_UNREADABLE
    }
}
