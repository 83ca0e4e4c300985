/*
 * Renders the diagnostics card that summarizes connection health for each known phone, built from
 * a list of PhoneHealth records. PhonesHealthCard picks the empty state or up to four per-phone
 * blocks. Each block combines a success ring, attempt counts, two stat tiles and up to three
 * recent problems. Helpers turn raw keys into labels: path keys, problem kinds and timestamps
 * become localized text. One `now` value is passed from the card down to every problem time, so
 * all rows in a render are measured against the same moment. A sample data builder feeds previews.
 */
package com.privinor.app.ui.diagnostics

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.components.StatGrid
import com.privinor.app.ui.components.engineName
import com.privinor.app.ui.components.isolate
import com.privinor.app.ui.home.secondsText
import com.privinor.app.ui.premium.Eyebrow
import com.privinor.app.ui.premium.wirelessPathName
import com.privinor.app.ui.settings.GlassGroup
import com.privinor.app.ui.settings.GroupDivider
import com.privinor.app.ui.settings.RowGlyph
import com.privinor.app.ui.settings.isCar
import com.privinor.app.ui.settings.rowPadding
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.connection.AttemptOutcome
import com.privinor.core.connection.PathHealth
import com.privinor.core.connection.PhoneHealth
import com.privinor.core.connection.ProblemRecord
import com.privinor.core.connection.ProgressStage
import com.privinor.core.core.Engine
import com.privinor.core.settings.WirelessPath
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Most phones shown in the card. */
private const val MAX_PHONES = 4

/** Most recent problems shown per phone. */
private const val MAX_PROBLEMS = 3

/**
 * Phone health card: one block per phone (at most [MAX_PHONES]) with a [RateGauge] success ring,
 * attempt counts, typical time, best path and recent problems; an empty state when no phone is known.
 */
