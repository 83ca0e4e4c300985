package com.privinor.app.ui.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.components.isolate
import com.privinor.app.ui.components.phoneIcon
import com.privinor.app.ui.home.NoticeLine
import com.privinor.app.ui.home.noticeIcon
import com.privinor.app.ui.home.noticeText
import com.privinor.app.ui.premium.IconTile
import com.privinor.app.ui.premium.ProgressLine
import com.privinor.app.ui.settings.isCar
import com.privinor.app.ui.theme.CarLinkExtColors
import com.privinor.core.core.LinkNoticeKind
import com.privinor.core.core.LinkStage
import com.privinor.core.core.LinkState
import com.privinor.core.core.PhoneKind
import com.privinor.core.detect.PairedPhone

// Content of the found-phone card: the phone row and, while linking, the step progress and notice.
@Composable
private fun BoxScope.FoundCardContent(
    phone: PairedPhone?,
    session: LinkState?,
    kind: PhoneKind,
    colors: CarLinkExtColors,
    scheme: ColorScheme,
) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // The row needs at least one name source; a session with no phone name skips straight to
        // the progress line.
        if (phone != null || session?.phoneName != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconTile(
                    kind.phoneIcon(),
                    tint = if (kind != PhoneKind.UNKNOWN) colors.success else null,
                    size = if (isCar) 64.dp else 44.dp,
                )
                Spacer(Modifier.width(if (isCar) 20.dp else 14.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    // A blank paired-phone name falls through to the session's name, and then to
                    // an empty string if both are missing.
                    Text(
                        isolate(
                            phone?.name?.takeIf { it.isNotBlank() }
                                ?: session?.phoneName.orEmpty()
                        ),
                        style = MaterialTheme.typography.titleLarge,
                        color = scheme.onSurface,
                    )
                    // UNKNOWN shows no subtitle and an untinted icon.
                    if (kind != PhoneKind.UNKNOWN) {
                        Text(
                            text = stringResource(
                                when (kind) {
                                    // Every known kind other than IPHONE gets the Android label.
                                    PhoneKind.IPHONE -> R.string.carlink_setup_pair_found_iphone
                                    else -> R.string.carlink_setup_pair_found_android
                                },
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.success,
                        )
                    }
                }
            }
        }
        if (session != null) {
            Spacer(Modifier.height(if (isCar) 24.dp else 16.dp))
            val failed = session.stage == LinkStage.FAILED
            // CONNECTED maps to 4, one past the last step index, so all four steps count as done.
            // Any other stage uses step - 1 clamped to 0..3: step 1 gives 0, step 0 gives 0, step
            // 9 gives 3.
            val active = when (session.stage) {
                LinkStage.CONNECTED -> 4
                else -> (session.step - 1).coerceIn(0, 3)
            }
            ProgressLine(
                steps = stepNames(),
                active = active,
                failed = failed,
                notAnswering = session.notice?.kind == LinkNoticeKind.NOT_ANSWERING,
            )
            // The spacer is added only when there is notice text, so no gap is left without it.
            noticeText(session)?.let {
                Spacer(Modifier.height(if (isCar) 18.dp else 12.dp))
                NoticeLine(it, session.noticeIcon())
            }
        }
    }
}

/**
 * The order and count here must match the active index above: four names, indices 0..3, with 4
 * meaning complete.
 */
@Composable
private fun stepNames(): List<String> = listOf(
    stringResource(R.string.carlink_home_step_reaching),
    stringResource(R.string.carlink_home_step_answered),
    stringResource(R.string.carlink_home_step_linking),
    stringResource(R.string.carlink_home_step_picture),
)
