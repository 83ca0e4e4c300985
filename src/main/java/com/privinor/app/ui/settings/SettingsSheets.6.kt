package com.privinor.app.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.settings.WifiDetails
import kotlinx.coroutines.launch

/** SSID + password sheet. */
@Composable
private fun WifiSheet(
    title: String,
    body: String,
    initial: WifiDetails,
    suggestion: String,
    onSave: (WifiDetails) -> Unit,
    onDismiss: () -> Unit,
    readFromCar: (suspend () -> WifiDetails)? = null,
    savedPassword: (suspend (String) -> String?)? = null,
) {
    // rememberSaveable so field edits survive process death and rotation.
    var ssid by rememberSaveable { mutableStateOf(initial.ssid) }
    var password by rememberSaveable { mutableStateOf(initial.password) }
    // Starts hidden on each new open. After rotation it keeps the user's choice.
    var reveal by rememberSaveable { mutableStateOf(false) }
    // Reads the car's configured hotspot; the reader is supplied by the caller.
    var reading by remember { mutableStateOf(false) }
    var unreadable by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val read: () -> Unit = {
        if (readFromCar != null && !reading) {
            scope.launch {
                reading = true
                // Any thrown failure is treated the same as a null result. On failure the fields
                // keep their current text.
                val d = runCatching { readFromCar() }.getOrNull()
                // A later successful read clears the error shown below the button.
                unreadable = d == null
                if (d != null) {
                    ssid = d.ssid
                    password = d.password
                }
                reading = false
            }
        }
    }
    // Auto-read only on first open (empty SSID); a cleared field stays manual (no re-fetch).
    LaunchedEffect(Unit) { if (initial.ssid.isEmpty()) read() }
    // Rebuilt on every recomposition, so Save always sends the latest field text.
    val current = WifiDetails(ssid, password)
    // The limit counts UTF-8 bytes, not characters. For example, "Café" is 5 bytes, so 16 two-byte
    // characters (32 bytes) pass and 17 are flagged.
    val nameTooLong = ssid.toByteArray(Charsets.UTF_8).size > 32
    // Blank passes, so leaving the field empty is allowed. Otherwise the length is counted in
    // UTF-16 chars, inclusive: 7 is flagged, 8 and 63 pass, 64 is flagged.
    val badPassword = password.isNotEmpty() && password.length !in 8..63
    val touch = CarLinkTokens.dimens.targetGap
    SettingsSheet(onDismiss = onDismiss) {
        // Saved-network shortcut: a one-tap connect that skips typing the password.
        if (savedPassword != null) {
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // Looks up by the SSID as it is typed now. On null nothing is saved and
                        // the sheet stays open. The stored password skips the 8–63 check.
                        val saved =
                            savedPassword(ssid)
                                ?: return@launch // no saved password available
                        // Saves the stored password directly rather than through the fields.
                        onSave(WifiDetails(ssid = ssid, password = saved))
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Use saved network")
            }
            Spacer(Modifier.height(touch))
            Text(
                text = "or set up with a new name / password",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(touch))
        }
        Text(title, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(touch))
        Text(body, style = MaterialTheme.typography.bodySmall)
        // Shows the suggestion, if any.
        if (suggestion.isNotEmpty()) {
            Spacer(Modifier.height(touch))
            Text(
                text = suggestion,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary
            )
        }
        // Wi-Fi Projection: a note plus a manual "Read from car".
        if (readFromCar != null) {
            Spacer(Modifier.height(touch))
            Text(
                text =
                    "Wireless Projection joins the app's hotspot. Keep the car's " +
                        "Wireless Projection screen open while the app fills this in and " +
                        "connects.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(touch))
            // Also usable after an automatic read, because the car screen may not have been open
            // yet.
            OutlinedButton(onClick = read) {
                Text(if (reading) "Reading from car…" else "Read from car")
            }
            if (unreadable) {
                // Half the row gap keeps the error close to the button it refers to.
                Spacer(Modifier.height(CarLinkTokens.dimens.rowVertical / 2))
                Text(
                    text =
                        "Couldn't read the car's hotspot. Open the car's Wireless " +
                            "Projection screen, then try again.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
        Spacer(Modifier.height(touch))
        Text("Network name (SSID)", style = MaterialTheme.typography.bodySmall)
        Text(
            text = "Max 32 characters",
            style = MaterialTheme.typography.bodySmall,
            color =
                if (nameTooLong) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
        )
        OutlinedTextField(
            value = ssid,
            onValueChange = { ssid = it },
            singleLine = true,
            isError = nameTooLong,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(touch))
        Text("Password", style = MaterialTheme.typography.bodySmall)
        Text(
            text = "Min 8, max 63 (blank or 8–63 to change)",
            style = MaterialTheme.typography.bodySmall,
            color =
                if (badPassword) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            singleLine = true,
            isError = badPassword,
            visualTransformation =
                if (reveal) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                androidx.compose.material3.IconButton(onClick = { reveal = !reveal }) {
                    androidx.compose.material3.Icon(
                        imageVector =
                            if (reveal) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = if (reveal) "Hide password" else "Show password"
                    )
                }
            },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(touch))
        Button(
            onClick = { onSave(current) },
            enabled = !nameTooLong && !badPassword,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Save")
        }
        Spacer(Modifier.height(touch))
        OutlinedButton(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Cancel")
        }
    }
}
