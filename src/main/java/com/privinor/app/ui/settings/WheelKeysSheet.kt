/*
 * Shows the steering-wheel key settings, switching between a list of actions with their assigned
 * key codes and a panel that captures a new key for one action. The mode is a single saveable
 * `learning` value: null shows the list, an action shows `LearnPanel`. The panel takes the first
 * key from either of two sources, Compose key events on its focused card or a media-key listener
 * from `WheelMediaLearning` that is open only while resumed, and both pass through one once-only
 * callback. A one-second countdown ends in a timeout, and a learned code goes through
 * `WheelKeys.assign` to build a new map for `onChange`.
 */
package com.privinor.app.ui.settings

import android.view.KeyEvent as AndroidKeyEvent
import androidx.annotation.StringRes
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.privinor.app.R
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.GlassCard
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.settings.WheelAction
import com.privinor.core.settings.WheelKeys
import com.privinor.core.settings.WheelMediaLearning
import kotlinx.coroutines.delay

/**
 * How long the learn panel waits for a key before giving up.
 */
const val WHEEL_LEARN_SECONDS = 15

/** Test tag on the learn panel's root. */
const val LEARN_PANEL_TAG = "wheel-learn"

/**
 * Wheel key settings: lists each action's learned key and lets the user learn
 * or reset them.
 *
 * [onChange] callers must build and commit a new map; never mutate the state
 * map in place.
 */
@Composable
fun WheelKeysSheet(
    keys: Map<WheelAction, Int>,
    onChange: (Map<WheelAction, Int>) -> Unit,
    onDismiss: () -> Unit,
    /**
     * Open directly into learning mode for this action.
     */
    initialLearning: WheelAction? = null,
) {
    // `rememberSaveable` keeps the learn mode and the timeout flag across configuration changes,
    // so a rotation mid-learn reopens the same panel.
    var learning by rememberSaveable { mutableStateOf(initialLearning) }
    // Set when the learn panel times out, so the list can say so.
    var timedOut by rememberSaveable { mutableStateOf(false) }
    val gap = CarLinkTokens.dimens.targetGap
    SettingsSheet(onDismiss = onDismiss) {
        // Copying the state into a local allows the smart cast to non-null, and the callbacks
        // below capture this action rather than whatever `learning` holds later.
        val target = learning
        if (target != null) {
            // All three callbacks clear `learning` to return to the list; only a timeout also sets
            // `timedOut`, and only a key commits a new map.
            LearnPanel(
                action = target,
                onKey = { keyCode ->
                    onChange(WheelKeys.assign(keys, target, keyCode))
                    learning = null
                },
                onTimeout = {
                    learning = null
                    timedOut = true
                },
                onCancel = { learning = null },
            )
        } else {
            SheetTitle(
                stringResource(R.string.carlink_wheel_keys),
                stringResource(R.string.carlink_wheel_keys_sheet_body),
                true,
            )
            // The notice stays until the user starts another learn, because only `learn` resets
            // the flag.
            if (timedOut) {
                Text(
                    stringResource(R.string.carlink_wheel_key_timed_out),
                    color = CarLinkTokens.colors.warning,
                    style = MaterialTheme.typography.bodyMedium,
                    // Announced politely so screen readers report the timeout.
                    modifier =
                        Modifier.semantics {
                            liveRegion = LiveRegionMode.Polite
                        },
                )
                Spacer(Modifier.height(gap))
            }
            // Shared by the row click and its button, so both paths clear a stale timeout notice
            // before opening the panel.
            val learn: (WheelAction) -> Unit = {
                timedOut = false
                learning = it
            }
            GlassGroup {
                // Rows follow enum declaration order, with a divider before every row except the
                // first.
                WheelAction.entries.forEachIndexed { index, action ->
                    if (index > 0) GroupDivider()
                    // `keys[action]` is null for an action with no assigned key, which `keyLabel`
                    // shows as not set.
                    SettingsRow(
                        title = stringResource(action.label),
                        value = keyLabel(keys[action]),
                        icon = action.icon,
                        role = Role.Button,
                        description =
                            if (action == WheelAction.VOICE) {
                                stringResource(R.string.carlink_wheel_action_voice_detail)
                            } else {
                                null
                            },
                        onClick = { learn(action) },
                    ) {
                        GlassButton(
                            text = stringResource(R.string.carlink_wheel_key_learn),
                            onClick = { learn(action) },
                        )
                    }
                }
            }
            Spacer(Modifier.height(CarLinkTokens.dimens.gutter))
            // When the map is already empty the click commits nothing, and the button is drawn at
            // 40% alpha to show that.
            GlassButton(
                text = stringResource(R.string.carlink_wheel_key_reset),
                onClick = { if (keys.isNotEmpty()) onChange(emptyMap()) },
                modifier = Modifier.alpha(if (keys.isEmpty()) 0.4f else 1f),
                icon = R.drawable.carlink_ic_restart_alt,
            )
        }
    }
}

