/*
 * Restyles screens that two embedded engines build, through hooks that `install` assigns on
 * `CarPlayHostIntegration`, `CarPlaySettingsPolicy` and `HostIntegration`. Each hook hands over a
 * root view, a chrome kind and, on the `CarPlayHostIntegration` side, a night flag. The night flag
 * selects one of two shared `Tokens` sets. A chrome-specific pass sets backgrounds, marks and
 * titles, and then `styleTree` walks the whole subtree to restyle buttons, text, fields and
 * sliders. Buttons are told apart only by their label text or current tint, so the label strings
 * read from the engines' resources must match the button text exactly.
 */
package com.privinor.app.engine

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextClock
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.evtavan.openheadunit.HostIntegration
import com.privinor.app.R
import com.privinor.app.ui.UiPreferences
import com.privinor.app.ui.theme.ThemeMode
import com.privinor.app.ui.theme.UiProfile
import com.privinor.app.ui.theme.UiProfileDetector
import com.privinor.core.connection.CarLinkAppearance
import com.privinor.core.connection.CarPlaySettingsPolicy
import com.evvelin.xcertplay.CarPlayHostIntegration
import com.evvelin.xcertplay.DiPlayPalette

import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Restyles the screens of the embedded CarPlay and Android Auto engines
 * through their chrome styling hooks, using the app's own colors, fonts and
 * drawables while the engines keep their flows, text and layout.
 */
object EngineChrome {

    /**
     * Each weight names a font resource; `font` loads and caches it per weight.
     */
    private enum class Weight(@androidx.annotation.FontRes val font: Int) {
        REGULAR(R.font.carlink_inter_regular),
        MEDIUM(R.font.carlink_inter_medium),
        SEMIBOLD(R.font.carlink_inter_semibold),
        DISPLAY(R.font.carlink_inter_display_semibold),
    }

    /**
     * Color set for one mode; the `night` flag picks each value, and `danger` is the same in both
     * modes.
     */
    private class Tokens(val night: Boolean) {
        val base: Int =       if (night) 0xFF0C1016.toInt() else 0xFFE8EBEF.toInt()
        val light: Int =      if (night) 0xFF16324A.toInt() else 0xFFF3EEE6.toInt()
        val fill: Int =       if (night) 0xFF111A26.toInt() else 0xFFDDE2E8.toInt()
        val glass: Int =      if (night) 0xFF1B1E24.toInt() else 0xFFF7F8FA.toInt()
        val strokeTop: Int =  if (night) 0x29FFFFFF else 0xCCFFFFFF.toInt()
        val strokeBottom: Int = if (night) 0x0AFFFFFF else 0x33FFFFFF
        val text: Int =          if (night) 0xFFEEF2F6.toInt() else 0xFF0D1117.toInt()
        val textSecondary: Int = if (night) 0xFFA9B3C0.toInt() else 0xFF46505C.toInt()
        val accent: Int =        if (night) 0xFF5BD6F0.toInt() else 0xFF006A7E.toInt()
        val onAccent: Int =      if (night) 0xFF03222B.toInt() else 0xFFFFFFFF.toInt()
        val fault: Int =         if (night) 0xFFFF7A70.toInt() else 0xFFC2352B.toInt()
        /**
         * `styleTree` compares a button's existing tint against this exact value, so only buttons
         * already tinted with it become danger pills.
         */
        val danger: Int = 0xFFC2352B.toInt()
        val ripple: Int =        if (night) 0x1AFFFFFF else 0x1A000000
    }

    /**
     * Built once and shared: `tokens` returns the same instance for a given mode on every call.
     */
    private val dark = Tokens(night = true)
    private val day = Tokens(night = false)
    private fun tokens(night: Boolean) = if (night) dark else day

    // ── CarPlay ─────────────────────────────────────────────────────────────

