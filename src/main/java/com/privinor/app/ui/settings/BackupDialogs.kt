/*
 * Builds three stateless Material 3 alert dialogs that only report the user's choice back through
 * caller-supplied callbacks. The caller decides when each dialog is shown and must hide it again
 * inside those callbacks. All three take their container and body-text colors from the current
 * MaterialTheme color scheme. Only the restore confirmation computes anything, turning the
 * backup's count, optional timestamp and password flag into its body text.
 */
package com.privinor.app.ui.settings

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.privinor.app.R
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.IonButton
import java.text.DateFormat
import java.util.Date

/**
 * The three ask-then-act dialogs of the backup section.
 *
 *  - [BackupPasswordsDialog] — choice whether passwords go into the backup.
 *  - [RestoreConfirmDialog] — review what is about to be replaced before doing it.
 *  - [RestoreErrorDialog] — a restore that failed, with an OK button.
 */

@Composable
fun BackupPasswordsDialog(
    onChoose: (withPasswords: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // The filled confirm button reports false (leave passwords out) and the glass dismiss-slot
    // button reports true. Tapping outside or pressing back calls onDismiss only, so onChoose
    // never fires in that case.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = scheme.surfaceContainerHigh,
        title = { Text(stringResource(R.string.carlink_backup_passwords_title)) },
        text = {
            Text(
                stringResource(R.string.carlink_backup_passwords_body),
                color = scheme.onSurfaceVariant,
            )
        },
        confirmButton = {
            IonButton(
                text = stringResource(R.string.carlink_backup_without_passwords),
                onClick = { onChoose(false) },
                icon = R.drawable.carlink_ic_check,
            )
        },
        dismissButton = {
            GlassButton(
                text = stringResource(R.string.carlink_backup_with_passwords),
                onClick = { onChoose(true) },
                icon = R.drawable.carlink_ic_lock,
            )
        },
    )
}

/**
 * Tapping Cancel, tapping outside the dialog and pressing back all lead to onDismiss. Only the
 * restore button calls onConfirm.
 */
@Composable
fun RestoreConfirmDialog(
    backup: SettingsBackup.Backup,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // backup.count is passed twice, once to pick the plural form and once as the number in the
    // text, so a count of 1 selects the singular wording and prints "1".
    val count = pluralStringResource(R.plurals.carlink_restore_count, backup.count, backup.count)
    // A null createdMillis falls back to the undated body. Otherwise the timestamp is formatted in
    // the default locale, with a medium date and a short time.
    val summary =
        backup.createdMillis?.let { millis ->
            stringResource(
                R.string.carlink_restore_body_dated,
                count,
                DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM,
                    DateFormat.SHORT,
                ).format(Date(millis)),
            )
        } ?: stringResource(R.string.carlink_restore_body, count)
    // listOfNotNull drops the passwords-kept note when the backup includes passwords. With
    // withPasswords false the body is two paragraphs separated by a blank line; with true it is
    // the summary alone.
    val body =
        listOfNotNull(
            summary,
            if (backup.withPasswords) null else stringResource(R.string.carlink_restore_passwords_kept),
        ).joinToString("\n\n")
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = scheme.surfaceContainerHigh,
        title = { Text(stringResource(R.string.carlink_restore_title)) },
        text = {
            Text(
                body,
                color = scheme.onSurfaceVariant,
            )
        },
        confirmButton = {
            IonButton(
                text = stringResource(R.string.carlink_restore_confirm),
                onClick = onConfirm,
                icon = R.drawable.carlink_ic_restart_alt,
            )
        },
        dismissButton = {
            GlassButton(
                text = stringResource(R.string.carlink_home_cancel),
                onClick = onDismiss,
            )
        },
    )
}

@Composable
fun RestoreErrorDialog(
    reason: String?,
    onDismiss: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // A null reason is shown as "?" in the error text. The OK button, tapping outside and pressing
    // back all call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = scheme.surfaceContainerHigh,
        title = { Text(stringResource(R.string.carlink_restore_title)) },
        text = {
            Text(
                stringResource(R.string.carlink_restore_error_body, reason ?: "?"),
                color = scheme.onSurfaceVariant,
            )
        },
        confirmButton = {
            IonButton(
                text = stringResource(R.string.carlink_restore_error_ok),
                onClick = onDismiss,
            )
        },
    )
}
