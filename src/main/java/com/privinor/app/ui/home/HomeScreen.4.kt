package com.privinor.app.ui.home

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.components.engineName
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.IonButton
import com.privinor.core.connection.PhoneOption
import com.privinor.core.core.PhoneKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Button row of the report QR dialog: share the diagnostic log, or dismiss. */
@Composable
private fun reportQrDialogContent(scope: CoroutineScope, context: Context, onDismiss: () -> Unit) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    IonButton(
                        text = stringResource(R.string.carlink_diag_log_share),
                        iconRes = R.drawable.carlink_ic_ios_share,
                        onClick = {
                            scope.launch {
                                // Each tap launches a new coroutine in the caller's scope, so
                                // repeated taps can start several shares at once.
                                shareDiagnosticLog(context)
                            }
                        },
                    )
                    GlassButton(
                        stringResource(R.string.carlink_home_cable_ok),
                        onClick = onDismiss,
                    )
                }
}

/**
 * This dialog asks which of several phones to connect to.
 */
@Composable
private fun ChoosePhoneDialog(
    phones: List<PhoneOption>,
    onPick: (PhoneOption) -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm slot stays empty because picking is done through the per-phone buttons. Tapping
    // outside the dialog or pressing "later" only calls onDismiss and picks nothing.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            GlassButton(
                stringResource(R.string.carlink_choose_phone_later),
                onClick = onDismiss,
            )
        },
        title = {
            Text(
                text = stringResource(R.string.carlink_choose_phone_title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = stringResource(R.string.carlink_choose_phone_body),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // There is one button per phone, in list order. An empty list leaves only the body
                // text and the "later" button.
                phones.forEach { phone ->
                    val engine = phone.kind.engine
                    // Falls back to the address when the phone has no name.
                    val label =
                        (phone.name ?: phone.address) +
                            (engine?.let { " · " + engineName(it) }.orEmpty())
                    // An engine adds a suffix to the label, so a phone named "Pixel" shows "Pixel
                    // · " plus the engine name. Without an engine the label is just "Pixel".
                    IonButton(
                        text = label,
                        onClick = { onPick(phone) },
                        iconRes =
                            if (phone.kind == PhoneKind.IPHONE) {
                                R.drawable.carlink_ic_phone_iphone
                            } else {
                                // Every kind other than IPHONE gets the Android icon.
                                R.drawable.carlink_ic_phone_android
                            },
                    )
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
    )
}