    private val carPlayDark = DiPlayPalette(
        0xFF0C1016.toInt(),
        0xFF1B1E24.toInt(),
        0xFF24282D.toInt(),
        0xFF2A2F37.toInt(),
        0xFF12343E.toInt(),
        0xFF5BD6F0.toInt(),
        0xFFEEF2F6.toInt(),
        0xFFA9B3C0.toInt(),
        0xFF5BD6F0.toInt(),
        0xFF03222B.toInt(),
        0xFF2F6978.toInt(),
        0xFF2C3036.toInt(),
        0xFFFFB547.toInt(),
        0xFF7EE2A8.toInt(),
        0xFFFF7A70.toInt(),
        0x335BD6F0,
        0xFF5BD6F0.toInt(),
        0xFF0C1016.toInt(),
        false,
        0xFF0C1016.toInt(),
        0xFFEEF2F6.toInt(),
        0xFFA9B3C0.toInt(),
        0xFF5BD6F0.toInt(),
        0xFF03222B.toInt(),
        0xFF2F6978.toInt(),
        0xFF2C3036.toInt(),
        0xFFC2352B.toInt(),
    )

    /**
     * Counterpart of `carPlayDark`; the `palette` hook picks between the two by the night flag it
     * is given.
     */
    private val carPlayLight = DiPlayPalette(
        0xFFE8EBEF.toInt(),
        0xFFF7F8FA.toInt(),
        0xFFDDE2E8.toInt(),
        0xFFC9CFD6.toInt(),
        0xFFCBEFF6.toInt(),
        0xFF006A7E.toInt(),
        0xFF0D1117.toInt(),
        0xFF46505C.toInt(),
        0xFF006A7E.toInt(),
        0xFFFFFFFF.toInt(),
        0xFF006A7E.toInt(),
        0xFFC9CFD6.toInt(),
        0xFF965A00.toInt(),
        0xFF18703F.toInt(),
        0xFFC2352B.toInt(),
        0x33006A7E,
        0xFF006A7E.toInt(),
        0xFFE8EBEF.toInt(),
        true,
        0xFFE8EBEF.toInt(),
        0xFF0D1117.toInt(),
        0xFF46505C.toInt(),
        0xFF006A7E.toInt(),
        0xFFFFFFFF.toInt(),
        0xFF006A7E.toInt(),
        0xFFC9CFD6.toInt(),
        0xFFC2352B.toInt(),
    )

    /**
     * Handed as-is to `CarPlayHostIntegration.menuItems` in `install`.
     */
    private val carPlayMenu = setOf(
        CarPlayHostIntegration.MenuItem.SIDE_PANEL,
        CarPlayHostIntegration.MenuItem.AUDIO_MAPPING,
        CarPlayHostIntegration.MenuItem.VEHICLE_IDENTITY,
        CarPlayHostIntegration.MenuItem.CAR_BUTTON_ICON,
        CarPlayHostIntegration.MenuItem.SAFE_AREA,
        CarPlayHostIntegration.MenuItem.HOME,
    )

    // ── wiring ──────────────────────────────────────────────────────────────

    fun install(context: Context) {
        // The application context is captured by the appearance lambda, which outlives this call
        // and reads `UiPreferences` again each time it runs.
        val app = context.applicationContext

        // Every hook is a plain assignment, so calling `install` again replaces the earlier
        // lambdas with equivalent ones.
        CarPlayHostIntegration.palette = { night -> if (night) carPlayDark else carPlayLight }
        CarPlayHostIntegration.menuItems = carPlayMenu
        // Turns the engine's night flag into the matching shared `Tokens` before styling.
        CarPlayHostIntegration.chromeStyler = { root, chrome, night ->
            styleCarPlay(root, chrome, tokens(night))
        }
        // The engine's appearance follows the app's stored theme choice.
        CarPlaySettingsPolicy.appearance = {
            when (UiPreferences(app).themeMode) {
                // Maps each stored theme choice one-to-one onto the engine's appearance values.
                ThemeMode.LIGHT -> CarLinkAppearance.LIGHT
                ThemeMode.DARK -> CarLinkAppearance.DARK
                ThemeMode.FOLLOW_SYSTEM -> CarLinkAppearance.FOLLOW_SYSTEM
            }
        }

        // `styleExitRow` finds the home row by comparing row text with this exact string.
        HostIntegration.exitMenuHomeLabel = app.getString(R.string.carlink_engine_open_carlink)
        // This side has no night flag, so its screens always get the dark tokens, whatever the
        // theme.
        HostIntegration.chromeStyler = { root, chrome -> styleAndroidAuto(root, chrome, tokens(true)) }
    }

