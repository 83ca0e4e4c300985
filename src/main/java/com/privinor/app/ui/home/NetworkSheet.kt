/*
 * Builds a choice sheet whose rows cover every ConnectionMethod, each with its label, detail
 * caption and icon, and whose body names the wireless path currently reported in ui.network. The
 * highlighted row comes from ui.network's method, and a tap is routed to
 * actions.setConnectionMethod.
 */
package com.privinor.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.privinor.app.R
import com.privinor.app.ui.settings.ChoiceSheet
import com.privinor.app.ui.settings.Preset
import com.privinor.app.ui.settings.connectionMethodLabel
import com.privinor.app.ui.settings.methodIcon
import com.privinor.core.settings.ConnectionMethod
import com.privinor.core.settings.WirelessPath

/**
 * OVERVIEW: Choose which connection method Carlink uses.
 *
 * Reuses ConnectionMethod + the same row text as Settings → Connection method, so the two
 * stay in agreement. Picking a row applies it and closes the sheet.
 */
@Composable
fun NetworkSheet(
    ui: HomeUi,
    actions: HomeActions,
    onDismiss: () -> Unit,
) {
    // With no network info the body reports Wi-Fi Direct, while the highlighted row separately
    // falls back to AUTOMATIC, so the two defaults differ.
    val active = ui.network?.path ?: WirelessPath.WIFI_DIRECT
    // This when has no else branch, so a new WirelessPath entry will not compile until it gets a
    // label here.
    val activeLabel = when (active) {
        WirelessPath.SAME_WIFI -> stringResource(R.string.carlink_home_net_same_wifi)
        WirelessPath.HEADUNIT_SERVER -> stringResource(R.string.carlink_home_net_server)
        WirelessPath.CAR_HOTSPOT -> stringResource(R.string.carlink_home_net_hotspot)
        WirelessPath.WIFI_DIRECT -> stringResource(R.string.carlink_home_net_direct)
    }
    // The body describes the path in use (WirelessPath), but the rows use ConnectionMethod, which
    // also has AUTOMATIC. With method AUTOMATIC and path SAME_WIFI, the Automatic row is
    // highlighted and the body names same Wi-Fi. The onSelect lambda is remembered and keyed on
    // actions and onDismiss, and it applies the method before dismissing.
    ChoiceSheet(
        title = stringResource(R.string.carlink_home_network_sheet_title),
        body = stringResource(R.string.carlink_home_network_sheet_now, activeLabel),
        nextConnection = true,
        options = ConnectionMethod.entries.map { m ->
            Preset(
                value = m,
                title = connectionMethodLabel(m),
                caption = stringResource(
                    when (m) {
                        // Rows follow ConnectionMethod.entries order, and this exhaustive when
                        // needs a detail string for any new method.
                        ConnectionMethod.AUTOMATIC -> R.string.carlink_settings_method_auto_detail
                        ConnectionMethod.SAME_WIFI -> R.string.carlink_settings_method_same_wifi_detail
                        ConnectionMethod.CAR_HOTSPOT -> R.string.carlink_settings_method_hotspot_detail
                        ConnectionMethod.WIFI_DIRECT -> R.string.carlink_settings_method_direct_detail
                        ConnectionMethod.HEADUNIT_SERVER -> R.string.carlink_settings_method_server_detail
                    },
                ),
                icon = methodIcon(m),
            )
        },
        selected = ui.network?.method ?: ConnectionMethod.AUTOMATIC,
        onSelect = remember(actions, onDismiss) {
            { m: ConnectionMethod -> actions.setConnectionMethod(m); onDismiss() }
        },
        onDismiss = onDismiss,
    )
}
