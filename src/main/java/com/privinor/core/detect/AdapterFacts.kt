/*
 * Bundles three adapter facts; the last two are nullable Booleans.
 */
package com.privinor.core.detect

data class AdapterFacts(
    val present: Boolean,
    val enabled: Boolean?,
    val addressReal: Boolean?,
)
