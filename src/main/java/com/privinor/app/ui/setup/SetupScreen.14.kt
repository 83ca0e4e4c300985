package com.privinor.app.ui.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.components.engineName
import com.privinor.app.ui.components.isolate
import com.privinor.app.ui.components.phoneIcon
import com.privinor.app.ui.premium.Eyebrow
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.settings.GlassGroup
import com.privinor.app.ui.settings.GroupDivider
import com.privinor.app.ui.settings.SettingsRow
import com.privinor.app.ui.settings.carBrandLabel
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.detect.PairedPhone

@Suppress("LongMethod")
@Composable
private fun KnownPhones(phones: List<PairedPhone>, actions: SetupActions) {
    val dim = CarLinkTokens.dimens
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Eyebrow(stringResource(R.string.carlink_setup_pair_known), Modifier.padding(horizontal = 8.dp))
        Spacer(Modifier.height(dim.targetGap))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(dim.targetGap),
            verticalArrangement = Arrangement.spacedBy(dim.targetGap),
        ) {
            // An empty list still shows the heading above an empty row.
            for (phone in phones) {
                GlassButton(
                    label = stringResource(R.string.carlink_setup_pair_connect_known, isolate(phone.name)),
                    onClick = { actions.connectKnown(phone) },
                    leading = phoneIcon(phone.kind),
                )
            }
        }
    }
}

@Suppress("LongMethod")
@Composable
private fun DoneSummary(ui: SetupUi) {
    val c = CarLinkTokens.colors
    GlassGroup {
        SettingsRow(
            label = stringResource(R.string.carlink_setup_done_phone),
            icon = ui.phone?.let { phoneIcon(it.kind) } ?: R.drawable.carlink_ic_smartphone,
            value =
                ui.phone?.let {
                    // With an engine the row reads as name plus engine name; without one it falls
                    // back to the bare name, and both paths pass the name through isolate.
                    val engine = it.kind.engine?.let { engine -> stringResource(R.string.carlink_setup_done_phone_value, isolate(it.name), engineName(engine)) }
                    engine ?: isolate(it.name)
                } ?: stringResource(R.string.carlink_setup_done_phone_none),
        )
        GroupDivider()
        SettingsRow(
            label = stringResource(R.string.carlink_setup_done_car),
            icon = R.drawable.carlink_ic_directions_car,
            value = carBrandLabel(ui.carBrand ?: ui.detectedBrand),
        )
        GroupDivider()
        SettingsRow(
            label = stringResource(R.string.carlink_setup_done_access),
            icon = R.drawable.carlink_ic_lock,
            value =
                if (ui.missing == 0) {
                    stringResource(R.string.carlink_setup_done_access_all)
                } else {
                    stringResource(R.string.carlink_setup_done_access_missing, ui.missing)
                },
            trailing = {
                if (ui.missing == 0) {
                    Icon(
                        painterResource(R.drawable.carlink_ic_check_circle_filled),
                        null,
                        Modifier.size(CarLinkTokens.dimens.iconTertiary + 6.dp),
                        c.success,
                    )
                }
            },
        )
    }
}
