/*
 * Shows the app-update flow as a modal card over a dimmed scrim, choosing the layout from the
 * subtype of the UpdateState it is given. Available goes through its own composable with release
 * notes, the three in-progress states share Progress, and NeedsPermission and Failed are built
 * directly from Header, Body and Buttons. Every user action is passed to the UpdateDialogActions
 * supplied by the caller, and the dialog keeps no state of its own beyond scroll positions and the
 * remembered rendered notes. Each composable reads CarLinkTokens and switches to a larger set of
 * sizes on the car profile.
 */
package com.privinor.app.ui.update

import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.GlyphDisc
import com.privinor.app.ui.premium.IonButton
import com.privinor.app.ui.premium.Eyebrow
import com.privinor.app.ui.premium.glassBorder
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.UiProfile
import com.privinor.app.update.ReleaseNotes
import com.privinor.app.update.UpdateError
import com.privinor.app.update.UpdateState

/**
 * The whole update flow, one state at a time, as a centred card over a scrim.
 * Touches on the scrim are swallowed and dismiss nothing; only the buttons and
 * back act.
 */
@Composable
fun UpdateDialog(
	state: UpdateState,
	installedVersion: String,
	actions: UpdateDialogActions,
	modifier: Modifier = Modifier,
) {
	val dimens = CarLinkTokens.dimens
	val scheme = MaterialTheme.colorScheme
	// car is true only for the CAR profile and selects the larger sizes and widths below.
	val car = CarLinkTokens.profile == UiProfile.CAR
	val shape = MaterialTheme.shapes.extraLarge

	// Back is always consumed; where the state has a way out, back takes it.
	BackHandler {
		// Each state that has a way out gets the same action as one of its own buttons: Later for
		// Available, Close (dismiss) for Failed and Installing, and Cancel for NeedsPermission.
		when (state) {
			is UpdateState.Available -> actions.later()
			is UpdateState.Failed, is UpdateState.Installing -> actions.dismiss()
			is UpdateState.NeedsPermission -> actions.cancel()
			// Downloading and Verifying are only cancelled by their explicit button.
			else -> Unit
		}
	}

	// The modifiers run before the content is measured, so maxWidth and maxHeight below are the
	// window minus the safe-drawing insets and the gutter on each side. For example, with a
	// 1000.dp wide window and a 24.dp gutter, maxWidth is 952.dp, and the car card shrinks from
	// 960.dp to 952.dp.
	BoxWithConstraints(
		modifier = modifier
			.fillMaxSize()
			.background(Color.Black.copy(alpha = 0.55f))
			// Swallow touches so they cannot reach the content underneath.
			.pointerInput(Unit) { detectTapGestures { } }
			.windowInsetsPadding(WindowInsets.safeDrawing)
			.padding(dimens.gutter),
		contentAlignment = Alignment.Center,
	) {
		// Wider on the car profile, never wider than the window.
		val cardWidth = (if (car) 960.dp else 600.dp).coerceAtMost(maxWidth)
		// Bounded by the window height so the card scrolls instead of overflowing.
		val windowHeight = maxHeight

		// The background and border come before verticalScroll, so they stay fixed while the
		// content scrolls. The padding comes after it, so it scrolls with the content. heightIn
		// caps the card at the available height, which is what makes scrolling start instead of
		// the card overflowing.
		Column(
			modifier = Modifier
				.width(cardWidth)
				.heightIn(max = maxHeight)
				.background(scheme.surfaceContainer, shape)
				.border(glassBorder(), shape)
				.verticalScroll(rememberScrollState())
				.padding(dimens.cardPadding),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start,
		) {
			// The width the buttons can be laid out in: the card, minus the
			// padding either side.
			val inner = cardWidth - dimens.cardPadding * 2
			// inner drives the row-or-stack choice in Buttons: a 600.dp phone card with 24.dp of
			// padding gives 552.dp, which is at least 520.dp, so the buttons sit in a row. In
			// Downloading, a total that is null or not above zero gives a null fraction and so an
			// indeterminate bar; 30 MB of 60 MB gives 0.5, and bytes past the total clamp to 1.
			// States not listed here draw the card with no content.
			when (state) {
				is UpdateState.Available ->
					Available(state, installedVersion, inner, windowHeight, actions)

				is UpdateState.Downloading -> Progress(
					title = stringResource(R.string.carlink_update_downloading_title, state.release.version.toString()),
					amount = progressText(state.bytes, state.total),
					body = stringResource(R.string.carlink_update_download_body),
					fraction = state.total
						?.takeIf { it > 0 }
						?.let { (state.bytes.toFloat() / it).coerceIn(0f, 1f) },
					icon = R.drawable.carlink_ic_download,
					button = {
						GlassButton(
							text = stringResource(R.string.carlink_update_cancel),
							onClick = actions::cancel,
						)
					},
				)

				is UpdateState.Verifying -> Progress(
					title = stringResource(R.string.carlink_update_verifying_title),
					amount = null,
					body = stringResource(R.string.carlink_update_verifying_body),
					fraction = null,
					icon = R.drawable.carlink_ic_lock,
					button = {
						GlassButton(
							text = stringResource(R.string.carlink_update_cancel),
							onClick = actions::cancel,
						)
					},
				)

				is UpdateState.Installing -> Progress(
					title = stringResource(R.string.carlink_update_installing_title, state.release.version.toString()),
					amount = null,
					body = stringResource(R.string.carlink_update_installing_body),
					fraction = null,
					icon = R.drawable.carlink_ic_system_update,
					button = {
						GlassButton(
							text = stringResource(R.string.carlink_update_close),
							onClick = actions::dismiss,
						)
					},
				)

				is UpdateState.NeedsPermission -> {
					Header(
						icon = R.drawable.carlink_ic_lock,
						tint = scheme.primary,
						title = stringResource(R.string.carlink_update_permission_title),
						version = stringResource(R.string.carlink_update_version, state.release.version.toString()),
						detail = null,
					)
					Spacer(Modifier.height(dimens.gutter))
					Body(stringResource(R.string.carlink_update_permission_body))
					// With a primary and one secondary, this row is stacked whenever inner is
					// below the width threshold in Buttons.
					Buttons(
						inner = inner,
						primary = stringResource(R.string.carlink_update_open_settings) to actions::openSettings,
						secondary = listOf(
							stringResource(R.string.carlink_update_cancel) to actions::cancel,
						),
					)
				}

				is UpdateState.Failed -> {
					Header(
						icon = R.drawable.carlink_ic_error,
						tint = scheme.error,
						title = stringResource(R.string.carlink_update_failed_title),
						version = stringResource(R.string.carlink_update_version, state.release.version.toString()),
						detail = null,
					)
					Spacer(Modifier.height(dimens.gutter))
					Body(errorText(state.error, state.detail))
					val close = stringResource(R.string.carlink_update_close) to actions::dismiss
					// canRetry decides whether Try again, which calls download, is offered.
					// Without it, only Close remains, and Buttons always places a lone secondary
					// in a row at the right edge, whatever the width.
					if (state.error.canRetry) {
						Buttons(
							inner = inner,
							primary = stringResource(R.string.carlink_update_try_again) to actions::download,
							secondary = listOf(close),
						)
					} else {
						Buttons(inner = inner, primary = null, secondary = listOf(close))
					}
				}

				else -> Unit
			}
		}
	}
}

