package com.privinor.app.ui.setup

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.dp
import com.privinor.app.ui.premium.TellTale
import com.privinor.app.ui.settings.CarBrandNote
import com.privinor.app.ui.settings.isCar
import com.privinor.app.ui.theme.CarLinkTokens

// Draws the copy block of the setup step: eyebrow, title, optional body, and the
// extra content that belongs to the current step, if it has any.
@Composable
private fun StepCopy(
    ui: SetupUi,
    actions: SetupActions,
) {
    val scheme = MaterialTheme.colorScheme
    val dimens = CarLinkTokens.dimens
    val copy = copyOf(ui)

    TellTale(copy.eyebrow, copy.color)
    // Car displays get larger spacing than phones throughout this block.
    Spacer(Modifier.height(if (isCar()) 28.dp else 18.dp))
    // Titles over 20 characters drop to displaySmall so they fit; a 21-character title already
    // takes the smaller style.
    val longTitle = copy.title.length > 20
    Text(
        text = copy.title,
        style =
            (if (longTitle) MaterialTheme.typography.displaySmall else MaterialTheme.typography.displayMedium)
                .copy(lineBreak = LineBreak.Heading),
        color = scheme.onSurface,
        modifier =
            Modifier.semantics {
                heading()
                // Polite makes screen readers announce the new title when the step changes,
                // without interrupting speech already in progress.
                liveRegion = LiveRegionMode.Polite
            },
    )
    if (copy.body != null) {
        Spacer(Modifier.height(if (isCar()) 16.dp else 10.dp))
        Text(
            text = copy.body,
            color = scheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge.copy(lineBreak = LineBreak.Paragraph),
            modifier = Modifier.widthIn(max = if (isCar()) 760.dp else 520.dp),
        )
    }

    // Only PERMISSIONS, CAR and PAIR carry extra content; every other step yields null.
    val extra: (@Composable () -> Unit)? =
        when (ui.step) {
            SetupStep.PERMISSIONS -> { { PermissionSummary(ui, actions) } }
            SetupStep.CAR -> {
                {
                    Column {
                        CarBrandNote(ui.carBrand, ui.detectedBrand, true)
                    }
                }
            }
            SetupStep.PAIR -> { { PairActions(ui, actions) } }
            else -> null
        }
    // The spacer sits inside the check so steps without extra content end at the body with no
    // trailing gap.
    if (extra != null) {
        Spacer(Modifier.height(dimens.gutter * 1.5f))
        extra()
    }
}
