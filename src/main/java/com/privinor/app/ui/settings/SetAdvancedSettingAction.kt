/*
 * Writes one advanced setting value to the engine from a coroutine and ignores any failure, so
 * callers get neither a result nor an error.
 */
package com.privinor.app.ui.settings

import com.privinor.core.settings.AdvancedSetting
import com.privinor.core.settings.EngineAccess
import kotlinx.coroutines.CoroutineScope

private class SetAdvancedSettingAction(
    private val access: EngineAccess,
    private val setting: AdvancedSetting,
    private val value: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { writeEngineValue(access, setting, value) }
    }
}
