package com.privinor.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.privinor.app.R
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.IonButton
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.settings.WifiDetails
import com.privinor.core.settings.isValid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Body of the Wi-Fi sheet: optional "use current network" and read-from-car buttons,
 * the SSID and password fields, and the save / forget actions.
 */
@Composable
internal fun ColumnScope.WifiSheetContent(
    title: String,
    body: String,
    ssid: MutableState<String>,
    password: MutableState<String>,
    nameError: Boolean,
    passwordError: Boolean,
    details: WifiDetails,
    initial: WifiDetails,
    onSave: (WifiDetails) -> Unit,
    gap: Dp,
    scope: CoroutineScope,
    reveal: MutableState<Boolean>,
    reading: MutableState<Boolean>,
    unreadable: MutableState<Boolean>,
    read: () -> Unit,
    suggestion: String? = null,
    savedPassword: ((String, MutableState<String>) -> Unit)? = null,
    readFromCar: ((MutableState<WifiDetails?>) -> Unit)? = null,
) {
    SheetTitle(title, body, nextConnection = true)
    // Offer the suggested network only when it differs from the SSID already entered.
    suggestion?.let { networkName ->
        if (networkName != ssid.value) {
            GlassButton(
                stringResource(R.string.carlink_settings_wifi_use_current, networkName),
                onClick = remember(ssid, networkName, savedPassword, scope, password) {
                    { useSuggestion(networkName, savedPassword, scope, ssid, password) }
                },
                iconRid = R.drawable.carlink_ic_wifi,
            )
            Spacer(Modifier.height(gap * 1.5f))
        }
    }
    // Read-from-car button, with a hint when the car's hotspot could not be read.
    readFromCar?.let {
        // Only the label follows reading; the click always calls read.
        GlassButton(
            stringResource(
                if (reading.value) R.string.carlink_settings_hotspot_reading
                else R.string.carlink_settings_hotspot_read,
            ),
            onClick = read,
            iconRid = R.drawable.carlink_ic_wifi_tethering,
        )
        if (unreadable.value) {
            Spacer(Modifier.height(gap))
            Text(
                text = stringResource(R.string.carlink_settings_hotspot_unreadable),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(gap * 1.5f))
    }
    WifiField(
        value = ssid.value,
        onChange = remember(ssid) { { ssid.value = it } },
        label = stringResource(R.string.carlink_settings_wifi_name),
        icon = R.drawable.carlink_ic_wifi,
        error = if (nameError) {
            stringResource(R.string.carlink_settings_wifi_name_error)
        } else {
            null
        },
    )
    Spacer(Modifier.height(gap))
    WifiField(
        value = password.value,
        onChange = remember(password) { { password.value = it } },
        label = stringResource(R.string.carlink_settings_wifi_password),
        icon = R.drawable.carlink_ic_lock,
        error = if (passwordError) {
            stringResource(R.string.carlink_settings_wifi_password_error)
        } else {
            null
        },
        password = true,
        reveal = reveal.value,
        onReveal = remember(reveal) { { reveal.value = !reveal.value } },
    )
    // This uses the theme gutter rather than gap, so this space does not follow the gap passed in.
    Spacer(Modifier.height(CarLinkTokens.dimens.gutter * 1.5f))
    Row(
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IonButton(
            stringResource(R.string.carlink_settings_wifi_save),
            onClick = remember(details, onSave) { { if (details.isValid()) onSave(details) } },
            modifier = Modifier.alpha(if (details.isValid()) 1f else 0.4f),
            iconRid = R.drawable.carlink_ic_check,
        )
        // This depends on the SSID saved when the sheet opened, not the one being edited. Clearing
        // the name field does not hide Forget.
        if (initial.ssid.isNotEmpty()) {
            GlassButton(
                stringResource(R.string.carlink_settings_wifi_forget),
                onClick = remember(onSave) { { onSave(WifiDetails()) } },
                iconRid = R.drawable.carlink_ic_delete,
            )
        }
    }
}

private fun useSuggestion(
    name: String,
    savedPassword: ((String, MutableState<String>) -> Unit)?,
    scope: CoroutineScope,
    ssid: MutableState<String>,
    password: MutableState<String>,
) {
    // Prefill the suggested SSID and, when a lookup is available, its saved password.
    ssid.value = name
    // The lookup runs in a coroutine on the caller's scope, so the password arrives after the SSID
    // is already set. Without a lookup, the password field keeps whatever was typed.
    savedPassword?.let { lookup -> scope.launch { lookup(name, password) } }
}
