package com.privinor.app.ui.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.settings.GlassGroup
import com.privinor.app.ui.settings.Preset
import com.privinor.app.ui.settings.CarBrandPicker
import com.privinor.app.ui.settings.PresetGrid
import com.privinor.app.ui.settings.ScalePreview
import com.privinor.app.ui.settings.interfaceSizeLabel
import com.privinor.core.settings.InterfaceSize

@Composable
private fun StepPanel(ui: SetupUi, actions: SetupActions) {
    // Each SetupStep value maps to exactly one panel, so a new step needs its own branch here.
    when (ui.step) {
        SetupStep.WELCOME -> PlanCard()
        SetupStep.PERMISSIONS -> PermissionList(ui, actions)
        SetupStep.CAR -> Column { CarBrandPicker(ui.carBrand, ui.detectedBrand, actions::setCarBrand, false) }
        SetupStep.SIZE -> SizePicker(ui.interfaceSize, actions::setInterfaceSize)
        SetupStep.PAIR -> PairPanel(ui, actions)
        SetupStep.DONE -> DoneSummary(ui)
    }
}

@Composable
private fun SizePicker(selected: InterfaceSize, onSelect: (InterfaceSize) -> Unit) {
    // Each size pairs with the scale used for its preview and the detail text on its card.
    val options = listOf(
        Triple(InterfaceSize.SMALL, 1.00f, R.string.carlink_settings_size_small_detail),
        Triple(InterfaceSize.MEDIUM, 1.25f, R.string.carlink_settings_size_medium_detail),
        Triple(InterfaceSize.LARGE, 1.55f, R.string.carlink_settings_size_large_detail),
        Triple(InterfaceSize.EXTRA_LARGE, 1.85f, R.string.carlink_settings_size_extra_large_detail),
    )
    // Presets are built during composition because stringResource is composable; the inline map
    // lets it run inside the lambda.
    val presets = options.map { (size, scale, detail) ->
        Preset(
            value = size,
            title = interfaceSizeLabel(size),
            subtitle = stringResource(detail),
        ) { ScalePreview(scale = scale) }
    }
    PresetGrid(presets, selected, onSelect)
}

@Composable
private fun PlanCard() {
    // List order is display order. Each entry is a title string, a detail string and an icon
    // drawable.
    val bullets = listOf(
        Triple(R.string.carlink_setup_plan_access, R.string.carlink_setup_plan_access_detail, R.drawable.carlink_ic_lock),
        Triple(R.string.carlink_setup_plan_car, R.string.carlink_setup_plan_car_detail, R.drawable.carlink_ic_directions_car),
        Triple(R.string.carlink_setup_plan_pair, R.string.carlink_setup_plan_pair_detail, R.drawable.carlink_ic_bluetooth),
    )
    GlassGroup {
        bullets.forEach { (title, detail, icon) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 17dp icon is centred in a 34dp badge, leaving an 8.5dp margin on every side.
                Box(
                    Modifier.size(34.dp).clip(RoundedCornerShape(11.dp)).background(AccentTintStrong),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon is decorative: contentDescription is null so screen readers skip it
                    // and read the title text beside it.
                    Icon(
                        painterResource(icon), contentDescription = null,
                        tint = Accent, modifier = Modifier.size(17.dp),
                    )
                }
                // weight(1f) gives the text all the row width left after the badge and padding, so
                // a long detail wraps instead of pushing past the row.
                Column(
                    Modifier
                        .padding(start = 12.dp)
                        .weight(1f),
                ) {
                    Text(
                        text = stringResource(title),
                        color = TextPrimary,
                        style = Type.labelLarge,
                    )
                    Text(
                        text = stringResource(detail),
                        color = TextSecondary,
                        style = Type.labelMedium,
                    )
                }
            }
        }
    }
}
