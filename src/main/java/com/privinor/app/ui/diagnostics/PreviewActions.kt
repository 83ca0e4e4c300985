package com.privinor.app.ui.diagnostics

/** No-op callbacks so the screen can be exercised in tooling previews without a Context/Activity. */
internal object PreviewActions : DiagnosticsActions
