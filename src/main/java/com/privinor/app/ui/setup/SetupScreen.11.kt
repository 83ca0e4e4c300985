package com.privinor.app.ui.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.settings.GlassGroup
import com.privinor.app.ui.settings.GroupDivider
import com.privinor.app.ui.settings.SettingsRow
import com.privinor.app.ui.settings.Tag
import com.privinor.app.ui.settings.isCar
import com.privinor.app.ui.theme.CarLinkTokens

@Composable
private fun planCardContent(rows: List<Triple<Int, Int, Int>>, scope: ColumnScope) {
    // Each triple is read as title string id, subtitle string id, then icon resource.
    rows.forEachIndexed { i, (titleId, subId, iconRes) ->
        if (i > 0) GroupDivider()
        SettingsRow(
            title = stringResource(titleId),
            subtitle = stringResource(subId),
            iconRes = iconRes,
        ) {
            // The badge is 1-based, so the first row shows 1.
            StepNumber(n = i + 1)
        }
    }
}

@Composable
private fun StepNumber(n: Int) {
    val scheme = MaterialTheme.colorScheme
    // The badge is drawn larger on a car display.
    val size = if (isCar()) 48.dp else 34.dp
    Box(
        modifier =
            Modifier
                .size(size)
                .clip(CircleShape)
                .background(scheme.primary.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(n.toString(), style = MaterialTheme.typography.titleMedium, color = scheme.primary)
    }
}

// ── Permissions list ──────────────────────────────────────────────────────

@Composable
private fun PermissionList(ui: SetupUi, actions: SetupActions) {
    val colors = CarLinkTokens.colors
    val scheme = MaterialTheme.colorScheme
    GlassGroup {
        ui.permissions.forEachIndexed { i, p ->
            if (i > 0) GroupDivider()
            SettingsRow(
                title = stringResource(p.item.title),
                subtitle = stringResource(p.item.purpose),
                iconRes = p.item.icon,
                onClick = if (p.granted) null else ({ actions.allow(p.item) }),   // clickable only while not granted
                role = Role.Button,
                titleLeading = when {
                    // A granted row shows no tag whatever its need level, so the tag disappears
                    // once permission is given.
                    p.granted -> null
                    p.item.need == Need.RECOMMENDED ->
                        ({ Tag(stringResource(R.string.carlink_setup_permission_recommended), scheme.primary) })
                    p.item.need == Need.OPTIONAL ->
                        ({ Tag(stringResource(R.string.carlink_setup_permission_optional), scheme.onSurfaceVariant) })
                    else -> null
                },
            ) {
                permissionRowContent(p, scheme, colors)
            }
        }
    }
}