/**
 * Lays out the Available state: the header with the new and installed versions, a capped scrolling
 * box of release notes, then Download as the primary button with Later and Ignore beside it.
 * windowHeight is the height measured by the outer BoxWithConstraints and is used only to cap the
 * notes box.
 */
@Composable
private fun Available(
	state: UpdateState.Available,
	installedVersion: String,
	inner: Dp,
	windowHeight: Dp,
	actions: UpdateDialogActions,
) {
	val dimens = CarLinkTokens.dimens
	val colors = CarLinkTokens.colors
	val car = CarLinkTokens.profile == UiProfile.CAR
	val release = state.release

	Header(
		icon = R.drawable.carlink_ic_system_update,
		tint = MaterialTheme.colorScheme.primary,
		title = stringResource(R.string.carlink_update_available_title),
		version = stringResource(R.string.carlink_update_version, release.version.toString()),
		detail = stringResource(R.string.carlink_update_installed, installedVersion),
	)

	Spacer(Modifier.height(dimens.gutter))
	Eyebrow(stringResource(R.string.carlink_update_whats_new))
	Spacer(Modifier.height(8.dp))

	// The release notes scroll in their own box, capped to a share of the
	// window height but never below 96.dp.
	val rendered = remember(release.notes) { ReleaseNotes.plain(release.notes) }
	val notesShape = RoundedCornerShape(if (car) 24.dp else 16.dp)
	// The cap is the smaller of the fixed height and 22% of the window, and the 96.dp floor is
	// applied after it in heightIn. For example, on a phone with a 600.dp window: 0.22 × 600 =
	// 132, below 200, so the cap is 132.dp. With a 400.dp window the cap would be 88.dp, which is
	// raised to 96.dp. The finite maximum also gives this nested scroll a bounded height inside
	// the card's own scroll.
	val maxNotesHeight = (if (car) 260.dp else 200.dp).coerceAtMost(windowHeight * 0.22f)
	Box(
		modifier = Modifier
			.fillMaxWidth()
			.heightIn(max = maxNotesHeight.coerceAtLeast(96.dp))
			.clip(notesShape)
			.background(colors.glassFill)
			.border(1.dp, colors.hairline, notesShape)
			.verticalScroll(rememberScrollState())
			.padding(if (car) 24.dp else 16.dp),
		contentAlignment = Alignment.TopStart,
	) {
		// Notes that render to an empty or whitespace-only string show the no-notes message
		// instead.
		Text(
			text = rendered.ifBlank { stringResource(R.string.carlink_update_no_notes) },
			color = MaterialTheme.colorScheme.onSurface,
			style = MaterialTheme.typography.bodyMedium,
		)
	}

	Buttons(
		inner = inner,
		primary = stringResource(R.string.carlink_update_download) to actions::download,
		secondary = listOf(
			stringResource(R.string.carlink_update_later) to actions::later,
			stringResource(R.string.carlink_update_ignore) to actions::ignore,
		),
	)
}

