package com.privinor.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.privinor.app.R
import com.privinor.core.core.Transport
import com.privinor.core.detect.PairedPhone
import com.privinor.core.settings.WirelessPath

/** Offers the repair button for [repairPhone]; with no phone to repair it shows nothing. */
@Composable
private fun failureActions(
    repairPhone: PairedPhone?,
    actions: HomeActions,
): Unit? =
    repairPhone?.let { phone -> RepairButton(phone, remember(actions) { actions::repair }) }

private fun getAskingValue(askingDelegate: MutableState<Boolean>): Boolean = askingDelegate.value

private fun setAskingValue(
    askingDelegate: MutableState<Boolean>,
    value: Boolean,
) {
    // Writing the state value recomposes every composable that read it.
    askingDelegate.value = value
}

private fun getCableHelpValue(cableHelpDelegate: MutableState<Boolean>): Boolean = cableHelpDelegate.value

private fun setCableHelpValue(
    cableHelpDelegate: MutableState<Boolean>,
    value: Boolean,
) {
    cableHelpDelegate.value = value
}

/**
 * Names the link the phone is connected over. A USB cable wins regardless of the wireless path;
 * over the air the label follows the path.
 */
@Composable
private fun pathName(
    path: WirelessPath,
    transport: Transport,
): String =
    stringResource(
        when {
            // USB is tested first, so a cabled phone never shows a wireless label.
            transport == Transport.USB -> R.string.carlink_home_path_usb
            path == WirelessPath.SAME_WIFI -> R.string.carlink_home_path_same_wifi
            path == WirelessPath.CAR_HOTSPOT -> R.string.carlink_home_path_hotspot
            else -> R.string.carlink_home_path_direct
        },
    )

/**
 * Places the copy, panel, strip and dial side by side in landscape and stacked otherwise,
 * sizing the dial between [dialMin] and [dialMax].
 */
@Composable
private fun HomeStage(
    modifier: Modifier,
    landscape: Boolean,
    statusGap: Dp,
    columnGap: Dp,
    dialMin: Dp,
    dialMax: Dp,
    copy: @Composable (Boolean, Boolean) -> Unit,
    panel: @Composable () -> Unit,
    strip: @Composable () -> Unit,
    dial: @Composable () -> Unit,
) = BoxWithConstraints(modifier = modifier) {
    if (landscape) {
        // The column holding the copy, panel and strip is this wide, and the dial takes whatever
        // width is left. For example, 800x400 with statusGap 16 and columnGap 24 gives min(464,
        // 384) - 24 = 360. coerceIn throws if dialMin exceeds dialMax.
        val dialSize =
            (minOf(maxWidth * 0.58f, maxHeight - statusGap) - columnGap).coerceIn(dialMin, dialMax)
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(columnGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.width(dialSize),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                copy(landscape, true)
                Spacer(Modifier.height(statusGap))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { panel() }
                Spacer(Modifier.height(statusGap))
                strip()
            }
            // weight(1f) gives the dial all width left after the fixed column and one columnGap.
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { dial() }
        }
    } else {
        // Here the size is the dial's own square. Both gaps are subtracted twice to leave room for
        // the spacers around it. For example, 400x800 with statusGap 16 and columnGap 24 gives
        // min(400, 432) - 48 - 32 = 320.
        val dialSize =
            (minOf(maxWidth, maxHeight * 0.54f) - columnGap * 2 - statusGap * 2).coerceIn(dialMin, dialMax)
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            copy(landscape, false)
            Spacer(Modifier.height(columnGap))
            Box(Modifier.size(dialSize), contentAlignment = Alignment.Center) { dial() }
            Spacer(Modifier.height(statusGap))
            panel()
            Spacer(Modifier.height(statusGap))
            strip()
        }
    }
}
