/*
 * Shows a picker inside SettingsSheet with a centered title, one row per preset minute value in
 * list order, and bottom spacing. Each row compares its preset with the current minute to choose
 * its icon, tint and trailing check. Tapping a row calls onChange with that preset and then
 * onDismiss, so the caller receives the new value before the sheet is asked to close.
 */
package com.privinor.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.theme.CarLinkTokens

// Kept out of the build: a TimeSheet of another API generation (screen-timeout rows over
// SettingsSelectableRow/SettingsIconTile, which do not exist). The built TimeSheet in SettingsSheets.kt
// draws TimeSheetContent.

/**
 * Picker sheet listing [presets] in minutes; selecting one reports it through [onChange] and
 * dismisses the sheet.
 */
@Composable
private fun TimeSheet(title: String, minute: Int, presets: List<Int>, onChange: (Int) -> Unit, onDismiss: () -> Unit) {
    // The dimension tokens are read once here and captured by the sheet content, the row list and
    // the trailing spacer.
    val dimens = CarLinkTokens.dimens
    // The sheet's own dismissal goes to the same onDismiss that a row click calls after onChange.
    SettingsSheet(onDismiss = onDismiss) {
        val scheme = MaterialTheme.colorScheme
        val colors = CarLinkTokens.colors
        Text(
            text = title,
            modifier = Modifier.fillMaxWidth().padding(horizontal = dimens.space5),
            textAlign = TextAlign.Center,
            color = colors.glassTextPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
        // Rows are separated by spaceMd; if presets is empty, only the title and the trailing
        // spacer are drawn.
        Column(verticalArrangement = Arrangement.spacedBy(dimens.spaceMd)) {
            presets.forEach { value ->
                val selected = value == minute
                // Selection is exact equality with minute: with minute 5 and presets [1, 5, 10],
                // only the middle row is marked. A minute that is not in presets marks no row, and
                // duplicate presets are all marked.
                SettingsSelectableRow(
                    title = stringResource(R.string.carlink_settings_timeout_minutes, value),
                    leading = {
                        // Selection indicated by the accent tint + a trailing check.
                        SettingsIconTile(
                            icon = if (selected) R.drawable.app_settings_check else R.drawable.app_settings_screen_timeout,
                            tint = if (selected) scheme.primary else colors.glassTextSecondary,
                        )
                    },
                    trailing = {
                        if (selected) {
                            // The check icon is drawn only for a selected row and uses the primary
                            // tint, matching that row's leading tile.
                            Icon(
                                painter = painterResource(R.drawable.app_settings_check),
                                contentDescription = null,
                                modifier = Modifier.size(dimens.iconTertiary),
                                tint = scheme.primary,
                            )
                        }
                    },
                    onClick = {
                        onChange(value)
                        onDismiss()
                    },
                )
            }
        }
        // Adds space4 of empty space below the last row.
        Spacer(Modifier.height(dimens.space4))
    }
}
