/*
 * Renders a modal sheet that lets the user choose between the Bluetooth module and the Android
 * device as the Bluetooth source. The caller owns the choice: `useAndroid` sets which of the two
 * radio rows looks selected, and a tap reports the new value through `onPick` and then closes the
 * sheet through `onDismiss`. A third row, for opening Bluetooth settings, appears only while the
 * Android device is the current choice. Layout sizes come from `CarLinkTokens`, and the car
 * profile gets taller rows.
 */
package com.privinor.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.premium.GlassCard
import com.privinor.app.ui.premium.GlassSheet
import com.privinor.app.ui.premium.IconTile
import com.privinor.app.ui.premium.SheetHeader
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.UiProfile

/**
 * Bluetooth source picker: the Bluetooth module or the Android device, with a shortcut to the
 * Bluetooth settings while the Android device is selected.
 */
@Composable
fun BluetoothSheet(
    useAndroid: Boolean,
    onPick: (android: Boolean) -> Unit,
    onSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    val dim = CarLinkTokens.dimens
    val col = CarLinkTokens.colors
    val scheme = MaterialTheme.colorScheme
    // True under the car profile, which raises each row's vertical padding from 10dp to 16dp.
    val car = CarLinkTokens.profile == UiProfile.CAR

    @Composable
    fun Divider() {
        // The start inset equals the row's gutter padding plus the icon tile plus the spacer
        // gutter, so the hairline starts under the text column rather than under the icon. With a
        // 16dp gutter and a 40dp tile, it starts 72dp in.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(start = dim.gutter * 2 + dim.avatarRow, end = dim.gutter)
                .height(1.dp)
                .background(col.hairline),
        )
    }

    @Composable
    fun Choice(android: Boolean, icon: Int, title: Int, body: Int) {
        // Exactly one of the two choice rows is selected, since one passes false and the other
        // true. For example, with `useAndroid` false only the module row shows as checked.
        val selected = android == useAndroid
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = dim.rowTwoLine)
                .selectable(selected = selected, role = Role.RadioButton) {
                    // There is no check against the current value, so tapping the row that is
                    // already selected still calls `onPick` with the same value. The pick is
                    // reported before the sheet is dismissed.
                    onPick(android)
                    onDismiss()
                }
                .padding(horizontal = dim.gutter, vertical = if (car) 16.dp else 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconTile(
                icon = icon,
                tint = if (selected) col.success else null,
                size = dim.avatarRow,
            )
            Spacer(Modifier.width(dim.gutter))
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(title),
                    style = MaterialTheme.typography.titleMedium,
                    color = scheme.onSurface,
                )
                Text(
                    stringResource(body),
                    style = MaterialTheme.typography.bodyMedium,
                    color = scheme.onSurfaceVariant,
                    maxLines = 2,
                )
            }
            Spacer(Modifier.width(12.dp))
            // The content description is null because the checked state is carried by the row's
            // `selectable` semantics with the radio-button role, not by this icon.
            Icon(
                painterResource(
                    if (selected) R.drawable.carlink_ic_radio_button_checked
                    else R.drawable.carlink_ic_radio_button_unchecked,
                ),
                null,
                modifier = Modifier.size(dim.iconTertiary),
                tint = if (selected) scheme.primary else scheme.onSurfaceVariant,
            )
        }
    }

    // The same `onDismiss` is given to the sheet itself and is also called after every tap inside
    // it.
    GlassSheet(onDismiss = onDismiss) {
        SheetHeader(
            stringResource(R.string.carlink_choose_bt_title),
            stringResource(R.string.carlink_choose_bt_body),
        )
        Spacer(Modifier.height(dim.gutter))
        GlassCard(modifier = Modifier.fillMaxWidth(), shape = statusPanelShape(), padding = PaddingValues(0.dp)) {
            Column {
                // The module row comes first and stands for `useAndroid` being false.
                Choice(
                    android = false,
                    icon = R.drawable.carlink_ic_bluetooth,
                    title = R.string.carlink_choose_bt_module,
                    body = R.string.carlink_choose_bt_module_body,
                )
                Divider()
                Choice(
                    android = true,
                    icon = R.drawable.carlink_ic_tablet_android,
                    title = R.string.carlink_choose_bt_android,
                    body = R.string.carlink_choose_bt_android_body,
                )
                // The settings shortcut and its divider exist only while the Android device is
                // selected. Picking the module therefore removes them on the next composition,
                // once the caller updates `useAndroid`.
                if (useAndroid) {
                    Divider()
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = dim.rowTwoLine)
                            .selectable(selected = false, role = Role.Button) {
                                onSettings()
                                onDismiss()
                            }
                            .padding(horizontal = dim.gutter, vertical = if (car) 16.dp else 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IconTile(
                            icon = R.drawable.carlink_ic_settings,
                            tint = scheme.primary,
                            size = dim.avatarRow,
                        )
                        Spacer(Modifier.width(dim.gutter))
                        Text(
                            stringResource(R.string.carlink_home_bluetooth_settings),
                            style = MaterialTheme.typography.titleMedium,
                            color = scheme.primary,
                            modifier = Modifier.weight(1f),
                        )
                        Icon(
                            painterResource(R.drawable.carlink_ic_open_in_new),
                            null,
                            modifier = Modifier.size(dim.iconTertiary),
                            tint = scheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}
