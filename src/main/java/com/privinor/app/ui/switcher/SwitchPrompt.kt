package com.privinor.app.ui.switcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.components.engineName
import com.privinor.app.ui.components.isolate
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.IonButton
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.core.Engine
import com.privinor.core.core.Transport

/**
 * Prompt asking the user whether to switch to a newly detected phone.
 *
 * Shows the detected phone, the engine it uses and the transport (USB or
 * wireless), with a "not now" button ([onDecline]) and a switch button
 * ([onSwitch]).
 *
 * The top edge of [safePadding] is applied as padding so the prompt sits below
 * the system bars when the host passes its inner padding. [safePadding]
 * defaults to zero padding.
 */
@Suppress("ktlint:standard:function-naming")
@Composable
fun SwitchPrompt(
    phoneName: String,
    newEngine: Engine,
    currentEngine: Engine,
    onSwitch: () -> Unit,
    onDecline: () -> Unit,
    newTransport: Transport? = Transport.USB,
    modifier: Modifier = Modifier,
    safePadding: PaddingValues = PaddingValues(0.dp),
) {
    // The top inset is applied before the background, so the inset area stays uncoloured and only
    // the prompt body gets the surface colour. The gutter padding then sits inside the coloured
    // area.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(top = safePadding.calculateTopPadding())
                .background(MaterialTheme.colorScheme.surfaceContainer)
                .padding(horizontal = CarLinkTokens.dimens.gutter, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text column all the width the two buttons leave, so a long phone name
        // squeezes the text and not the buttons.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.carlink_home_switch_title, isolate(phoneName)),
                style = MaterialTheme.typography.titleMedium,
                // heading with an assertive live region so the detected phone is announced
                modifier =
                    Modifier.semantics(mergeDescendants = false) {
                        heading()
                        liveRegion = LiveRegionMode.Assertive
                    },
            )
            // Only Transport.USB selects the USB wording. Null and every other transport fall
            // through to the wireless wording, even though the parameter defaults to USB.
            Text(
                stringResource(
                    R.string.carlink_switch_how,
                    engineName(newEngine),
                    stringResource(
                        if (newTransport ==
                            Transport.USB
                        ) {
                            R.string.carlink_switch_via_usb
                        } else {
                            R.string.carlink_switch_via_wireless
                        },
                    ),
                ),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Decline comes before switch in the row, so the switch button sits at the end edge.
        GlassButton(stringResource(R.string.carlink_switcher_not_now), onClick = onDecline)
        IonButton(stringResource(R.string.carlink_home_switch_action), onClick = onSwitch)
    }
}
