package com.privinor.core.settings

/**
 * One setting's control, and how to read and persist it: a choice or a toggle.
 */
sealed class Control(
) {
    /**
     * read and write deal in engine strings such as SettingOption.value, not in labels.
     */
    class Choice(
        val options: List<SettingOption>,
        val read: (EngineAccess) -> String,
        val write: (EngineAccess, String) -> Unit,
    ) : Control()

    class Toggle(
        val read: (EngineAccess) -> Boolean,
        val write: (EngineAccess, Boolean) -> Unit,
    ) : Control()
}