    /**
     * Per-weight typeface cache. `getOrPut` treats a stored null as missing, so a font that failed
     * to load is tried again on the next call.
     */
    private val fonts = HashMap<Weight, Typeface?>()
    private fun font(context: Context, weight: Weight): Typeface? =
        fonts.getOrPut(weight) {
            // A failed load becomes null, and setting a null typeface on a view falls back to the
            // default face.
            runCatching { ResourcesCompat.getFont(context, weight.font) }.getOrNull()
        }

    /**
     * Rounds dp to whole pixels with this view's density, e.g. 12dp at density 2.625 is 31.5,
     * which rounds to 32px.
     */
    private fun View.dp(value: Float) = (value * resources.displayMetrics.density).roundToInt()

    // ── CarPlay sheets ──────────────────────────────────────────────────────

    private fun styleCarPlay(root: View, chrome: CarPlayHostIntegration.Chrome, t: Tokens) {
        // An empty root is filled later; style it again once it has children.
        if (root is ViewGroup && root.childCount == 0) {
            // Only the WAITING sheet gets the atmosphere early; other chromes keep whatever
            // background they had.
            root.background =
                if (chrome == CarPlayHostIntegration.Chrome.WAITING) t.atmosphere() else root.background
            // Retries once on the next message-loop pass. If the root is still empty then, nothing
            // more is styled.
            root.post { if (root.childCount > 0) styleCarPlay(root, chrome, t) }
            return
        }
        // Labels whose buttons become accent pills. The `takeIf` entries turn null outside their
        // chrome, and `setOfNotNull` drops them.
        val primary = setOfNotNull(
            root.context.getString(com.evvelin.xcertplay.host.R.string.back_to_diplay)
                .takeIf { chrome == CarPlayHostIntegration.Chrome.WAITING },
            root.context.getString(com.evvelin.xcertplay.host.R.string.save_and_reconnect),
            root.context.getString(com.evvelin.xcertplay.host.R.string.picture_done),
            root.context.getString(com.evvelin.xcertplay.host.R.string.save)
                .takeIf { chrome == CarPlayHostIntegration.Chrome.SAFE_AREA_EDITOR },
            root.context.getString(com.evvelin.xcertplay.host.R.string.side_panel_full_screen)
                .takeIf { chrome == CarPlayHostIntegration.Chrome.SIDE_PANEL },
        )

        when (chrome) {
            CarPlayHostIntegration.Chrome.WAITING -> {
                // Set here again because the empty-root branch above returns before it reaches
                // this point.
                root.background = t.atmosphere()
                // Every image in the sheet is replaced by the app's mark; if neither mark layer
                // loads, the image is cleared.
                root.walk().filterIsInstance<ImageView>().forEach {
                    it.setImageDrawable(t.mark(it.context))
                    it.contentDescription = it.context.getString(R.string.app_name)
                }
                // The first text that isn't a button takes the display face and the text colour.
                root.walk().filterIsInstance<TextView>().firstOrNull { it !is Button }?.apply {
                    typeface = font(context, Weight.DISPLAY)
                    letterSpacing = -0.01f
                    setTextColor(t.text)
                }
            }
            CarPlayHostIntegration.Chrome.MENU -> {
                // Only the first direct child gets the rounded glass panel; the root keeps the
                // full-screen atmosphere.
                root.background = t.atmosphere()
                (root as? ViewGroup)?.getChildAt(0)?.background =
                    t.glass(root.dp(MENU_PANEL_RADIUS_DP).toFloat())
                // Runs before `styleTree`, which changes button backgrounds but not `minHeight`.
                root.enlargeMenuTargets()
            }
            CarPlayHostIntegration.Chrome.PICTURE_PANEL -> {
                // The panel itself becomes a rounded glass card, padded 20dp at the sides and 16dp
                // at top and bottom.
                root.background = t.glass(root.dp(28f).toFloat())
                root.setPadding(root.dp(20f), root.dp(16f), root.dp(20f), root.dp(16f))
                // This title is styled here, and `skipFirstTitle` then keeps `styleTree` from
                // restyling the first plain text it meets.
                root.walk().filterIsInstance<TextView>().firstOrNull { it !is Button }
                    ?.apply {
                        typeface = font(context, Weight.SEMIBOLD)
                        textSize = 20f
                        setPadding(0, 0, 0, dp(8f))
                    }
                // Gap between buttons that sit side by side in a row.
                root.walk().filterIsInstance<Button>().forEach { button ->
                    val row = button.parent as? LinearLayout ?: return@forEach
                    // Only buttons after the first in a horizontal row get a gap, e.g. in a row of
                    // [Cancel, Done] only Done gets a 12dp start margin.
                    if (row.orientation == LinearLayout.HORIZONTAL &&
                        row.indexOfChild(button) > 0
                    ) {
                        val lp = button.layoutParams as? ViewGroup.MarginLayoutParams
                        lp?.marginStart = button.dp(12f)
                    }
                }
            }
            CarPlayHostIntegration.Chrome.SIDE_PANEL,
            CarPlayHostIntegration.Chrome.SAFE_AREA_EDITOR,
            -> root.setBackgroundColor(t.base)
        }
        // Runs after the chrome branch, so its per-view treatments override backgrounds or colors
        // the branch set on the same views.
        root.styleTree(
            t,
            primary,
            skipFirstTitle = chrome == CarPlayHostIntegration.Chrome.WAITING ||
                chrome == CarPlayHostIntegration.Chrome.PICTURE_PANEL,
        )
    }

