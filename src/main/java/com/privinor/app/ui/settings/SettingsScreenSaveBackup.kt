package com.privinor.app.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.privinor.app.R
import com.privinor.core.settings.CarBrand
import com.privinor.core.settings.EngineAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes the backup on the IO dispatcher, then reports the outcome with a toast.
 * [withPasswords] is handed on to the writer.
 */
internal suspend fun saveBackupAndToast(
    toast: (Int) -> Unit,
    context: Context,
    brand: CarBrand?,
    access: EngineAccess,
    uri: Uri,
    withPasswords: MutableState<Boolean>,
) = toast(
    if (withContext(Dispatchers.IO) { saveBackupFile(context, brand, access, uri, withPasswords) }) {
        // The toast runs on the caller's context once withContext returns. True from the writer
        // shows the done message, false the failed one.
        R.string.carlink_backup_done
    } else {
        R.string.carlink_backup_failed
    },
)