@Composable
fun PhonesHealthCard(health: List<PhoneHealth>, now: Long = System.currentTimeMillis()) {
    // The header string comes from PhoneHealthCardSingletons, so the group title is built once
    // rather than per composition.
    GlassGroup(
        title = PhoneHealthCardSingletons.phonesHeader,
    ) {
        // An empty list shows a single explanatory row instead of blocks, so the card never
        // renders with only a title.
        if (health.isEmpty()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = rowPadding,
                        top = 12.dp,
                        end = rowPadding,
                        bottom = rowPadding,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RowGlyph(R.drawable.carlink_ic_schedule, MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(if (isCar()) 24.dp else 16.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.carlink_diag_phones_empty_title),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        stringResource(R.string.carlink_diag_phones_empty_body),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        } else {
            // Phones are shown in the order the list arrives; anything past the fourth is dropped
            // silently. A divider goes between blocks only, never before the first.
            health.take(MAX_PHONES).forEachIndexed { index, phone ->
                if (index > 0) GroupDivider()
                PhoneHealthBlock(phone, now)
            }
        }
    }
}

/** One phone's block: gauge, name and attempts, typical / best path stat tiles, then recent problems. */
@Composable
private fun PhoneHealthBlock(phone: PhoneHealth, now: Long) {
    val scheme = MaterialTheme.colorScheme
    val c = CarLinkTokens.colors
    val gap = CarLinkTokens.dimens.targetGap
    Column(
        Modifier
            .fillMaxWidth()
            .padding(
                start = rowPadding,
                top = if (isCar()) 20.dp else 14.dp,
                end = rowPadding,
                bottom = if (isCar()) 28.dp else 18.dp,
            ),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null successRate is passed through, and the gauge then draws only its track with
            // the "none" label.
            RateGauge(phone.successRate, ringSize = if (isCar()) 104.dp else 68.dp)
            Spacer(Modifier.width(if (isCar()) 24.dp else 16.dp))
            Column(Modifier.weight(1f)) {
                // A null phoneName falls back to the localized unnamed label. The text may wrap to
                // two lines before it is cut.
                Text(
                    isolate(phone.phoneName ?: stringResource(R.string.carlink_diag_phone_unnamed)),
                    color = scheme.onSurface,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 2,
                )
                Spacer(Modifier.height(4.dp))
                // The format string receives the engine name, then successes, then attempts, in
                // that order. For example, 12 and 13 fill the successes and attempts slots.
                Text(
                    stringResource(
                        R.string.carlink_diag_phone_attempts,
                        engineName(phone.engine),
                        phone.successes,
                        phone.attempts,
                    ),
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // The vertical gaps scale from the theme's targetGap, so the car and phone layouts keep
        // the same proportions.
        Spacer(Modifier.height(gap * 1.5f))
        // Each stat is a label-to-value pair. A missing median or best path shows "not yet" rather
        // than being omitted, so the grid always has two tiles.
        val stats =
            listOf(
                stringResource(R.string.carlink_diag_phone_typical) to
                    (phone.medianTimeToPictureMillis?.let { secondsText(it) }
                        ?: stringResource(R.string.carlink_diag_phone_not_yet)),
                stringResource(R.string.carlink_diag_phone_best) to
                    (phone.bestPath?.pathLabel()
                        ?: stringResource(R.string.carlink_diag_phone_not_yet)),
            )
        // StatGrid is given only the count and an index-based builder, so the `stats` list must
        // stay in scope and its order decides the tile order.
        StatGrid(
            stats.size,
            minTileWidth = if (isCar()) 220.dp else 140.dp,
        ) { i, m -> StatTile(stats[i].first, stats[i].second, m, maxLines = 2) }

        Spacer(Modifier.height(gap * 1.5f))
        Eyebrow(stringResource(R.string.carlink_diag_phone_problems))
        Spacer(Modifier.height(if (isCar()) 12.dp else 8.dp))
        // lastProblems is taken in the order supplied, and only its first three entries are shown.
        val problems = phone.lastProblems.take(MAX_PROBLEMS)
        // With no problems, a single row without a time column is shown, using the success color
        // to read as a positive state.
        if (problems.isEmpty()) {
            ProblemLine(null, stringResource(R.string.carlink_diag_phone_no_problems), c.success)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(if (isCar()) 10.dp else 6.dp)) {
                // Each row shows its time relative to `now`, the problem name and the path label.
                // Kinds beginning with "STALL_" get the warning dot; every other kind gets the
                // error dot.
                problems.forEach { record ->
                    ProblemLine(
                        time = problemTime(record.atMillis, now),
                        text =
                            stringResource(
                                R.string.carlink_diag_phone_problem_on,
                                problemName(record),
                                record.path.pathLabel(),
                            ),
                        dot = if (record.kind.startsWith("STALL_")) c.warning else scheme.error,
                    )
                }
            }
        }
    }
}

/** A problem row: colored dot, optional time column, and text. */
@Composable
private fun ProblemLine(time: String?, text: String, dot: Color) {
    val scheme = MaterialTheme.colorScheme
    Row(verticalAlignment = Alignment.Top) {
        // The top padding nudges the dot down so it lines up with the first text line, since the
        // row aligns to the top for wrapped text.
        Box(
            Modifier
                .padding(top = if (isCar()) 12.dp else 7.dp)
                .size(if (isCar()) 10.dp else 7.dp)
                .clip(CircleShape)
                .background(dot),
        )
        Spacer(Modifier.width(if (isCar()) 16.dp else 12.dp))
        // The time column has a fixed width and uses tabular figures, so the problem texts start
        // at the same x position on every row that has a time.
        if (time != null) {
            Text(
                time,
                Modifier.width(if (isCar()) 200.dp else 128.dp),
                color = CarLinkTokens.colors.onSurfaceTertiary,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium.merge(TextStyle(fontFeatureSettings = "tnum")),
            )
        }
        Text(
            text,
            Modifier.weight(1f),
            color = scheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Center-percent success ring: 270° track + a fill arc colored by success, warning or error. */
@Composable
private fun RateGauge(rate: Float?, ringSize: Dp) {
    val c = CarLinkTokens.colors
    val scheme = MaterialTheme.colorScheme
    // The thresholds are inclusive: 0.8 and above is success, 0.5 up to 0.8 is warning, and
    // anything lower is error. For example, 12/13 ≈ 0.923 is success, while 0.5 exactly is
    // warning.
    val color =
        when {
            rate == null -> scheme.onSurfaceVariant
            rate >= 0.8f -> c.success
            rate >= 0.5f -> c.warning
            else -> scheme.error
        }
    // The percentage is rounded rather than truncated: 0.923 × 100 = 92.3 gives 92, and 0.995
    // gives 100.
    val percent = rate?.let { Math.round(it * 100) }
    val a11y = percent?.let { stringResource(R.string.carlink_diag_phone_rate_description, it) }
    val track = scheme.onSurface.copy(alpha = 0.1f)
    // The content description is set only when a rate exists, so a null rate leaves no rate
    // description on the box.
    Box(Modifier.size(ringSize).semantics { a11y?.let { contentDescription = it } }, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The stroke width is 8.5% of the smaller side. The arc is inset by half a stroke and
            // shrunk by a full stroke, so the thick line stays inside the canvas.
            val stroke = size.minDimension * 0.085f
            val inset = stroke / 2f
            val arcSize = Size(size.width - stroke, size.height - stroke)
            // In Compose, angles run clockwise from 3 o'clock. Starting at 135° and sweeping 270°
            // draws from lower-left over the top to lower-right, leaving the gap at the bottom.
            drawArc(
                track,
                startAngle = 135f,
                sweepAngle = 270f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
            // A zero or null rate skips the fill, so only the track shows. Otherwise the sweep is
            // proportional: a rate of 0.75 sweeps 202.5° of the 270°. Clamping keeps out-of-range
            // values from overdrawing.
            if (rate != null && rate > 0f) {
                drawArc(
                    color,
                    startAngle = 135f,
                    sweepAngle = 270f * rate.coerceIn(0f, 1f),
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = arcSize,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
        // The font size is 22% of the ring size, converted from dp to sp. For a 68dp ring this
        // gives about 15dp.
        Text(
            percent?.let { stringResource(R.string.carlink_diag_phone_rate, it) }
                ?: stringResource(R.string.carlink_diag_phone_rate_none),
            color = scheme.onSurface,
            maxLines = 1,
            style =
                MaterialTheme.typography.titleSmall.merge(
                    TextStyle(
                        fontSize = with(LocalDensity.current) { (ringSize * 0.22f).toSp() },
                        fontFeatureSettings = "tnum",
                    ),
                ),
        )
    }
}

/** Path key → human label: USB is the cable, known wireless paths use their names, else the key itself. */
@Composable
private fun String.pathLabel(): String =
    when {
        // "USB" is checked first because it is not a WirelessPath constant. An unknown key makes
        // valueOf throw, runCatching turns that into null, and the raw key is then shown as is.
        this == "USB" -> stringResource(R.string.carlink_diag_phone_cable)
        else -> (runCatching { WirelessPath.valueOf(this) }.getOrNull()?.let { wirelessPathName(it) } ?: this)
    }

/** A problem record's human name, from its kind. */
@Composable
private fun problemName(record: ProblemRecord): String {
    // Kinds are matched as exact strings. Both the WAITING_FOR_PHONE and PHONE_NOT_ANSWERING stall
    // kinds share the "slow reaching" text. The stallKind(null) kind maps to the overall slow
    // text, and any unlisted kind falls back to "other".
    val kind = record.kind
    return stringResource(
        when {
            kind == "PHONE_DID_NOT_ANSWER" -> R.string.carlink_diag_problem_no_answer
            kind == "BLUETOOTH" -> R.string.carlink_diag_problem_bluetooth
            kind == "EXTERNAL_BLUETOOTH" -> R.string.carlink_diag_problem_external_bt
            kind == "EXTERNAL_MODULE" -> R.string.carlink_diag_problem_external_module
            kind == "PHONE_REFUSED_WIFI" -> R.string.carlink_diag_problem_refused_wifi
            kind == "PHONE_NEVER_REACHED_CAR" -> R.string.carlink_diag_problem_unreached
            kind == "PHONE_WIFI_OFF" -> R.string.carlink_diag_problem_wifi_off
            kind == "LINK_TOO_WEAK" -> R.string.carlink_diag_problem_dropped
            kind == "WIFI_SETUP_FAILED" -> R.string.carlink_diag_problem_wifi_setup
            kind == "USB" -> R.string.carlink_diag_problem_usb
            kind == "HEAD_UNIT_WIFI_OFF" -> R.string.carlink_home_error_wifi_off_title
            kind == "HEAD_UNIT_LOCATION_OFF" -> R.string.carlink_home_error_location_off_title
            kind == "HEAD_UNIT_BLUETOOTH_OFF" -> R.string.carlink_home_error_bt_off_title
            kind == "BLOCKED" -> R.string.carlink_diag_problem_blocked
            kind == "AUTHENTICATION" -> R.string.carlink_diag_problem_auth
            kind == "ENGINE" -> R.string.carlink_diag_problem_engine
            kind == AttemptOutcome.stallKind(ProgressStage.WAITING_FOR_PHONE) ->
                R.string.carlink_diag_problem_slow_reaching
            kind == AttemptOutcome.stallKind(ProgressStage.PHONE_NOT_ANSWERING) ->
                R.string.carlink_diag_problem_slow_reaching
            kind == AttemptOutcome.stallKind(ProgressStage.HANDSHAKE) ->
                R.string.carlink_diag_problem_slow_handshake
            kind == AttemptOutcome.stallKind(ProgressStage.JOINING_WIFI) ->
                R.string.carlink_diag_problem_slow_linking
            kind == AttemptOutcome.stallKind(ProgressStage.STARTING_PROJECTION) ->
                R.string.carlink_diag_problem_slow_picture
            kind == AttemptOutcome.stallKind(null) -> R.string.carlink_diag_problem_slow_total
            else -> R.string.carlink_diag_problem_other
        },
    )
}

/** When a problem happened: the clock time today, "yesterday" with the clock, else date and clock. */
@Composable
private fun problemTime(at: Long, now: Long): String {
    // Both calendars use the device's default time zone, so "today" and "yesterday" follow local
    // midnight, not UTC days.
    val today = Calendar.getInstance().apply { timeInMillis = now }
    val day = Calendar.getInstance().apply { timeInMillis = at }
    // The 24-hour clock string is formatted once and reused by both the today and yesterday
    // branches.
    val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(at))
    return when {
        sameDay(today, day) -> time
        // apply mutates `today` in place, which is safe only because the same-day check above has
        // already used it. Adding to DAY_OF_YEAR also rolls the year: with now on 1 January, a
        // time on 31 December counts as yesterday.
        sameDay(today.apply { add(Calendar.DAY_OF_YEAR, -1) }, day) ->
            stringResource(R.string.carlink_diag_time_yesterday, time)
        else -> SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(Date(at))
    }
}

/**
 * Days are compared by year plus day of year, so the same date in different years never matches.
 */
private fun sameDay(a: Calendar, b: Calendar) =
    a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
        a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

/** Sample phone health for previews. */
fun previewHealth(now: Long = System.currentTimeMillis()): List<PhoneHealth> {
    // Sample path entries for the first phone. The first path's 17_400 matches that phone's median
    // time, keeping the preview consistent.
    val paths =
        listOf(
            PathHealth("WIFI_DIRECT", 11, 11, 17_400, true),
            PathHealth("CAR_HOTSPOT", 2, 1, 21_000, false),
        )
    // Shows 12 of 13 attempts with a rate of 12f / 13f, so the gauge lands in the success band at
    // 92%. The three problems sit 25 minutes, 26 hours and four days before `now`, which typically
    // exercises the today, yesterday and dated time formats. The first one is a stall kind, so it
    // gets the warning dot.
    val carplay =
        PhoneHealth(
            "CARPLAY:AA:BB:CC:00:00:01",
            Engine.CARPLAY,
            "Alex\u2019s iPhone",
            13,
            12,
            12f / 13f,
            17_400,
            "WIFI_DIRECT",
            paths,
            listOf(
                ProblemRecord(now - 25 * 60_000, "WIFI_DIRECT", ProgressStage.JOINING_WIFI, AttemptOutcome.stallKind(ProgressStage.JOINING_WIFI), null),
                ProblemRecord(now - 26 * 3_600_000L, "CAR_HOTSPOT", ProgressStage.JOINING_WIFI, "PHONE_NEVER_REACHED_CAR", null),
                ProblemRecord(now - 4 * 86_400_000L, "WIFI_DIRECT", ProgressStage.WAITING_FOR_PHONE, "PHONE_DID_NOT_ANSWER", null),
            ),
        )
    // A cable-only phone with a perfect rate and no problems. It previews the full ring, the "USB"
    // cable label and the no-problems row.
    val cable =
        PhoneHealth(
            "ANDROID_AUTO:usb:pixel 8",
            Engine.ANDROID_AUTO,
            "Pixel 8",
            6,
            6,
            1f,
            3_800,
            "USB",
            listOf(PathHealth("USB", 6, 6, 3_800, true)),
            emptyList(),
        )
    return listOf(carplay, cable)
}
