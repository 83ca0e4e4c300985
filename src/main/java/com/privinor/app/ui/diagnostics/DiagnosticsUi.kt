package com.privinor.app.ui.diagnostics

import com.privinor.app.diagnostics.CheckResult
import com.privinor.app.diagnostics.LogLine
import com.privinor.core.connection.PhoneHealth
import com.privinor.core.core.LinkState

/**
 * Everything the Diagnostics screen *renders*, in one value. `checks` and `log` may be null.
 */
internal data class DiagnosticsUi(
    val link: LinkState,
    val connectedSince: Long?,
    val attemptStartedAt: Long?,
    val checks: List<CheckResult>?,
    val log: List<LogLine>?,
    val health: List<PhoneHealth> = emptyList(),
)
