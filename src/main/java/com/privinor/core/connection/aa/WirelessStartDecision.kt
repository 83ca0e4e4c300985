/*
 * Lists the five outcomes that WirelessStartPolicy.decide chooses from when a start is requested.
 */
package com.privinor.core.connection.aa

enum class WirelessStartDecision {
    START,
    ARM,
    REARM,
    RESTART,
    ALREADY_ACTIVE,
}
