/*
 * Holds one check's outcome: id, status, optional remediation, and display fields defaulting to
 * null, zero or empty.
 */
package com.privinor.app.diagnostics

import com.privinor.core.detect.StereoBluetoothReport
import com.evvelin.xcertplay.orchestration.MfiTarget

/**
 * Equality covers every field, so results differing only in payload compare unequal.
 */
data class CheckResult(
    val id: CheckId,
    val status: CheckStatus,
    val fix: CheckFix? = null,
    /** Per-check display payload. */
    val count: Int? = null,
    val unknownCount: Int = 0,
    val decoder: DecoderInfo? = null,
    val authSource: CarPlayAuthSource? = null,
    val mfiTarget: MfiTarget? = null,
    val stereo: StereoBluetoothReport? = null,
    val overridden: Boolean = false,
    /** Names of the apps reported by the check. */
    val apps: List<String> = emptyList(),
)