/**
 * Draws the shared header row: an icon disc, a title, a primary-coloured version line and an
 * optional detail line. The title is marked as a heading and as a polite live region, so
 * accessibility services announce it when the state changes and a new title replaces the old one.
 * Progress reuses the version line for the byte amount and passes an empty string when there is
 * none.
 */
@Composable
private fun Header(
	icon: Int,
	tint: Color,
	title: String,
	version: String,
	detail: String?,
) {
	val car = CarLinkTokens.profile == UiProfile.CAR
	Row(
		verticalAlignment = Alignment.CenterVertically,
		horizontalArrangement = Arrangement.Start,
	) {
		GlyphDisc(icon, tint, if (car) 88.dp else 56.dp)
		Spacer(Modifier.width(if (car) 24.dp else 16.dp))
		// weight(1f) lets long titles wrap within the width left after the disc, instead of
		// pushing past the card.
		Column(modifier = Modifier.weight(1f)) {
			Text(
				text = title,
				color = MaterialTheme.colorScheme.onSurface,
				style = MaterialTheme.typography.headlineSmall,
				modifier = Modifier.semantics {
					heading()
					liveRegion = LiveRegionMode.Polite
				},
			)
			Spacer(Modifier.height(2.dp))
			Text(
				text = version,
				color = MaterialTheme.colorScheme.primary,
				style = MaterialTheme.typography.titleMedium,
			)
			if (detail != null) {
				Text(
					text = detail,
					color = MaterialTheme.colorScheme.onSurfaceVariant,
					style = MaterialTheme.typography.bodyMedium,
				)
			}
		}
	}
}

@Composable
private fun Body(text: String) {
	Text(
		text = text,
		color = MaterialTheme.colorScheme.onSurfaceVariant,
		style = MaterialTheme.typography.bodyLarge,
	)
}

/**
 * Shared layout for Downloading, Verifying and Installing: a header whose second line carries the
 * amount, a progress bar, the body text, and one right-aligned button supplied by the caller.
 */
@Composable
private fun Progress(
	title: String,
	amount: String?,
	body: String,
	fraction: Float?,
	icon: Int,
	button: @Composable () -> Unit,
) {
	val dimens = CarLinkTokens.dimens
	val car = CarLinkTokens.profile == UiProfile.CAR

	Header(
		icon = icon,
		tint = MaterialTheme.colorScheme.primary,
		title = title,
		version = amount.orEmpty(),
		detail = null,
	)

	Spacer(Modifier.height(dimens.gutter))

	// RoundedCornerShape(50) is a percentage, so the bar gets fully rounded ends at either height.
	val barModifier = Modifier
		.fillMaxWidth()
		.height(if (car) 10.dp else 6.dp)
		.clip(RoundedCornerShape(50))
	// Determinate when the size is known and indeterminate when it is not.
	if (fraction != null) {
		// The fraction arrives already clamped to 0..1. An empty drawStopIndicator removes the dot
		// at the end of the track.
		LinearProgressIndicator(
			progress = { fraction },
			modifier = barModifier,
			color = MaterialTheme.colorScheme.primary,
			trackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f),
			strokeCap = StrokeCap.Round,
			gapSize = 0.dp,
			drawStopIndicator = {},
		)
	} else {
		LinearProgressIndicator(
			modifier = barModifier,
			color = MaterialTheme.colorScheme.primary,
			trackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f),
			strokeCap = StrokeCap.Round,
			gapSize = 0.dp,
		)
	}

	Spacer(Modifier.height(dimens.gutter))
	Body(body)
	Spacer(Modifier.height(dimens.gutter * 1.5f))

	Row(
		modifier = Modifier.fillMaxWidth(),
		horizontalArrangement = Arrangement.End,
		verticalAlignment = Alignment.Top,
	) {
		button()
	}
}

