package com.privinor.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.components.isolate
import com.privinor.core.settings.WifiDetails
import com.privinor.core.settings.isValid

/**
 * A hotspot-credentials dialog: an SSID field (pre-filled when known) and a
 * secure password field with a reveal toggle, validated with the 8–63 rule +
 * Save gating.
 */
@Composable
fun WifiPasswordDialog(
    hotspot: Boolean,
    knownSsid: String?, // non-null ⇒ "join <SSID>" title; else the typed fallback
    onSave: (ssid: String, password: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // rememberSaveable has no key, so knownSsid only seeds the first value. A later change to
    // knownSsid does not reset the field, and typed text survives configuration changes.
    var ssid by rememberSaveable { mutableStateOf(knownSsid ?: "") }
    var password by rememberSaveable { mutableStateOf("") }
    var reveal by rememberSaveable { mutableStateOf(false) }
    // Save is enabled only when this holds. The isNotEmpty check keeps an empty password from
    // enabling Save whatever isValid accepts.
    val valid = password.isNotEmpty() && WifiDetails(ssid, password).isValid()
    // The length error appears only once something is typed. For example, 7 or 64 characters show
    // the error, while 8 through 63 do not. An empty field shows the hint instead.
    val showError = password.isNotEmpty() && password.length !in 8..63

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = scheme.surfaceContainerHigh,
        title = {
            val titleText =
                when {
                    // A hotspot takes precedence over a known SSID, in both the title and the
                    // description below.
                    hotspot -> stringResource(R.string.carlink_home_error_hotspot_details_title)
                    knownSsid != null -> stringResource(R.string.carlink_home_same_wifi_title, isolate(knownSsid))
                    else -> stringResource(R.string.carlink_home_wifi_dialog_title)
                }
            Text(titleText)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val msg =
                    when {
                        hotspot -> stringResource(R.string.carlink_home_hotspot_description2)
                        knownSsid != null -> stringResource(R.string.carlink_home_wifi_dialog_description2)
                        else -> stringResource(R.string.carlink_home_wifi_dialog_description)
                    }
                Text(msg, style = MaterialTheme.typography.bodyMedium, color = scheme.onSurfaceVariant)
                OutlinedTextField(
                    value = ssid,
                    onValueChange = { ssid = it },
                    label = { Text(stringResource(R.string.carlink_home_wifi_network_name_header)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text(stringResource(R.string.carlink_home_wifi_password_header)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    visualTransformation = if (reveal) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        IconButton(
                            onClick = { reveal = !reveal },
                            modifier =
                                Modifier.semantics {
                                    // Verbose TalkBack hint for the reveal toggle.
                                    contentDescription =
                                        if (reveal) "Hide hotspot password" else "Reveal hotspot password"
                                },
                        ) {
                            // The icon has no description of its own, so TalkBack reads only the
                            // IconButton's semantics label and does not announce twice.
                            Icon(
                                imageVector = if (reveal) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                                contentDescription = null,
                            )
                        }
                    },
                    supportingText = {
                        when {
                            // The error takes priority over the hint. A non-empty password of
                            // valid length shows no supporting text at all.
                            showError ->
                                Text(
                                    stringResource(R.string.carlink_home_wifi_password_error),
                                    color = scheme.error,
                                )
                            password.isEmpty() ->
                                Text(stringResource(R.string.carlink_home_wifi_password_description))
                        }
                    },
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(ssid, password) }, enabled = valid) {
                // Save hands over the fields as typed and leaves closing the dialog to the caller.
                Text(stringResource(R.string.carlink_home_wifi_save_to_dongle))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.carlink_home_wifi_cancel)) }
        },
    )
}