    /**
     * Raises menu buttons to a minimum height, larger when the detected UI
     * profile is the car one.
     */
    private fun View.enlargeMenuTargets() {
        // A failing detection counts as not-car, so menus still get the 48dp minimum.
        val car = runCatching {
            UiProfileDetector.detect(context, UiPreferences(context).uiProfileMode) ==
                UiProfile.CAR
        }.getOrDefault(false)
        // Only raises heights: a button already taller than the minimum is left alone.
        val min = dp(if (car) MENU_CAR_TARGET_DP else MENU_MIN_TARGET_DP)
        walk().filterIsInstance<Button>().forEach { if (it.minHeight < min) it.minHeight = min }
    }

    /**
     * Corner radius of the menu panel, in dp.
     */
    private const val MENU_PANEL_RADIUS_DP = 28f
    /**
     * Minimum menu button height, in dp, off the car profile.
     */
    private const val MENU_MIN_TARGET_DP = 48f
    /**
     * Minimum menu button height, in dp, on the car profile.
     */
    private const val MENU_CAR_TARGET_DP = 64f

    // ── Android Auto overlays ───────────────────────────────────────────────

    private fun styleAndroidAuto(root: View, chrome: HostIntegration.Chrome, t: Tokens) {
        val context = root.context
        when (chrome) {
            HostIntegration.Chrome.LOADING -> {
                // Without the default content container nothing on this overlay is styled, not
                // even the progress bars below.
                val content = root.findViewById<LinearLayout>(
                    com.evtavan.openheadunit.R.id.loading_default_content,
                ) ?: return
                // Only paint the atmosphere while the default content shows.
                if (content.visibility == View.VISIBLE) {
                    // A new drawable is made each call; alpha 242 of 255 lets a little of what
                    // lies beneath show through.
                    root.background = t.atmosphere().apply { alpha = 242 }
                }
                // The tag check makes repeated calls add the mark only once, as the first child of
                // the content.
                if (content.findViewWithTag<View>(MARK_TAG) == null) {
                    content.addView(ImageView(context).apply {
                        tag = MARK_TAG
                        setImageDrawable(t.mark(context))
                        contentDescription = context.getString(R.string.app_name)
                    }, 0, LinearLayout.LayoutParams(content.dp(72f), content.dp(72f)).apply {
                        bottomMargin = content.dp(28f)
                    })
                }
                // Each lookup below is optional, so overlays that lack a view simply skip that
                // step.
                root.findViewById<TextView>(com.evtavan.openheadunit.R.id.overlay_text)?.apply {
                    typeface = font(context, Weight.SEMIBOLD)
                    setTextColor(t.text)
                }
                root.findViewById<TextView>(com.evtavan.openheadunit.R.id.loading_custom_text)?.apply {
                    typeface = font(context, Weight.MEDIUM)
                }
                root.findViewById<TextView>(com.evtavan.openheadunit.R.id.overlay_detail)?.apply {
                    typeface = font(context, Weight.REGULAR)
                    setTextColor(t.textSecondary)
                    textSize = 18f
                }
                // The disconnect button becomes a glass pill 56dp tall with a 28dp gap above it.
                root.findViewById<Button>(com.evtavan.openheadunit.R.id.disconnect_button)?.also { button ->
                    button.pill(t, PillKind.GLASS)
                    button.minHeight = button.dp(56f)
                    button.textSize = 18f
                    (button.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin =
                        button.dp(28f)
                }
                // Every progress bar in the overlay spins in the accent color.
                root.walk().filterIsInstance<ProgressBar>().forEach {
                    it.indeterminateTintList = ColorStateList.valueOf(t.accent)
                }
            }
            HostIntegration.Chrome.RENDERER_BANNER -> {
                // The banner becomes a rounded glass card with 16dp margins from the sides and
                // bottom of its frame.
                root.background = t.glass(root.dp(28f).toFloat())
                root.setPadding(root.dp(24f), root.dp(12f), root.dp(12f), root.dp(12f))
                (root.layoutParams as? FrameLayout.LayoutParams)?.let {
                    it.setMargins(root.dp(16f), 0, root.dp(16f), root.dp(16f))
                    // Reassigning the params makes the view lay itself out again with the new
                    // margins.
                    root.layoutParams = it
                }
                // Only the button labelled with the confirm string becomes an accent pill.
                val confirm = context.getString(com.evtavan.openheadunit.R.string.renderer_confirm_yes)
                root.styleTree(t, primary = setOf(confirm))
                // Unlike the picture panel, every button here gets the 12dp start margin, the
                // first one included.
                root.walk().filterIsInstance<Button>().forEach { button ->
                    (button.layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart =
                        button.dp(12f)
                }
            }
            HostIntegration.Chrome.EXIT_MENU -> {
                // Rows whose label equals this string are drawn in the fault color.
                val stop = context.getString(com.evtavan.openheadunit.R.string.exit_dialog_stop)
                styleMenu(root, t, stop)
                // Rows may be added after this pass: style each one as it
                // arrives, and run the whole pass again after layout.
                root.walk().filterIsInstance<ListView>().forEach { menu ->
                    menu.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                        // Styles every view in the new row's subtree; `styleExitRow` returns early
                        // for any view that isn't a group.
                        override fun onChildViewAdded(parent: View, child: View) {
                            child.walk().forEach { styleExitRow(it, t, stop) }
                        }

                        override fun onChildViewRemoved(parent: View, child: View) = Unit
                    })
                }
                // Posted, so the full pass runs again after pending layout and row creation.
                root.post { styleMenu(root, t, stop) }
            }
        }
    }

