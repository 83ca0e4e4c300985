package com.privinor.app.ui.switcher

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.components.engineName
import com.privinor.app.ui.components.isolate
import com.privinor.app.ui.components.phoneIcon
import com.privinor.app.ui.premium.IconTile
import com.privinor.app.ui.premium.TransportInline
import com.privinor.app.ui.premium.transportIcon
import com.privinor.app.ui.theme.CarLinkDimens
import com.privinor.app.ui.theme.LocalReduceMotion
import com.privinor.core.core.Transport
import com.privinor.core.detect.PairedPhone

/**
 * Content of a paired phone's row inside its glass card: the phone icon, the name and
 * engine subtitle, the transport indicator, and the switching or action indicator.
 */
@Composable
private fun PhoneRowContent(
    dimens: CarLinkDimens,
    phone: PairedPhone,
    switchingThis: Boolean,
    scheme: ColorScheme,
    enabled: Boolean,
    switchingText: String,
    plugged: Boolean,
) {
    // The minimum height keeps the row at touch-target size even when its content is shorter.
    Row(
        modifier = Modifier.defaultMinSize(minHeight = dimens.minTouch),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(
            phoneIcon(phone.kind),
            tint = if (switchingThis) scheme.primary else null,
            size = dimens.avatarRow,
        )
        Spacer(Modifier.width(dimens.gutter))
        // weight(1f) gives the text column all the width left over, so long names ellipsize
        // instead of pushing the trailing indicator out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = phone.name.isolate(),
                color = scheme.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium,
            )
            // A phone kind with no engine gets an empty subtitle rather than no Text, so the row
            // keeps the same lines as other phones.
            Text(
                text = if (switchingThis) switchingText else phone.kind.engine?.let { engineName(it) } ?: "",
                color = if (switchingThis) scheme.primary else scheme.onSurfaceVariant,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The transport line is hidden while this phone is being switched to.
            if (!switchingThis) {
                // Icon, label and color depend only on plugged: USB in primary when plugged,
                // otherwise the wireless icon in the muted color.
                TransportInline(
                    if (plugged) R.drawable.carlink_ic_usb else transportIcon(Transport.WIRELESS),
                    stringResource(
                        if (plugged) R.string.carlink_transport_plugged_in else R.string.carlink_transport_wireless,
                    ),
                    if (plugged) scheme.primary else scheme.onSurfaceVariant,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // A spinner only when switching and motion is allowed; otherwise a static sync icon.
        val showSpinner = if (switchingThis) !LocalReduceMotion.current else false
        // Not switching shows the action label, whose color alone reflects enabled. Switching with
        // reduced motion shows the sync icon.
        if (showSpinner) {
            // Same size as the sync icon, so swapping between the two doesn't shift the layout.
            CircularProgressIndicator(
                modifier = Modifier.size(dimens.iconSecondary),
                color = scheme.primary,
                strokeWidth = 3.dp,
            )
        } else if (!switchingThis) {
            Text(
                text = stringResource(R.string.carlink_home_switch_action),
                color = if (enabled) scheme.primary else scheme.onSurfaceVariant,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
        } else {
            // No content description, because the subtitle already shows switchingText while
            // switching.
            Icon(
                painter = painterResource(R.drawable.carlink_ic_sync),
                contentDescription = null,
                modifier = Modifier.size(dimens.iconSecondary),
                tint = scheme.primary,
            )
        }
    }
}
