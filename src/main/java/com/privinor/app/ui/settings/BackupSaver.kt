/*
 * Exports the settings and current engine values as JSON to the Uri, returning true only if every
 * step succeeds; the passwords flag is read when invoked.
 */
package com.privinor.app.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.privinor.core.settings.CarBrand
import com.privinor.core.settings.EngineAccess
import kotlinx.coroutines.CoroutineScope

private class BackupSaver(
    private val context: Context,
    private val brand: CarBrand,
    private val access: EngineAccess,
    private val uri: Uri,
    private val withPasswordsState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope) =
        runCatching {
            val engineRaw = readEngineValues(access)
            val json = SettingsBackup.export(context, brand, engineRaw, withPasswordsState.value)
            // Mode "wt" truncates existing content; a null stream throws inside runCatching, so
            // the result is false.
            context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(json.toByteArray()) }
        }.isSuccess
}
