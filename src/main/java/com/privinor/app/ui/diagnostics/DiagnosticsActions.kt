package com.privinor.app.ui.diagnostics

import com.privinor.app.diagnostics.CheckFix
import com.privinor.core.settings.SettingsCategory

/** Diagnostics screen interactions. Defaults do nothing, which keeps the preview inert. */
internal interface DiagnosticsActions {
    fun back() {}

    fun openSettings(category: SettingsCategory) {}

    /**
     * The default ignores the fix, so tapping a preview row changes nothing.
     */
    fun fix(fix: CheckFix) {}

    fun copyLog() {}

    fun shareLog() {}

    fun reportProblem() {}
}