    /**
     * `flatButtons` turns every button into accent-colored text with no pill. The list divider is
     * removed, and every group inside the list is styled as a row.
     */
    private fun styleMenu(root: View, t: Tokens, stop: String) {
        root.styleTree(t, primary = emptySet(), flatButtons = true)
        root.walk().filterIsInstance<ListView>().forEach { menu ->
            menu.divider = null
            menu.walk().forEach { styleExitRow(it, t, stop) }
        }
    }

    /**
     * Marks the inserted logo view so later LOADING passes can find it and skip adding it again.
     */
    private const val MARK_TAG = "carlink_mark"

    /**
     * Takes the first text and the first image in the group's depth-first order as the row's label
     * and icon.
     */
    private fun styleExitRow(view: View, t: Tokens, stop: String) {
        val row = view as? ViewGroup ?: return
        val label = row.walk().filterIsInstance<TextView>().firstOrNull() ?: return
        val glyph = row.walk().filterIsInstance<ImageView>().firstOrNull()
        // A null label text never equals `stop`, so such a row is styled as neutral.
        val neutral = label.text?.toString() != stop
        label.typeface = font(label.context, Weight.MEDIUM)
        label.setTextColor(if (neutral) t.text else t.fault)
        // Compared with the label that `install` stored, so the home row is found by its text
        // alone.
        if (label.text?.toString() == HostIntegration.exitMenuHomeLabel) {
            // The home row shows the app's mark instead of the engine's tinted icon.
            glyph?.clearColorFilter()
            glyph?.setImageDrawable(t.mark(glyph.context))
        } else {
            glyph?.setColorFilter(if (neutral) t.textSecondary else t.fault)
        }
    }

