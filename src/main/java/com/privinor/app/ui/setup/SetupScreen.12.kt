package com.privinor.app.ui.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.premium.GlassCard
import com.privinor.app.ui.premium.IconTile
import com.privinor.app.ui.settings.isCar
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.core.Engine
import com.privinor.core.core.LinkState
import com.privinor.core.core.PhoneKind

// ── UI primitives ──────────────────────────────────────────────────────────────

@Composable
private fun LitStatus(text: String, color: Color) {
    // A dot with a translucent halo behind a solid centre.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val size = if (isCar()) 10.dp else 8.dp
        Box(
            modifier = Modifier
                .size(size)
                .drawBehind {
                    // The halo radius is the full minDimension, twice the dot's radius, so it
                    // spills one dot radius past the box (8.dp dot: 16dp halo across). drawBehind
                    // does not clip it. this.size is the draw area, not the dp val above.
                    drawCircle(color.copy(alpha = 0.28f), radius = this.size.minDimension)
                    // Default radius is minDimension / 2, drawn after the halo so the solid centre
                    // sits on top.
                    drawCircle(color)
                },
        )
        // This gap exceeds the halo overflow (4dp phone, 5dp car), so the label stays clear of it.
        Spacer(Modifier.width(if (isCar()) 14.dp else 10.dp))
        // The label uses the high-contrast onSurface colour.
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

@Composable
private fun CableCard() {
    val scheme = MaterialTheme.colorScheme
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(if (isCar()) 36.dp else 24.dp),
    ) {
        // Icon and text are vertically centred in the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconTile(R.drawable.carlink_ic_usb, tint = scheme.primary, size = if (isCar()) 88.dp else 64.dp)
            Spacer(Modifier.width(if (isCar()) 28.dp else 18.dp))
            Text(
                stringResource(R.string.carlink_setup_pair_cable_waiting),
                color = scheme.onSurface,
                style = MaterialTheme.typography.titleLarge,
            )
        }
    }
}

@Composable
private fun FoundCard(ui: SetupUi, session: LinkState?) {
    val scheme = MaterialTheme.colorScheme
    val colors = CarLinkTokens.colors
    val phone = ui.phone
    // Without a detected phone, the kind follows the session's engine.
    val kind = phone?.kind
        ?: when (session?.engine) {
            // This when is an expression and must cover every Engine value and null, so a new
            // engine fails to compile until mapped. A detected phone's kind always wins over the
            // engine.
            Engine.IAP -> PhoneKind.IPHONE
            Engine.AASDK -> PhoneKind.ANDROID
            null -> PhoneKind.UNKNOWN
        }
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(if (isCar()) 32.dp else 20.dp),
    ) {
        foundCardBody(phone, session, kind, colors, scheme, this)
    }
}
