/*
 * Maps a transport and optional wireless path to a drawable and a localized label, and draws them
 * as a pill badge or an inline row. Both composables read the UI profile when they compose and use
 * larger sizes under the CAR profile. usbPhoneKinds asks the USB manager for attached devices and
 * turns each one into a PhoneKind with the core classifier.
 */
package com.privinor.app.ui.premium

import android.content.Context
import android.hardware.usb.UsbManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.UiProfile
import com.privinor.core.core.PhoneKind
import com.privinor.core.core.Transport
import com.privinor.core.detect.PhoneClassifier
import com.privinor.core.entry.UsbRouterActivity
import com.privinor.core.settings.WirelessPath

/** Icon for how the stream reaches the phone. */
fun transportIcon(transport: Transport, path: WirelessPath? = null): Int = when {
    // USB wins over any path, so transportIcon(USB, CAR_HOTSPOT) still returns the USB icon.
    transport == Transport.USB -> R.drawable.carlink_ic_usb
    path == WirelessPath.CAR_HOTSPOT -> R.drawable.carlink_ic_wifi_tethering
    // SAME_WIFI, HEADUNIT_SERVER and a null path all fall through to the generic Wi-Fi icon.
    path == WirelessPath.WIFI_DIRECT -> R.drawable.carlink_ic_p2p
    else -> R.drawable.carlink_ic_wifi
}

/**
 * The when has no else branch, so a new WirelessPath value stops this from compiling until it gets
 * its own string.
 */
@Composable
fun wirelessPathName(path: WirelessPath): String = stringResource(
    when (path) {
        WirelessPath.SAME_WIFI -> R.string.carlink_settings_method_same_wifi
        WirelessPath.CAR_HOTSPOT -> R.string.carlink_settings_method_hotspot
        WirelessPath.WIFI_DIRECT -> R.string.carlink_settings_method_direct
        WirelessPath.HEADUNIT_SERVER -> R.string.carlink_settings_method_server
    },
)

/** How the stream reaches the phone, localized. */
@Composable
fun transportLabel(transport: Transport, path: WirelessPath?): String =
    if (transport == Transport.USB) {
        // For cable the path is ignored, even when one is passed.
        stringResource(R.string.carlink_transport_cable)
    } else if (path != null) {
        // The format string gets the wireless word as its first argument and the path name as its
        // second.
        stringResource(
            R.string.carlink_transport_with_path,
            stringResource(R.string.carlink_transport_wireless),
            wirelessPathName(path),
        )
    } else {
        // With no path known, only the bare wireless word is shown.
        stringResource(R.string.carlink_transport_wireless)
    }

/** Glass transport badge (icon tile + label). */
@Composable
fun TransportBadge(
    icon: Int,
    text: String,
    modifier: Modifier = Modifier,
    tint: Color? = null,
    style: TextStyle = MaterialTheme.typography.titleMedium,
) {
    val car = CarLinkTokens.profile == UiProfile.CAR
    val c = CarLinkTokens.colors
    // Clipping comes before the background so the fill follows the pill shape, and the border uses
    // the same shape. The end padding is wider than the start padding, which gives the label room
    // after the text.
    Row(
        modifier
            .clip(pillShape)
            .background(c.glassFill)
            .border(1.dp, c.hairline, pillShape)
            .padding(
                start = if (car) 12.dp else 8.dp,
                top = 6.dp,
                end = if (car) 22.dp else 14.dp,
                bottom = 6.dp,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null tint falls back to the theme's primary color.
        IconTile(icon, tint = tint ?: MaterialTheme.colorScheme.primary, size = if (car) 44.dp else 32.dp)
        Spacer(Modifier.width(if (car) 14.dp else 10.dp))
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurface,
            style = style,
        )
    }
}

/** Inline, wrapping status indicator. [size] defaults to 16.dp; the CAR profile
 *  scales it by 1.4. */
@Composable
fun TransportInline(
    icon: Int,
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
) {
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // For example, the default 16.dp becomes 22.4.dp under CAR.
        val iconSize = if (CarLinkTokens.profile == UiProfile.CAR) size * 1.4f else size
        // The content description is null because the text next to the icon carries the meaning.
        Icon(painterResource(icon), null, Modifier.size(iconSize), tint = color)
        Spacer(Modifier.width(6.dp))
        // maxLines = 2 lets long status text wrap once and then cuts it off.
        Text(
            text,
            color = color,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
        )
    }
}

/** Phone kinds currently attached on USB; empty on any failure. */
fun usbPhoneKinds(context: Context): Set<PhoneKind> = runCatching {
    // When getSystemService returns null, return@runCatching makes an empty set the success value.
    val usbManager = context.getSystemService(UsbManager::class.java) ?: return@runCatching emptySet()
    // Each device is described, then classified, and UNKNOWN results are dropped. toSet merges
    // duplicates, so two phones of the same kind give one entry. Any exception thrown here becomes
    // the empty set.
    usbManager.deviceList.values
        .map { PhoneClassifier.classifyUsb(UsbRouterActivity.describe(it)) }
        .filter { it != PhoneKind.UNKNOWN }
        .toSet()
}.getOrDefault(emptySet())
