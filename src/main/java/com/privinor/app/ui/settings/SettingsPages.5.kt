package com.privinor.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.premium.IonButton
import com.privinor.app.ui.theme.CarLinkExtColors
import com.privinor.app.ui.theme.CarLinkTokens

// Content of the paused card inside a BoxWithConstraints; on narrow widths the resume button
// is stacked below the text instead of sitting beside it.
@Composable
private fun BoxWithConstraintsScope.pausedCardContent(
    onResume: () -> Unit,
    colors: CarLinkExtColors,
) {
    // maxWidth comes from the enclosing BoxWithConstraints, so this recomposes as the card width
    // changes; exactly 480.dp still counts as wide and keeps the button inline.
    val stacked = maxWidth < 480.dp
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The status dot and its gap grow when isCar() is true (14 and 20 dp instead of 10 and
            // 14).
            Box(
                modifier = Modifier
                    .size(if (isCar()) 14.dp else 10.dp)
                    .clip(CircleShape)
                    .background(colors.warning)
            )
            Spacer(Modifier.width(if (isCar()) 20.dp else 14.dp))
            // Weight 1f gives the text all width left over after the dot and the inline button, so
            // long text wraps instead of pushing the button out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.carlink_settings_paused_title),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    stringResource(R.string.carlink_settings_paused_body),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // This and the stacked branch below are mutually exclusive, so the resume button is
            // always drawn exactly once.
            if (!stacked) {
                Spacer(Modifier.width(CarLinkTokens.dimens.gutter))
                IonButton(
                    text = stringResource(R.string.carlink_settings_resume),
                    onClick = onResume,
                    icon = R.drawable.carlink_ic_play_arrow_filled
                )
            }
        }
        if (stacked) {
            Spacer(Modifier.height(CarLinkTokens.dimens.gutter))
            IonButton(
                text = stringResource(R.string.carlink_settings_resume),
                onClick = onResume,
                icon = R.drawable.carlink_ic_play_arrow_filled
            )
        }
    }
}
