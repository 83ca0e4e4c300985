package com.privinor.app.ui.home

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.privinor.app.ui.premium.Atmosphere
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.UiProfile

@Composable
private fun modeColor(mode: HomeMode): Color = when (mode) {
    HomeMode.CONNECTING, HomeMode.READY_PHONE, HomeMode.CABLE_ONLY -> MaterialTheme.colorScheme.primary
    HomeMode.CONNECTED           -> CarLinkTokens.colors.success
    HomeMode.FAILED              -> MaterialTheme.colorScheme.error
    HomeMode.PERMISSION, HomeMode.BLUETOOTH_OFF, HomeMode.NOT_ANSWERING -> CarLinkTokens.colors.warning
    HomeMode.READY_EMPTY         -> MaterialTheme.colorScheme.onSurfaceVariant
}

@Composable
fun HomeContent(ui: HomeUi, actions: HomeActions) {
    // Saveable, so an open sheet stays open across configuration changes.
    var phonesOpen by rememberSaveable { mutableStateOf(false) }
    var networkOpen by rememberSaveable { mutableStateOf(false) }
    // Remembered so each recomposition passes the same lambda instance.
    val onPhones = remember { { phonesOpen = true } }
    val onNetwork = remember { { networkOpen = true } }

    HomeStageScreen(ui, actions, onPhones, onNetwork)

    if (phonesOpen) {
        val onClose = remember { { phonesOpen = false } }
        PhonesSheet(ui, actions, onClose)
    }
    if (networkOpen) {
        val onClose = remember { { networkOpen = false } }
        NetworkSheet(ui, actions, onClose)
    }
}

@Composable
private fun HomeStageScreen(
    ui: HomeUi,
    actions: HomeActions,
    onPhones: () -> Unit,
    onNetwork: () -> Unit,
) {
    val mode = homeMode(ui.home, ui.permissionsNeeded, ui.cableOnly, ui.bluetoothViaModule)
    val layout = CarLinkTokens.layout
    val dimens = CarLinkTokens.dimens
    val car = CarLinkTokens.profile == UiProfile.CAR
    // Dark-vs-light by the theme's own background luminance.
    val bg = MaterialTheme.colorScheme.background
    // Averaging the three channels: a background of (0.1, 0.1, 0.2) gives 0.13, so it counts as
    // dark and the halo gets alpha 0.85.
    val darkInstrument = (bg.red + bg.green + bg.blue) / 3f < 0.5f
    val phaseColor = modeColor(mode)
    val lightAlpha = if (darkInstrument) 0.85f else 0.6f
    // The dial's spot; null keeps the halo at its fallback centre.
    val dialSpot = remember { mutableStateOf<DialSpot?>(null) }
    val stateTint = when (mode) {
        HomeMode.READY_EMPTY ->
            MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)
        else -> phaseColor
    }
    // Fallback halo centre when no dial spot is known.
    val heroCenter = if (layout.isLandscape) Offset(0.72f, 0.45f) else Offset(0.5f, 0.30f)
    // A failed connection dims the halo.
    val stageTint = stateTint.copy(alpha = stateTint.alpha * lightAlpha * (if (mode == HomeMode.FAILED) 0.55f else 1f))
    val spot = dialSpot.value
    val blurCenter = spot?.center ?: heroCenter
    // Stays null until a spot is known, so the halo keeps its default radius.
    val blurRadius = spot?.radius?.let { it * 2.1f }
    val blob = dialSpot.value
    // The second blob sits 0.35 above the first. In portrait with no spot that is (0.5, -0.05), so
    // y may fall below zero.
    val tropicalBlob = blob?.center?.let { Offset(it.x, it.y - 0.35f) } ?: Offset(heroCenter.x, heroCenter.y - 0.35f)
    Atmosphere(
        modifier = Modifier.fillMaxSize(),
        blobTint = stageTint,
        blobCenter = blurCenter,
        blob2Center = tropicalBlob,
        blurRadius = blurRadius,
        tethered = true,
    ) {
        homeStageContent(
            scope = this,
            onPhones = onPhones,
            actions = actions,
            layout = layout,
            dimens = dimens,
            onNetwork = onNetwork,
            car = car,
            mode = mode,
            ui = ui,
            spot = dialSpot,
        )
    }
}
