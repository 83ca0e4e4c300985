package com.evtavan.openheadunit.aap

/**
 * Outcome of one publication attempt, decided by [SoftApCredentialsPolicy.decide].
 */
enum class SoftApCredentialsAttempt {
    /** Site-local IPv4 present and an SSID resolved → credentials published. */
    PUBLISHED,

    /** SoftAP not up yet (no site-local IPv4). */
    NO_AP_YET,

    /** Site-local IPv4 present, but no SSID could be resolved. */
    CONFIG_UNREADABLE
}
