/*
 * Lays out the setup screen's pairing buttons in a wrapping row, choosing button style and order
 * by whether isCar() holds, and adding a fix button only when a failed session yields one.
 */
package com.privinor.app.ui.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.home.oneTapFix
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.IconTile
import com.privinor.app.ui.premium.IonButton
import com.privinor.app.ui.settings.isCar
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.core.LinkProblem
import com.privinor.core.core.LinkStage
import com.privinor.core.core.LinkState

/** Pairing actions: the scan action plus, for a failed link with a known
 *  problem, a one-tap fix button. */
@Composable
private fun PairActions(ui: SetupUi, actions: SetupActions) {
    val dimens = CarLinkTokens.dimens
    val session = sessionOf(ui)
    // With no session, or a session in any stage other than FAILED, knownProblem is never called
    // and problem stays null.
    val problem = (session?.takeIf { it.stage == LinkStage.FAILED })?.let { knownProblem(it) }
    // fix is used as a pair: first is the button label, second its click handler.
    val fix = oneTapFix(problem)
    // The same targetGap is used on both axes, so buttons that wrap onto a new line keep the same
    // spacing as those side by side.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(dimens.targetGap),
        verticalArrangement = Arrangement.spacedBy(dimens.targetGap),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        // When isCar() holds, the fix comes before scan and scan has no enabled check.
        if (isCar()) {
            if (fix != null) IonButton(fix.first, onClick = fix.second, leadingIcon = R.drawable.carlink_ic_refresh)
            GlassButton(stringResource(R.string.carlink_setup_scan), onClick = actions::scanDevices, leadingIcon = R.drawable.carlink_ic_search)
        } else {
            // Off the car path, scan is disabled whenever ui.canScanWired is false, and any fix
            // button follows it.
            GhostButton(stringResource(R.string.carlink_setup_scan), onClick = actions::scanDevices, enabled = ui.canScanWired, leadingIcon = R.drawable.carlink_ic_search)
            if (fix != null) IonButton(fix.first, onClick = fix.second, leadingIcon = R.drawable.carlink_ic_refresh)
        }
    }
}