    // ── shared treatments ───────────────────────────────────────────────────

    private enum class PillKind { ION, GLASS, DANGER }

    /**
     * Branch order matters because the types nest. `RadioButton` is a `CompoundButton`, which is a
     * `Button`, which is a `TextView`, and `EditText` and `TextClock` are `TextView`s too. So each
     * specific case must come before the general one, or it would never be reached.
     */
    private fun View.styleTree(
        t: Tokens,
        primary: Set<String>,
        skipFirstTitle: Boolean = false,
        flatButtons: Boolean = false,
    ) {
        // Starts already done unless the caller asks for a skip. When asked, only the first view
        // reaching the plain `TextView` branch is left untouched.
        var titleSkipped = !skipFirstTitle
        walk().forEach { view ->
            when (view) {
                is RadioButton -> {
                    view.typeface = font(view.context, Weight.REGULAR)
                    view.buttonTintList = ColorStateList.valueOf(t.accent)
                }
                is CompoundButton -> view.typeface = font(view.context, Weight.REGULAR)
                is Button -> {
                    view.typeface = font(view.context, Weight.MEDIUM)
                    view.isAllCaps = false
                    // A null label becomes empty, so it matches no primary label and no close
                    // button.
                    val label = view.text?.toString() ?: ""
                    when {
                        // In flat mode every button gets accent text, before any close-button or
                        // primary check is made.
                        flatButtons -> view.setTextColor(t.accent)
                        // A bare "X" label is a close button.
                        label == "X" -> view.closeButton(t)
                        label in primary -> view.pill(t, PillKind.ION)
                        // `tintOf` returns null when no tint or solid color is found, and null
                        // never equals `danger`.
                        view.tintOf() == t.danger -> view.pill(t, PillKind.DANGER)
                        else -> view.pill(t, PillKind.GLASS)
                    }
                }
                is EditText -> {
                    view.typeface = font(view.context, Weight.REGULAR)
                    view.setTextColor(t.text)
                    view.setHintTextColor(t.textSecondary)
                    // Cleared so an existing tint does not recolor the glass background set next.
                    view.backgroundTintList = null
                    // Glass well in place of the default background.
                    view.background = t.glass(view.dp(16f).toFloat())
                    view.setPadding(view.dp(16f), view.dp(12f), view.dp(16f), view.dp(12f))
                }
                is TextClock -> {
                    view.typeface = font(view.context, Weight.DISPLAY)
                    view.setTextColor(t.text)
                }
                is TextView -> {
                    if (!titleSkipped) {
                        titleSkipped = true
                        return@forEach
                    }
                    // Read before the typeface is replaced, so boldness comes from the engine's
                    // original styling.
                    val bold = view.typeface?.isBold == true
                    view.typeface = font(
                        view.context,
                        when {
                            bold -> Weight.SEMIBOLD
                            else -> Weight.REGULAR
                        },
                    )
                    // Accent-colored texts are muted; bold ones read as
                    // section headers in wide-tracked caps.
                    if (view.currentTextColor == t.accent) {
                        // After the first pass the color is no longer the accent, so a later pass
                        // skips this block.
                        view.setTextColor(t.textSecondary)
                        if (bold) {
                            view.isAllCaps = true
                            view.letterSpacing = 0.08f
                        }
                    }
                }
                is SeekBar -> {
                    // Progress and thumb use the accent; the unfilled track uses the secondary
                    // text color.
                    view.progressTintList = ColorStateList.valueOf(t.accent)
                    view.thumbTintList = ColorStateList.valueOf(t.accent)
                    view.progressBackgroundTintList = ColorStateList.valueOf(t.textSecondary)
                }
            }
        }
    }