@Composable
fun LearnPanel(
    action: WheelAction,
    onKey: (Int) -> Unit,
    onTimeout: () -> Unit,
    onCancel: () -> Unit,
) {
    val dimens = CarLinkTokens.dimens
    val colors = MaterialTheme.colorScheme
    // On a car display, padding, spacing and icon size step up, for example 40 dp instead of 24 dp
    // padding.
    val car = isCar()
    val focus = remember { FocusRequester() }
    // Keying on `action` resets the countdown, the pending DOWN and the learned flag whenever a
    // different action is learned.
    var remaining by remember(action) { mutableIntStateOf(WHEEL_LEARN_SECONDS) }
    // Key code of the last initial DOWN; a key is learned on its matching UP.
    var pressed by remember(action) { mutableIntStateOf(0) }
    // Only the first key reported is accepted.
    var learned by remember(action) { mutableStateOf(false) }
    val context = LocalContext.current
    // The lambda is rebuilt each composition, so the long-lived listener and key handler always
    // reach the latest `onKey`. `learned` makes delivery once-only, so a media key and a key event
    // arriving together still commit a single key.
    val currentKey by rememberUpdatedState { keyCode: Int ->
        if (!learned) {
            learned = true
            onKey(keyCode)
        }
    }
    // The countdown effect is not restarted when the parent passes a new lambda, so it reads the
    // latest one through this state.
    val currentTimeout by rememberUpdatedState(onTimeout)
    // Listen for media keys only while resumed; closed on pause or dispose.
    LifecycleResumeEffect(action) {
        // The listener's timeout is what is left of the countdown: resuming with 9 seconds
        // remaining opens a new listener with 9000 ms.
        val listener =
            WheelMediaLearning.listen(context, remaining * 1000L) { keyCode ->
                currentKey(keyCode)
            }
        onPauseOrDispose { listener.close() }
    }
    // Claim focus so key events reach this panel, then count down and time out.
    LaunchedEffect(action) {
        // A failed focus claim must not stop the countdown.
        runCatching { focus.requestFocus() }
        // Ticks once per second, so 15 reaches 0 after about 15 seconds and then reports the
        // timeout. A learned key clears `learning` in the sheet, which removes this panel and
        // cancels the loop first.
        while (remaining > 0) {
            delay(1_000)
            remaining -= 1
        }
        currentTimeout()
    }
    // `focusRequester` sits before `focusable` so that `requestFocus` targets this card's focus
    // node.
    GlassCard(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag(LEARN_PANEL_TAG)
                .focusRequester(focus)
                .focusable()
                // Back cancels on release; learnable keys are accepted on
                // their matching, uncanceled UP.
                .onPreviewKeyEvent { event ->
                    val keyCode = event.nativeKeyEvent.keyCode
                    val down = event.nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN
                    when {
                        // Back is consumed on both DOWN and UP so it goes no further, but it
                        // cancels only on release.
                        keyCode == AndroidKeyEvent.KEYCODE_BACK -> {
                            if (!down) onCancel()
                            true
                        }
                        // Keys that cannot be learned return false, so other handlers still
                        // receive them.
                        !WheelKeys.canLearn(keyCode) -> false
                        down -> {
                            // Auto-repeat DOWNs are consumed but not recorded, so a held key keeps
                            // the code from its first press.
                            if (event.nativeKeyEvent.repeatCount == 0) {
                                pressed = keyCode
                            }
                            true
                        }
                        // Key actions other than DOWN and UP are consumed with no effect.
                        event.nativeKeyEvent.action != AndroidKeyEvent.ACTION_UP -> true
                        // An UP without a matching recorded DOWN is ignored. For example, a key
                        // already held when the panel gained focus leaves `pressed` at 0 or at
                        // another code.
                        keyCode != pressed -> true
                        else -> {
                            // `pressed` is cleared before checking cancellation, so a canceled UP
                            // still ends the press and the user must press again.
                            pressed = 0
                            if (!event.nativeKeyEvent.isCanceled) {
                                currentKey(keyCode)
                            }
                            true
                        }
                    }
                },
        padding = PaddingValues(if (car) 40.dp else 24.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(if (car) 14.dp else 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                painter = painterResource(R.drawable.carlink_ic_search_hands_free),
                contentDescription = null,
                modifier = Modifier.size(if (car) 72.dp else 48.dp),
                tint = colors.primary,
            )
            Text(
                stringResource(R.string.carlink_wheel_key_waiting),
                style = MaterialTheme.typography.headlineMedium,
                color = colors.onSurface,
                textAlign = TextAlign.Center,
                // Announced politely when the panel appears.
                modifier =
                    Modifier.semantics {
                        liveRegion = LiveRegionMode.Polite
                    },
            )
            Text(
                stringResource(R.string.carlink_wheel_key_waiting_for, stringResource(action.label)),
                style = MaterialTheme.typography.titleMedium,
                color = colors.primary,
                textAlign = TextAlign.Center,
            )
            // The plural form follows `remaining`: at 1 the singular string is used, and 0 is
            // shown just before the timeout fires.
            Text(
                pluralStringResource(R.plurals.carlink_wheel_key_seconds, remaining, remaining),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.onSurfaceVariant,
            )
            Text(
                stringResource(R.string.carlink_wheel_key_waiting_note),
                style = MaterialTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(dimens.targetGap))
            GlassButton(
                text = stringResource(R.string.carlink_wheel_key_cancel),
                onClick = onCancel,
                icon = R.drawable.carlink_ic_close,
            )
        }
    }
}

