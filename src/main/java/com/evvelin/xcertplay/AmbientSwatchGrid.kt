/*
 * Shows the album palette colors as round tappable swatches in a ViewGroup that measures and
 * places them itself. onMeasure derives the column count and row height from the available width
 * and stores them. onLayout then reads those values to center each swatch in its cell, mirroring
 * columns in right-to-left layouts. A tap goes through toggle, which updates selection, redraws
 * every swatch through refresh and reports the new set to onChanged. setSelection redraws without
 * calling onChanged.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.media.AmbientAlbumPalette
import kotlin.math.roundToInt

/**
 * The album palette swatches, wrapped into as many centered columns as fit.
 * The ring of a selected swatch uses the given accent color.
 */
internal class AmbientSwatchGrid(
    context: Context,
    private val accent: Int,
    initial: Set<Int>,
    var single: Boolean,
    private val onChanged: (Set<Int>) -> Unit,
    private val onLastDeselected: () -> Unit,
) : ViewGroup(context) {
    /**
     * Holds color indices that match the keys of swatches.
     */
    var selection: Set<Int> = initial
        private set
    /**
     * Keyed by color index 1..COLORS. Views were added in that order, so child i shows color i +
     * 1, and layout places them by child order.
     */
    private val swatches = HashMap<Int, FrameLayout>()
    private val density = context.resources.displayMetrics.density
    /**
     * rowHeight and columns are written by onMeasure and read by onLayout. columns starts at 1, so
     * the divisions in onLayout never divide by zero.
     */
    private var rowHeight = 0
    private var columns = 1

    init {
        for (index in 1..COLORS) {
            swatchView(context, index).also {
                swatches[index] = it
                addView(it)
            }
        }
        refresh()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Each cell is the swatch plus a margin on both sides. At density 2 that is 88 + 10 × 2 =
        // 108 px.
        val minimumCell = dp(SWATCH_DP) + dp(MARGIN_DP) * 2
        val width = resolveSize(
            MeasureSpec.getSize(widthMeasureSpec).coerceAtLeast(minimumCell + paddingLeft + paddingRight),
            widthMeasureSpec,
        )
        val content = (width - paddingLeft - paddingRight).coerceAtLeast(0)
        // With 400 px of content, 400 / 108 gives 3 columns. If a parent spec clamps the width
        // below one cell, the count stays at 1 and the swatch shrinks, possibly to zero.
        columns = (content / minimumCell).coerceAtLeast(1)
        // Continuing 400 px / 3 columns at density 2: min(88, 133 − 20 = 113) keeps the full 88 px
        // swatch.
        val size = minOf(dp(SWATCH_DP), (content / columns - dp(MARGIN_DP) * 2).coerceAtLeast(0))
        val childSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
        for (index in 0 until childCount) getChildAt(index).measure(childSpec, childSpec)
        rowHeight = size + dp(MARGIN_DP) * 2
        // This is ceiling division: 31 swatches in 3 columns gives (31 + 2) / 3 = 11 rows.
        val rows = (childCount + columns - 1) / columns
        setMeasuredDimension(width, resolveSize(paddingTop + rowHeight * rows + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val content = (right - left - paddingLeft - paddingRight).coerceAtLeast(0)
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            val logicalColumn = index % columns
            // In right-to-left layouts the first swatch goes in the last column.
            val column = if (layoutDirection == LAYOUT_DIRECTION_RTL) columns - 1 - logicalColumn else logicalColumn
            // Cell edges come from integer proportions, so any rounding remainder is spread across
            // columns instead of collecting at the right end.
            val cellStart = paddingLeft + content * column / columns
            val cellEnd = paddingLeft + content * (column + 1) / columns
            val x = cellStart + (cellEnd - cellStart - child.measuredWidth) / 2
            val y = paddingTop + index / columns * rowHeight + dp(MARGIN_DP)
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        }
    }

    /**
     * Every override yields MarginLayoutParams. onMeasure and onLayout never read child margins;
     * spacing comes from MARGIN_DP alone.
     */
    override fun generateDefaultLayoutParams(): LayoutParams =
        MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams =
        MarginLayoutParams(context, attrs)
    override fun generateLayoutParams(p: LayoutParams): LayoutParams =
        MarginLayoutParams(p)
    override fun checkLayoutParams(p: LayoutParams): Boolean =
        p is MarginLayoutParams

    fun setSelection(colors: Set<Int>) {
        selection = colors
        refresh()
    }

    /**
     * toggle also checks the grid's own isEnabled, so taps are ignored while disabled even if a
     * swatch still receives one.
     */
    fun setInteractive(enabled: Boolean) {
        isEnabled = enabled
        swatches.values.forEach { it.isEnabled = enabled }
        alpha = if (enabled) 1f else 0.40f
    }

    private fun swatchView(context: Context, colorIndex: Int): FrameLayout {
        val check = TextView(context).apply {
            text = "\u2713"
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            // Picks the check color for contrast against the swatch fill, using the same
            // brightness test as isLight.
            setTextColor(
                if (isLight(AmbientAlbumPalette.previewRgb(colorIndex))) Color.BLACK else Color.WHITE,
            )
            // refresh finds the check mark by this tag.
            tag = CHECK
        }
        return FrameLayout(context).apply {
            isClickable = true
            isFocusable = true
            addView(check, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            setOnClickListener { toggle(colorIndex) }
        }
    }

    private fun toggle(colorIndex: Int) {
        if (!isEnabled) return
        // In single mode, tapping the already chosen color produces an equal set and stops at the
        // next check. In multi mode, removing the only chosen color is refused and
        // onLastDeselected runs instead, with the selection unchanged.
        val next = if (single) setOf(colorIndex) else when {
            colorIndex in selection && selection.size == 1 -> return onLastDeselected()
            colorIndex in selection -> selection - colorIndex
            else -> selection + colorIndex
        }
        // This compares sets by value, so an unchanged selection skips the redraw and the
        // callback.
        if (next == selection) return
        selection = next
        refresh()
        onChanged(next)
    }

    /**
     * Builds a fresh oval drawable for each swatch on every call. Selected swatches get a 3 dp
     * ring in the accent color; others get a 1 dp gray ring.
     */
    private fun refresh() {
        for ((colorIndex, swatch) in swatches) {
            val selected = colorIndex in selection
            swatch.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(AmbientAlbumPalette.previewRgb(colorIndex))
                setStroke(if (selected) dp(3) else dp(1), if (selected) accent else UNSELECTED_RING)
            }
            swatch.findViewWithTag<TextView>(CHECK).visibility = if (selected) VISIBLE else INVISIBLE
            swatch.contentDescription = context.getString(
                if (selected) R.string.settings_ambient_swatch_selected
                else R.string.settings_ambient_swatch,
                colorIndex,
            )
        }
    }

    /**
     * Weighted RGB brightness. Pure red gives 76.2, so it gets a white check; yellow (255, 255, 0)
     * gives 225.9, so it gets a black check.
     */
    private fun isLight(rgb: Int) =
        0.299 * Color.red(rgb) + 0.587 * Color.green(rgb) + 0.114 * Color.blue(rgb) > 150.0

    /**
     * At density 2.625, 44 dp becomes 115.5, rounded to 116 px.
     */
    private fun dp(value: Int) = (value * density).roundToInt()
    companion object {
        private const val CHECK = "check"
        const val COLORS = 31
        private const val SWATCH_DP = 44
        private const val MARGIN_DP = 5
        // An ARGB color: gray with partial alpha.
        private const val UNSELECTED_RING = 0x55808080
    }
}