    /**
     * Prefers an explicit background tint; otherwise uses a `GradientDrawable` background's fill
     * color, and null for anything else.
     */
    private fun View.tintOf(): Int? =
        backgroundTintList?.defaultColor
            ?: (background as? GradientDrawable)?.color?.defaultColor

    private fun Button.pill(t: Tokens, kind: PillKind) {
        // A 999dp radius is far larger than half of any button's height, which gives fully round
        // ends.
        val corners = dp(999f).toFloat()
        val face = when (kind) {
            PillKind.ION -> GradientDrawable().apply {
                cornerRadius = corners
                setColor(t.accent)
            }
            PillKind.DANGER -> GradientDrawable().apply {
                cornerRadius = corners
                setColor(t.danger)
            }
            PillKind.GLASS -> t.glass(corners)
        }
        // The mask keeps the ripple inside the rounded shape.
        val shape = GradientDrawable().apply {
            cornerRadius = corners
            setColor(0xFFFFFFFF.toInt())
        }
        backgroundTintList = null
        background = RippleDrawable(ColorStateList.valueOf(t.ripple), face, shape)
        // Removing the state animator and elevation drops the raised, shadowed press effect of a
        // default button.
        stateListAnimator = null
        elevation = 0f
        setTextColor(
            when (kind) {
                PillKind.ION -> t.onAccent
                PillKind.DANGER -> 0xFFFFFFFF.toInt()
                PillKind.GLASS -> t.text
            },
        )
        // Only cramped buttons are widened, e.g. a 16dp start padding becomes 24dp on both sides,
        // while 22dp is left as it is.
        if (paddingStart < dp(20f)) {
            setPaddingRelative(dp(24f), paddingTop, dp(24f), paddingBottom)
        }
    }

    private fun Button.closeButton(t: Tokens) {
        // `mutate` keeps the tint from reaching other users of the same drawable resource.
        val x = context.getDrawable(R.drawable.carlink_ic_close)?.mutate()
            ?.apply { setTint(t.text) }
        val inset = dp(12f)
        // The text is cleared so only the icon shows on the button.
        text = ""
        backgroundTintList = null
        val face = t.glass(dp(999f).toFloat())
        val content: Drawable = when {
            // If the close icon can't be loaded, the button shows just the glass disc.
            x == null -> face
            else -> LayerDrawable(arrayOf(face, InsetDrawable(x, inset)))
        }
        // With no mask layer, the ripple is masked by the composite of its content layers.
        background = RippleDrawable(ColorStateList.valueOf(t.ripple), content, null)
        stateListAnimator = null
    }

