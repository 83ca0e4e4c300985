package com.privinor.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.dp

import com.privinor.app.R
import com.privinor.app.ui.premium.IconTile
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.UiProfile
import com.privinor.core.connection.ConnectionProfiles
import com.privinor.core.connection.PhoneHealth
import com.privinor.core.connection.SessionRequest
import com.privinor.core.core.Engine
import com.privinor.core.core.LinkNoticeKind
import com.privinor.core.core.LinkProblem
import com.privinor.core.core.LinkRecovery
import com.privinor.core.core.LinkState
import com.privinor.core.core.Transport
import com.privinor.core.detect.PairedPhone
import com.privinor.core.settings.WirelessPath

import java.util.Locale

/**
 * A single success on the best path never earns a usual line; at least two are needed.
 */
internal const val MIN_USUAL_SUCCESSES = 2

/**
 * The text for the link's current notice, or null when there is no notice.
 */
@Composable
internal fun noticeText(link: LinkState): String? {
    // With no notice the caller gets null and shows no line.
    val notice = link.notice ?: return null
    // CarPlay notices name an iPhone; every other engine gets the generic phone wording.
    val phone =
        stringResource(
            if (link.engine == Engine.CARPLAY) R.string.carlink_notice_phone_iphone
            else R.string.carlink_notice_phone_other,
        )
    return when (notice.kind) {
        LinkNoticeKind.NOT_ANSWERING -> stringResource(R.string.carlink_notice_not_answering, phone)
        LinkNoticeKind.SLOW ->
            when {
                // Steps of 1 or less mean reaching the phone, 2 the handshake, and 3 linking. On
                // USB, step 3 shares the picture line with steps 4 and above, because there is no
                // radio link to wait for.
                link.step <= 1 -> stringResource(R.string.carlink_notice_slow_reaching, phone)
                link.step == 2 -> stringResource(R.string.carlink_notice_slow_handshake, phone)
                link.step == 3 && link.transport != Transport.USB ->
                    stringResource(R.string.carlink_notice_slow_linking)
                else -> stringResource(R.string.carlink_notice_slow_picture)
            }
        LinkNoticeKind.RECOVERING ->
            when (notice.recovery) {
                LinkRecovery.WAKE_PHONE -> stringResource(R.string.carlink_notice_wake, phone)
                // Cable trouble: a radio retry can't help, so say what is being done instead of "trying again".
                LinkRecovery.RESTART_USB -> stringResource(R.string.carlink_notice_restart_usb)
                // A missing recovery step reads the same as a plain retry.
                null, LinkRecovery.RETRY -> stringResource(R.string.carlink_notice_retry)
                LinkRecovery.FRESH_WIFI_DIRECT -> stringResource(R.string.carlink_notice_fresh_wifi)
                LinkRecovery.TRY_WIFI_DIRECT -> stringResource(R.string.carlink_notice_try_direct)
                LinkRecovery.TRY_CAR_HOTSPOT -> stringResource(R.string.carlink_notice_try_hotspot)
                LinkRecovery.TRY_SAME_WIFI -> stringResource(R.string.carlink_notice_try_same_wifi)
                LinkRecovery.TRY_OTHER_PATH -> stringResource(R.string.carlink_notice_try_other)
                // Asks for the phone to be plugged back in.
                LinkRecovery.REPLUG -> stringResource(R.string.carlink_notice_replug, phone)
            }
        // The line names what went wrong; plain retries without a known reason just say "trying again".
        LinkNoticeKind.RETRYING ->
            when (notice.reason) {
                // The phone never answered over Bluetooth, as opposed to a radio that was merely slow.
                LinkProblem.BLUETOOTH, LinkProblem.PHONE_DID_NOT_ANSWER ->
                    stringResource(R.string.carlink_notice_retry_bluetooth, phone)
                LinkProblem.PHONE_REFUSED_WIFI ->
                    stringResource(R.string.carlink_notice_retry_refused, phone)
                LinkProblem.PHONE_NEVER_REACHED_CAR ->
                    stringResource(R.string.carlink_notice_retry_unreached, phone)
                LinkProblem.LINK_TOO_WEAK -> stringResource(R.string.carlink_notice_retry_dropped)
                LinkProblem.USB -> stringResource(R.string.carlink_notice_retry_usb)
                else -> stringResource(R.string.carlink_notice_retry_plain)
            }
        LinkNoticeKind.NO_PICTURE -> stringResource(R.string.carlink_notice_no_picture)
    }
}

