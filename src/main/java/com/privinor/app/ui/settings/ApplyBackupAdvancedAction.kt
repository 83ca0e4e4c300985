/*
 * Applies a backup's advanced values to the engine, then refreshes the shared engine-value state
 * from the engine.
 */
package com.privinor.app.ui.settings

import androidx.compose.runtime.MutableState
import com.privinor.core.settings.AdvancedSettings
import com.privinor.core.settings.EngineAccess
import kotlinx.coroutines.CoroutineScope

private class ApplyBackupAdvancedAction(
    private val backup: SettingsBackup.Backup,
    private val engineValues: MutableState<Map<String, String>>,
    private val access: EngineAccess,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Unknown ids are skipped and failed writes are swallowed, so one bad entry does not stop
        // the rest.
        backup.advanced.forEach { (id, v) ->
            AdvancedSettings.all.firstOrNull { it.id == id }
                ?.let { setting -> runCatching { writeEngineValue(access, setting, v) } }
        }
        engineValues.value = readEngineValues(access)
    }
}
