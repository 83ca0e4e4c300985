package com.privinor.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.privinor.app.R
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.IonButton
import com.privinor.app.ui.theme.CarLinkDimens

// Content of the time picker sheet: a large clock readout, earlier and later
// step buttons, a grid of preset times and a done button.
@Composable
internal fun ColumnScope.TimeSheetContent(
    minute: Int,
    onChange: (Int) -> Unit,
    presets: List<Int>,
    title: String,
    dimens: CarLinkDimens,
    onDismiss: () -> Unit,
) {
    SheetTitle(title, null, false)
    Text(
        clockText(minute),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.displayLarge,
    )
    Spacer(Modifier.height(dimens.gutter))
    Row(
        horizontalArrangement = Arrangement.spacedBy(dimens.targetGap),
    ) {
        // Each step moves 15 minutes and goes through wrap, so it crosses midnight instead of
        // leaving the day. For example, 5 earlier gives -10, which wrap turns into 1430.
        GlassButton(
            label = stringResource(R.string.carlink_settings_time_earlier),
            onClick = { onChange(wrap(minute - 15)) },
            leadingRes = R.drawable.carlink_ic_expand_more,
        )
        // 1435 later gives 10 rather than 1450.
        GlassButton(
            label = stringResource(R.string.carlink_settings_time_later),
            onClick = { onChange(wrap(minute + 15)) },
            leadingRes = R.drawable.carlink_ic_expand_less,
        )
    }
    Spacer(Modifier.height(dimens.gutter * 1.5f))
    // Preset labels use the same clockText formatting as the large readout.
    PresetGrid(presets.map { Preset(it, clockText(it)) }, minute, onChange)
    Spacer(Modifier.height(dimens.gutter * 1.5f))
    // Done only dismisses, since every step or preset tap has already reported its value through
    // onChange.
    IonButton(
        label = stringResource(R.string.carlink_settings_done),
        onClick = onDismiss,
        leadingRes = R.drawable.carlink_ic_check,
    )
}

// Keeps a minute-of-day value within 0 until 1440, wrapping around midnight.
private fun wrap(minute: Int): Int = ((minute % 1440) + 1440) % 1440