internal fun noticeIcon(link: LinkState): Int {
    // Without a notice the clock glyph is returned, even though noticeText gives no text in that
    // case.
    val notice = link.notice ?: return R.drawable.carlink_ic_schedule
    // The recovery step picks the icon first; the notice kind only matters when there is no
    // recovery step.
    return when (notice.recovery) {
        LinkRecovery.WAKE_PHONE -> R.drawable.carlink_ic_bluetooth_searching
        LinkRecovery.RESTART_USB, LinkRecovery.REPLUG -> R.drawable.carlink_ic_usb
        LinkRecovery.FRESH_WIFI_DIRECT -> R.drawable.carlink_ic_wifi_find
        LinkRecovery.TRY_WIFI_DIRECT -> R.drawable.carlink_ic_p2p
        LinkRecovery.TRY_CAR_HOTSPOT -> R.drawable.carlink_ic_wifi_tethering
        LinkRecovery.TRY_SAME_WIFI -> R.drawable.carlink_ic_wifi
        LinkRecovery.RETRY, LinkRecovery.TRY_OTHER_PATH -> R.drawable.carlink_ic_refresh
        // Without a recovery step, a stalled picture gets the display-settings glyph and a retry a refresh arrow.
        null ->
            when (notice.kind) {
                LinkNoticeKind.NO_PICTURE -> R.drawable.carlink_ic_display_settings
                LinkNoticeKind.RETRYING -> R.drawable.carlink_ic_refresh
                else -> R.drawable.carlink_ic_schedule
            }
    }
}

/**
 * A quiet notice line: a softly warning-tinted pill with an icon tile and the text,
 * announced politely to accessibility services.
 */
@Composable
internal fun NoticeLine(text: String, icon: Int, modifier: Modifier = Modifier) {
    // The car profile widens the cap (760 instead of 520) and enlarges the corners, padding, tile
    // and gap.
    val car = CarLinkTokens.profile == UiProfile.CAR
    val warning = CarLinkTokens.colors.warning
    val shape = RoundedCornerShape(if (car) 26.dp else 20.dp)
    val rowModifier =
        modifier
            .widthIn(max = if (car) 760.dp else 520.dp)
            .clip(shape)
            .background(warning.copy(alpha = 0.08f))
            .border(1.dp, warning.copy(alpha = 0.26f), shape)
            .padding(
                start = if (car) 12.dp else 8.dp,
                top = 6.dp,
                end = if (car) 22.dp else 14.dp,
                bottom = 6.dp,
            )
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite }
    // The tile passes no content description and the row merges its children, so accessibility
    // services announce only the text, as one node.
    Row(modifier = rowModifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Larger tile and spacing on the car profile.
        IconTile(icon, null, warning, if (car) 44.dp else 32.dp)
        Spacer(Modifier.width(if (car) 14.dp else 10.dp))
        Text(
            text = text,
            style = MaterialTheme.typography.titleSmall.copy(lineBreak = LineBreak.Paragraph),
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * Seconds text from milliseconds, e.g. "3.6s".
 */
@Composable
internal fun secondsText(millis: Long): String {
    // Locale.ROOT keeps the decimal point a "." so removeSuffix(".0") matches in any locale.
    // Examples: 3600 gives "3.6", 3000 gives "3", 9960 rounds to "10.0" and shows "10", and 12400
    // shows "12".
    val raw = "%.1f".format(Locale.ROOT, millis / 1000.0).let {
        // Under ten seconds one decimal is shown, dropped when it is ".0"; otherwise whole seconds.
        if (millis < 10_000) it.removeSuffix(".0") else (millis / 1000L).toString()
    }
    return stringResource(R.string.carlink_seconds_short, raw)
}

/**
 * The "usual" line for a phone: its typical time to picture and the path it takes
 * (or the cable). Only shown for values that [usualFor] has already judged trustworthy.
 */
@Composable
internal fun usualText(usual: PhoneUsual): String {
    val seconds = secondsText(usual.millis)
    val via =
        usual.path?.let { path ->
            stringResource(
                R.string.carlink_home_usual_by_path,
                stringResource(
                    when (path) {
                        WirelessPath.WIFI_DIRECT -> R.string.carlink_home_path_direct
                        WirelessPath.CAR_HOTSPOT -> R.string.carlink_home_path_hotspot
                        WirelessPath.SAME_WIFI -> R.string.carlink_home_path_same_wifi
                        WirelessPath.HEADUNIT_SERVER -> R.string.carlink_home_path_server
                    },
                ),
            )
        } ?: stringResource(R.string.carlink_home_usual_by_cable)
    return stringResource(R.string.carlink_home_usual, seconds, via)
}

/**
 * Whether the learned usual earns a line: only for a known phone with a health record, on the
 * record's best path, with a median time to picture and at least [MIN_USUAL_SUCCESSES]
 * successes on that path.
 */
internal fun usualFor(phone: PairedPhone?, health: List<PhoneHealth>): PhoneUsual? {
    val engine = phone?.kind?.engine ?: return null // unknown phone: no engine → no "usual".
    // The key is always built with Transport.WIRELESS, so a record whose best path is the cable is
    // still found under this key.
    val key = ConnectionProfiles.keyOf(SessionRequest(engine, Transport.WIRELESS, phone.address, phone.name))
    // Only the first record with this key is used.
    val record = health.firstOrNull { it.key == key } ?: return null
    // The best path must also appear in the record's path list; if it doesn't, no line is shown.
    val best = record.paths.firstOrNull { it.path == record.bestPath } ?: return null
    // A path without a median time shows no line, whatever its success count.
    val millis = best.medianTimeToPictureMillis ?: return null
    if (best.successes < MIN_USUAL_SUCCESSES) return null
    // "USB" marks a cable path; any other unrecognized path string declines instead of crashing.
    val path =
        if (best.path == "USB") null
        else runCatching { WirelessPath.valueOf(best.path) }.getOrNull() ?: return null
    return PhoneUsual(millis, path)
}
