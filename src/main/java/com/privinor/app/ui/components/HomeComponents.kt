package com.privinor.app.ui.components

import android.os.SystemClock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember

import java.util.Locale

import kotlinx.coroutines.delay

/** Wraps [text] in Unicode first-strong-isolate marks so digits and punctuation render
 *  correctly in mixed LTR/RTL (Hebrew, Arabic) layouts. Use for any inserted number,
 *  bitrate, resolution, or elapsed-time fragment inside a translatable sentence. */
fun isolate(text: String): String = "\u2068$text\u2069"

/** Elapsed-time string. Formats as MM:SS under an hour, H:MM:SS at one hour or more. */
fun formatElapsed(millis: Long): String {
    // Negative input is clamped, so -500 ms reads "00:00".
    val total = (millis / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // Locale.ROOT keeps ASCII digits whatever the device locale. 3_725_000 ms gives "1:02:05";
    // 65_000 ms gives "01:05".
    val body = if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
               else String.format(Locale.ROOT, "%02d:%02d", m, s)
    return ltr(body)
}

/** Wraps [text] in Unicode *left-to-right* isolate marks (U+2066 … U+2069). Use for
 *  time readouts, MM:SS, and other "the facts are LTR even inside an RTL sentence" runs:
 *  without these, digits and ":" can get reordered by the Unicode BiDi algorithm in RTL
 *  layouts. */
fun ltr(text: String): String = "\u2066$text\u2069"

/** Milliseconds elapsed since [since], updated once per second; 0 when [since] is null. */
@Composable
fun rememberElapsedMillis(since: Long?): State<Long> {
    val state = remember { mutableLongStateOf(0L) }
    LaunchedEffect(since) {
        while (true) {
            // A null start zeroes the value and ends the loop; a new start restarts this effect.
            if (since == null) { state.longValue = 0L; return@LaunchedEffect }
            // At 2_300 ms elapsed the wait is 705 ms, so the next read lands at 3_005, just past
            // the boundary.
            val now = SystemClock.elapsedRealtime()
            state.longValue = now - since
            // Tick on second boundaries so the clock never "skips" a second.
            delay(1_000 - ((now - since) % 1_000) + 5)
        }
    }
    return state
}
