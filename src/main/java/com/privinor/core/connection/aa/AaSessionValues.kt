/*
 * Carries named session values of any type, plus an optional problem text that defaults to null.
 */
package com.privinor.core.connection.aa

data class AaSessionValues(
    val values: Map<String, Any>,
    val problem: String? = null,
)