/**
 * Because the `when` is an expression over the enum, a new `WheelAction` entry will not compile
 * until it gets a label here.
 */
@get:StringRes
val WheelAction.label: Int
    get() =
        when (this) {
            WheelAction.VOICE -> R.string.carlink_wheel_action_voice
            WheelAction.ANSWER -> R.string.carlink_wheel_action_answer
            WheelAction.HANG_UP -> R.string.carlink_wheel_action_hang_up
            WheelAction.PLAY_PAUSE -> R.string.carlink_wheel_action_play_pause
            WheelAction.NEXT -> R.string.carlink_wheel_action_next
            WheelAction.PREVIOUS -> R.string.carlink_wheel_action_previous
        }

/**
 * A glyph per action for the row's icon.
 */
private val WheelAction.icon: Int
    get() =
        when (this) {
            WheelAction.VOICE -> R.drawable.carlink_ic_mic
            WheelAction.ANSWER -> R.drawable.carlink_ic_call
            WheelAction.HANG_UP -> R.drawable.carlink_ic_call_end
            WheelAction.PLAY_PAUSE -> R.drawable.carlink_ic_play_pause
            WheelAction.NEXT -> R.drawable.carlink_ic_skip_next
            WheelAction.PREVIOUS -> R.drawable.carlink_ic_skip_previous
        }

/**
 * Key codes are shown by name where Android has one. For example, `KEYCODE_MEDIA_NEXT` becomes
 * `MEDIA_NEXT`, shown together with its numeric code.
 */
@Composable
private fun keyLabel(keyCode: Int?): String =
    if (keyCode == null) {
        stringResource(R.string.carlink_settings_not_set)
    } else {
        // `removePrefix` leaves the string unchanged when it does not start with `KEYCODE_`.
        val name = android.view.KeyEvent.keyCodeToString(keyCode).removePrefix("KEYCODE_")
        // KeyEvent.keyCodeToString returns the bare number for keys it cannot
        // name.
        if (name.all(Char::isDigit)) {
            // An unnamed code, such as the string "999", is all digits, so only the number is
            // shown.
            stringResource(R.string.carlink_wheel_key_unnamed, keyCode)
        } else {
            stringResource(R.string.carlink_wheel_key_value, name, keyCode)
        }
    }