/**
 * The one button layout for the whole flow.
 *
 * Side by side when the card is wide enough, or when there is only a single
 * secondary button; otherwise stacked, primary on top, all full width.
 */
@Composable
private fun Buttons(
	inner: Dp,
	primary: Pair<String, () -> Unit>?,
	secondary: List<Pair<String, () -> Unit>>,
) {
	val dimens = CarLinkTokens.dimens
	val car = CarLinkTokens.profile == UiProfile.CAR
	Spacer(Modifier.height(dimens.gutter * 1.5f))

	// The thresholds sit a little below the card widths (520.dp against 600.dp, 860.dp against
	// 960.dp), so a full-width card fits, but one narrowed by the window usually does not.
	val fits = inner >= if (car) 860.dp else 520.dp
	// The layout stacks only when the buttons don't fit, unless the only button is a single
	// secondary with no primary. For example, Available on a narrow card stacks Download above
	// Later and Ignore. Failed without a retry keeps its lone Close in a row.
	if (!fits && (primary != null || secondary.size != 1)) {
		Column(
			modifier = Modifier.fillMaxWidth(),
			verticalArrangement = Arrangement.spacedBy(if (car) 16.dp else 12.dp),
			horizontalAlignment = Alignment.Start,
		) {
			primary?.let { (text, onClick) ->
				IonButton(text, onClick, modifier = Modifier.fillMaxWidth())
			}
			secondary.forEach { (text, onClick) ->
				GlassButton(text, onClick, modifier = Modifier.fillMaxWidth())
			}
		}
		// The early return stops the Row below from drawing the same buttons a second time.
		return
	}

	Row(
		modifier = Modifier.fillMaxWidth(),
		horizontalArrangement = Arrangement.spacedBy(if (car) 16.dp else 12.dp),
		verticalAlignment = Alignment.CenterVertically,
	) {
		// Secondary actions left and the primary one right; without a primary,
		// the secondary actions sit at the right edge.
		if (primary == null) Spacer(Modifier.weight(1f))
		secondary.forEach { (text, onClick) ->
			GlassButton(text, onClick)
		}
		// This weighted spacer pushes the primary button to the right edge, leaving the secondary
		// buttons at the left.
		if (primary != null) Spacer(Modifier.weight(1f))
		primary?.let { (text, onClick) ->
			IonButton(text, onClick)
		}
	}
}

/**
 * Formats byte counts with the platform's short file-size formatter for the current context. A
 * total that is null or not above zero uses the variant that shows only the amount done. This
 * matches the fraction check in UpdateDialog, so the text and the bar agree on whether the total
 * is known.
 */
@Composable
private fun progressText(bytes: Long, total: Long?): String {
	val context = LocalContext.current
	val done = Formatter.formatShortFileSize(context, bytes)
	return if (total != null && total > 0) {
		stringResource(
			R.string.carlink_update_progress,
			done,
			Formatter.formatShortFileSize(context, total),
		)
	} else {
		stringResource(R.string.carlink_update_progress_unknown, done)
	}
}

/**
 * Used as an expression with no else branch, this when must cover every UpdateError, so a new
 * error value won't compile until it is given a message here.
 */
@Composable
private fun errorText(error: UpdateError, detail: String?): String = when (error) {
	UpdateError.DOWNLOAD -> stringResource(R.string.carlink_update_error_download)
	UpdateError.CHECKSUM_MISSING -> stringResource(R.string.carlink_update_error_checksum_missing)
	UpdateError.CHECKSUM_MISMATCH -> stringResource(R.string.carlink_update_error_checksum)
	UpdateError.UNREADABLE -> stringResource(R.string.carlink_update_error_unreadable)
	UpdateError.WRONG_PACKAGE -> stringResource(R.string.carlink_update_error_package)
	UpdateError.NOT_NEWER -> stringResource(R.string.carlink_update_error_not_newer)
	UpdateError.WRONG_SIGNER -> stringResource(R.string.carlink_update_error_signer)
	// The installer's own detail, when it gave one.
	UpdateError.INSTALL -> if (detail.isNullOrBlank()) {
		// A null or blank installer detail falls back to the generic install message.
		stringResource(R.string.carlink_update_error_install)
	} else {
		stringResource(R.string.carlink_update_error_install_detail, detail)
	}

	UpdateError.INSTALL_CANCELLED -> stringResource(R.string.carlink_update_error_install_cancelled)
}
