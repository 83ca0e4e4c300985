package com.privinor.app.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privinor.app.R

@Composable
private fun NavigationEssentials(
    ui: SettingsUi,
    actions: SettingsActions,
) {
    val u = ui.unified
    GlassGroup(title = { Text(stringResource(R.string.carlink_settings_navigation)) }) {
        SwitchRow(
            stringResource(R.string.carlink_settings_location),
            u.sendCarLocation,
            { v -> actions.update { it.copy(sendCarLocation = v) } },
            helper = stringResource(R.string.carlink_settings_location_detail),
            icon = R.drawable.carlink_ic_location_on,
        )
        // The BYD directions switch is only offered on BYD cars.
        if (ui.isByd) {
            // The divider sits inside the check, so a lone location row gets no trailing divider.
            GroupDivider()
            SwitchRow(
                stringResource(R.string.carlink_settings_byd),
                u.bydDirections,
                { v -> actions.update { it.copy(bydDirections = v) } },
                helper = stringResource(R.string.carlink_settings_byd_detail),
                icon = R.drawable.carlink_ic_navigation,
            )
        }
    }
}

/**
 * Choice rows open a sheet through the key built by SheetKey.of rather than editing in place.
 * Switch rows write straight through actions.update.
 */
@Composable
private fun CarEssentials(
    ui: SettingsUi,
    actions: SettingsActions,
    openSheet: (String) -> Unit,
) {
    val right = ui.unified.rightHandDrive
    GlassGroup(title = { Text(stringResource(R.string.carlink_settings_car)) }) {
        // A false rightHandDrive is shown as left-hand drive.
        ChoiceRow(
            title = stringResource(R.string.carlink_settings_driving_side),
            summary = stringResource(
                if (right) R.string.carlink_settings_drive_right else R.string.carlink_settings_drive_left
            ),
            onClick = { openSheet(SheetKey.of(EssentialSheet.DRIVING_SIDE)) },
            helper = stringResource(R.string.carlink_settings_driving_side_detail),
            icon = R.drawable.carlink_ic_directions_car,
        )
        GroupDivider()
        // The summary prefers the brand the user picked and falls back to the detected one. The
        // helper always names the detected brand on a second line, even after the user overrides
        // it.
        ChoiceRow(
            title = stringResource(R.string.carlink_settings_car_brand),
            summary = carBrandLabel(ui.carBrand ?: ui.detectedBrand),
            onClick = { openSheet(SheetKey.of(EssentialSheet.CAR_BRAND)) },
            helper = stringResource(R.string.carlink_settings_car_brand_detail) + "\n" +
                detectedCarLabel(ui.detectedBrand),
            icon = R.drawable.carlink_ic_directions_car_filled,
            badge = { Icon(Icons.Rounded.AutoAwesome, null, modifier = Modifier.size(9.dp), tint = Color(0xFF16110A)) },
        )
        GroupDivider()
        // With zero learned keys, the summary reads "not set" instead of a zero plural. Otherwise
        // the count is passed twice: once to choose the plural form and once to fill the
        // placeholder.
        val learnedKeys = ui.unified.wheelKeys.size
        ChoiceRow(
            title = stringResource(R.string.carlink_wheel_keys),
            summary = if (learnedKeys == 0) stringResource(R.string.carlink_settings_not_set)
            else pluralStringResource(R.plurals.carlink_wheel_keys_value, learnedKeys, learnedKeys),
            onClick = { openSheet(SheetKey.of(EssentialSheet.WHEEL_KEYS)) },
            helper = stringResource(R.string.carlink_wheel_keys_detail),
            icon = R.drawable.carlink_ic_search_hands_free,
            badge = { Icon(Icons.Rounded.Call, null, modifier = Modifier.size(9.dp)) },
        )
        GroupDivider()
        SwitchRow(
            stringResource(R.string.carlink_settings_aa_back),
            ui.unified.androidAutoBack,
            { v -> actions.update { it.copy(androidAutoBack = v) } },
            helper = stringResource(R.string.carlink_settings_aa_back_detail),
            icon = R.drawable.carlink_ic_android,
            badge = { Icon(Icons.Rounded.AutoAwesome, null, modifier = Modifier.size(9.dp), tint = Color(0xFF16110A)) },
        )
    }
}
