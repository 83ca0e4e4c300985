package com.privinor.app.ui.diagnostics

/**
 * Render-ready text for one diagnostics check row.
 *
 * - [title] — the check's name.
 * - [supporting] — the secondary readout, if any.
 * - [note] — an optional small second line; null for the common case.
 * - [fixLabel] — the tap-to-fix label, if the row offers a fix.
 */
internal data class CheckText(
    val title: String,
    val supporting: String? = null,
    val note: String? = null,
    val fixLabel: String? = null,
)