    /** Rounded glass card: a top-to-bottom rim gradient behind an inset fill. */
    private fun Tokens.glass(radius: Float): Drawable {
        // Both rim colors are flattened onto the glass color. At night the top rim comes out as
        // rgb(64,66,71) (worked in `compose`).
        val rim = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(strokeTop.compose(glass), strokeBottom.compose(glass)),
        ).apply { cornerRadius = radius }
        val body = GradientDrawable().apply {
            // The body's radius is one pixel smaller than the rim's and never negative, so a
            // radius of 0 stays 0.
            cornerRadius = (radius - 1f).coerceAtLeast(0f)
            setColor(glass)
        }
        // Layer 1 is inset by 2 raw pixels (not dp) on every side, leaving that band of rim
        // visible around the body.
        return LayerDrawable(arrayOf(rim, body)).apply { setLayerInset(1, 2, 2, 2, 2) }
    }

    // ── atmosphere ──────────────────────────────────────────────────────────

    /** Full-screen background built from the base, light and fill tokens. */
    private fun Tokens.atmosphere(): Drawable = AtmosphereDrawable(base, light, fill)

    /**
     * The app's mark: the primary layer tinted in the text color with the
     * accent layer on top; falls back to whichever layer could be loaded.
     */
    private fun Tokens.mark(context: Context): Drawable? {
        // Each layer is mutated before tinting, so the shared resource drawables keep their own
        // colors.
        val primary = context.getDrawable(R.drawable.carlink_logo_mark_primary)?.mutate()
            ?.apply { setTint(text) }
        val accentLayer = context.getDrawable(R.drawable.carlink_logo_mark_accent)?.mutate()
            ?.apply { setTint(this@mark.accent) }
        return when {
            primary != null && accentLayer != null -> LayerDrawable(arrayOf(primary, accentLayer))
            else -> primary ?: accentLayer
        }
    }

    /** Opaque RGB composite of this color over [under], by this color's alpha. */
    private fun Int.compose(under: Int): Int {
        // Blends each channel linearly, and the result is always fully opaque. E.g. 0x29FFFFFF
        // over 0xFF1B1E24 has a = 41/255 ≈ 0.161, so red = 255·0.161 + 27·0.839 ≈ 63.7, which
        // rounds to 64. Green and blue come out as 66 and 71.
        val a = Color.alpha(this) / 255f
        fun ch(o: Int, u: Int) = (o * a + u * (1f - a)).roundToInt()
        return Color.rgb(
            ch(Color.red(this), Color.red(under)),
            ch(Color.green(this), Color.green(under)),
            ch(Color.blue(this), Color.blue(under)),
        )
    }

    /**
     * The atmosphere drawable: the base color, a light from the top left and
     * a fill glow from the bottom right.
     */
    private class AtmosphereDrawable(
        private val base: Int,
        private val light: Int,
        private val fill: Int,
    ) : Drawable() {
        /**
         * One paint is reused for the base fill and both gradient passes, so each pass resets the
         * shader and alpha it needs.
         */
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        private var lightShader: Shader? = null
        private var fillShader: Shader? = null
        private var alphaValue = 255

        /**
         * Shaders are rebuilt only when bounds change; until then both are null.
         */
        override fun onBoundsChange(bounds: Rect) {
            // The 1px floor keeps a gradient radius above zero, which `RadialGradient` requires,
            // even for empty bounds.
            val w = bounds.width().toFloat().coerceAtLeast(1f)
            val h = bounds.height().toFloat().coerceAtLeast(1f)
            // E.g. 1280×720 bounds give a span of about 1468.6. The light is centered at (102.4,
            // −72) with radius about 1101, and the fill at (1280, 792) with radius about 881.
            val span = hypot(w, h)
            lightShader = RadialGradient(
                bounds.left + 0.08f * w, bounds.top - 0.10f * h, 0.75f * span,
                light, light and 0x00FFFFFF,
                Shader.TileMode.CLAMP,
            )
            fillShader = RadialGradient(
                bounds.left + 1.00f * w, bounds.top + 1.10f * h, 0.60f * span,
                fill and 0x00FFFFFF or 0xB3000000.toInt(), fill and 0x00FFFFFF,
                Shader.TileMode.CLAMP,
            )
        }

        override fun draw(canvas: Canvas) {
            paint.shader = null
            // Alpha is set after color because setting a color also overwrites the paint's alpha.
            paint.color = base
            paint.alpha = alphaValue
            canvas.drawRect(bounds, paint)
            listOf(lightShader, fillShader).forEach { shader ->
                paint.shader = shader
                // Applies the drawable alpha to each gradient pass as well as to the base.
                paint.alpha = alphaValue
                canvas.drawRect(bounds, paint)
            }
        }

        /**
         * The stored alpha is used by every later draw and reported through `getOpacity`.
         */
        override fun setAlpha(alpha: Int) {
            alphaValue = alpha
            invalidateSelf()
        }

        /**
         * The filter is kept on the shared paint, so every pass uses it.
         */
        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity() = if (alphaValue == 255) PixelFormat.OPAQUE else PixelFormat.TRANSLUCENT
    }

    /**
     * A lazy depth-first walk in pre-order: the view itself comes first, then each child's subtree
     * in index order. Children are counted when a group is reached during iteration, and recursion
     * goes as deep as the view tree.
     */
    private fun View.walk(): Sequence<View> = sequence {
        yield(this@walk)
        if (this@walk is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).walk())
    }
}
