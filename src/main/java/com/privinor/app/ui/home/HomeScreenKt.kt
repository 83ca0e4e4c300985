package com.privinor.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.components.CarLinkMark
import com.privinor.app.ui.components.engineName
import com.privinor.app.ui.premium.DialReading
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.LinkDial
import com.privinor.app.ui.premium.RoundGlassIconButton
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.UiProfile
import com.privinor.app.ui.theme.WidthClass
import com.privinor.core.core.Engine
import com.privinor.core.core.LinkState
import com.privinor.core.core.PhoneKind

@Composable
private fun TopBar(onPhones: () -> Unit, onSettings: () -> Unit) {
    val dims = CarLinkTokens.dimens
    val car = CarLinkTokens.profile == UiProfile.CAR
    val gutter =
        if (CarLinkTokens.layout.width == WidthClass.COMPACT) dims.compactMargin
        else dims.screenMargin
    Row(
        Modifier
            .fillMaxWidth()
            .height(dims.topBar + if (car) 8.dp else 0.dp)
            .padding(horizontal = gutter),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CarLinkMark(Modifier.size(if (car) 34.dp else 24.dp))
        Spacer(Modifier.width(if (car) 16.dp else 12.dp))
        Text(
            stringResource(R.string.app_name),
            Modifier.weight(1f).semantics { heading() },
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium,
        )
        GlassButton(
            stringResource(R.string.carlink_choose_phone),
            onClick = onPhones,
        )
        Spacer(Modifier.width(dims.targetGap))
        RoundGlassIconButton(
            R.drawable.carlink_ic_settings,
            stringResource(R.string.carlink_home_settings),
            onClick = onSettings,
        )
    }
}

/** Maps link.step onto the dial's zero-based active step (0..3). */
private fun activeStep(link: LinkState): Int = when {
    // Step 0, 1 and any lower value share index 0, and every step from 4 up maps to 3, so the
    // result always stays within 0..3. For example, step 2 gives index 1, which is the "answered"
    // label.
    link.step <= 1 -> 0
    link.step == 2 -> 1
    link.step == 3 -> 2
    else -> 3
}

/**
 * The order must follow activeStep: index i names dial step i. The four entries match totalSteps =
 * 4, so that indexing never goes out of bounds.
 */
@Composable
private fun stepNames(): List<String> = listOf(
    stringResource(R.string.carlink_home_step_reaching),
    stringResource(R.string.carlink_home_step_answered),
    stringResource(R.string.carlink_home_step_linking),
    stringResource(R.string.carlink_home_step_picture),
)

@Composable
private fun HomeDial(mode: HomeMode, ui: HomeUi, modifier: Modifier) {
    val scheme = MaterialTheme.colorScheme
    val colors = CarLinkTokens.colors
    val link = ui.home.link
    val color = modeColor(mode)
    val reading =
        when (mode) {
            HomeMode.CONNECTED -> DialReading(color, progress = 1f)
            HomeMode.CONNECTING ->
                DialReading(
                    color,
                    totalSteps = 4,
                    activeStep = activeStep(link),
                )
            HomeMode.READY_PHONE -> DialReading(color, solidRing = true)
            HomeMode.FAILED -> DialReading(color, progress = 1f, attention = true)
            // The phone has not answered yet, so the dial stays on the first step and runs
            // indeterminate instead of showing real progress.
            HomeMode.NOT_ANSWERING -> DialReading(color, totalSteps = 4, activeStep = 0, indeterminate = true)
            else -> DialReading(color)
        }
    val kind =
        when (link.engine) {
            Engine.CARPLAY -> PhoneKind.IPHONE
            Engine.ANDROID_AUTO -> PhoneKind.ANDROID
            null -> ui.home.defaultPhone?.kind ?: PhoneKind.UNKNOWN
        }
    // Uses the live engine first and then the default phone's engine. When neither is known this
    // is null and the dial shows no title.
    val primaryText = link.engine?.let { engineName(it) } ?: ui.home.defaultPhone?.kind?.engine?.let { engineName(it) }

    LinkDial(reading, modifier) {
        BoxWithConstraints(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
            propagateMinConstraints = false,
        ) {
            // Engine name, with the current step underneath while connecting.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                primaryText?.let {
                    Text(
                        it,
                        color = scheme.onSurface,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
                if (mode == HomeMode.CONNECTING) {
                    // activeStep always returns 0..3, which keeps this index within the four
                    // names.
                    Text(
                        stepNames()[activeStep(link)],
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
