/*
 * Names the two settings tiers.
 */
package com.privinor.core.settings

/**
 * Declaration order sets the ordinals, so ADVANCED compares lower than LAB.
 */
enum class Tier { ADVANCED, LAB }
