/*
 * Reads small text from the Uri on the IO dispatcher and parses it as a settings backup,
 * publishing either the parsed backup or the failure's message to UI state.
 */
package com.privinor.app.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class BackupRestoreLoader(
    private val context: Context,
    private val uri: Uri,
    private val pendingRestoreState: MutableState<SettingsBackup.Backup?>,
    private val restoreErrorState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result =
            withContext(Dispatchers.IO) {
                runCatching {
                    SettingsBackup.parse(readSmallText(context, uri))
                }
            }
        // The states are set after withContext returns, so back on the caller's dispatcher; an
        // exception without a message stores null.
        result
            .onSuccess { pendingRestoreState.value = it
            }.onFailure { restoreErrorState.value = it.message
            }
    }
}
