/*
 * Draws a navigation turn card: a translucent rounded card holding a maneuver glyph chip, a
 * distance line and a road or exit line, plus a pill-shaped strip underneath with arrival time,
 * trip duration and remaining distance. Callers push state through setPlan, setNightMode and
 * setGuidance, and onDraw repaints from those stored fields, taking card geometry from
 * ClusterTurnCardPlacement.card for the current view size and plan. applyPalette rewrites the
 * shared Paint colors when night mode changes. One scratch RectF is reset before each rounded
 * shape, and the glyph drawable is cached by resource id.
 */
package com.evtavan.openheadunit.hud

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import com.evtavan.openheadunit.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Renders the live guidance "turn card" into the cluster image.
 *
 * The card position comes from [ClusterTurnCardPlacement].
 */
class ClusterTurnCardView(context: Context) : View(context) {
    private val accent = Color.rgb(0x0A, 0x84, 0xFF)
    private val glassPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val chipPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }
    private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }
    private val badgeTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val distancePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val roadPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    private val infoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    /**
     * Scratch rectangle shared by the card, chip and strip drawing; each use calls set() first, so
     * no shape depends on a previous one.
     */
    private val rect = RectF()

    private var glyph: Drawable? = null
    /**
     * Cached resource id of the loaded glyph; 0 is never a generated resource id, so the first
     * drawGlyph call always loads a drawable.
     */
    private var glyphRes = 0
    private var guidance: BydGuidance? = null
    private var plan: ClusterMapConfig.Window? = null
    private var night = false

    init {
        // Gives the paints their day colors before the first draw, because night starts false.
        applyPalette()
    }

    fun setPlan(next: ClusterMapConfig.Window?) {
        plan = next
        invalidate()
    }

    /** Dim the card surface for night mode while keeping the accent maneuver chip. */
    fun setNightMode(next: Boolean) {
        // Skips the palette rewrite and repaint when the mode is unchanged.
        if (next == night) return
        night = next
        applyPalette()
        invalidate()
    }

    fun setGuidance(next: BydGuidance?) {
        // Visibility is set before the equality check, so a null guidance hides the view even when
        // it equals the stored value; only the repaint is skipped for repeats.
        visibility = if (next == null) GONE else VISIBLE
        if (guidance == next) return
        guidance = next
        invalidate()
    }

    private fun applyPalette() {
        glassPaint.color = if (night) Color.argb(0xD9, 0x0C, 0x0E, 0x12) else Color.argb(0xD9, 0x1C, 0x1C, 0x1E)
        chipPaint.color = Color.argb(0x27, 0xFF, 0xFF, 0xFF)
        strokePaint.color = Color.argb(if (night) 0x23 else 0x21, 0xFF, 0xFF, 0xFF)
        distancePaint.color = if (night) Color.rgb(0xF0, 0xF2, 0xF6) else Color.WHITE
        roadPaint.color = if (night) Color.argb(0xB3, 0xB0, 0xB6, 0xC0) else Color.argb(0xB3, 0xC7, 0xC7, 0xCC)
        infoPaint.color = if (night) Color.argb(0xE0, 0xE2, 0xE4, 0xEC) else Color.argb(0xE0, 0xEB, 0xEB, 0xF0)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn without guidance or when the placement yields no card box.
        val next = guidance ?: return
        val card = ClusterTurnCardPlacement.card(width, height, plan) ?: return
        val h = card.height.toFloat()
        val w = card.width.toFloat()
        // Corner radius is 30% of the card height, so a 100 px tall card gets 30 px corners.
        val radius = h * 0.30f
        rect.set(card.left.toFloat(), card.top.toFloat(), card.left + w, card.top + h)
        canvas.drawRoundRect(rect, radius, radius, glassPaint)
        canvas.drawRoundRect(rect, radius, radius, strokePaint)

        // Square chip at 76% of the card height, inset 12% from the left and vertically centred;
        // for h=100 the chip is 76 px with a 12 px top gap.
        val chip = h * 0.76f
        val chipLeft = card.left + h * 0.12f
        val chipTop = card.top + (h - chip) / 2f
        rect.set(chipLeft, chipTop, chipLeft + chip, chipTop + chip)
        canvas.drawRoundRect(rect, chip * 0.26f, chip * 0.26f, chipPaint)
        drawGlyph(canvas, next, chipLeft, chipTop, chip)

        // For a card at left 0 with w=400 and h=100, textLeft = 12+76+14 = 102, textRight = 390
        // and maxWidth = 288.
        val textLeft = chipLeft + chip + h * 0.14f
        val textRight = card.left + w - h * 0.10f
        val maxWidth = textRight - textLeft
        // A card too narrow for text also returns before drawInfoStrip, so the info strip
        // disappears with the text.
        if (maxWidth <= 0f) return

        distancePaint.textSize = h * 0.30f
        roadPaint.textSize = h * 0.17f
        canvas.drawText(ellipsize(distanceLabel(next.distanceMeters), maxWidth, distancePaint), textLeft, card.top + h * 0.44f, distancePaint)

        // A roundabout exit from 1 to 9 replaces the road name with the exit label; other exit
        // values fall back to next.road.
        val road = if (next.roundaboutExit in 1..9) context.getString(R.string.turn_card_exit, next.roundaboutExit) else next.road
        if (road.isNotBlank()) {
            canvas.drawText(ellipsize(road, maxWidth, roadPaint), textLeft, card.top + h * 0.72f, roadPaint)
        }

        drawInfoStrip(canvas, next, card)
    }

    /** Route info (ETA - duration - remaining distance) as a compact strip hung directly beneath the turn card. */
    private fun drawInfoStrip(canvas: Canvas, next: BydGuidance, card: ClusterTurnCardPlacement.Box) {
        val parts = ArrayList<String>()
        if (next.remainingSeconds > 0) {
            // Arrival time is the current wall clock plus the remaining seconds, formatted as
            // HH:mm in the default locale.
            val arrival = Date(System.currentTimeMillis() + next.remainingSeconds * 1000L)
            parts += context.getString(R.string.turn_card_info_arrival, SimpleDateFormat("HH:mm", Locale.getDefault()).format(arrival))
            // For 5430 s, hours = 1 and minutes = 1830/60 = 30, so the hours-and-minutes string is
            // used; 45 s yields 0 minutes in the minutes-only string.
            val hours = next.remainingSeconds / 3600
            val minutes = (next.remainingSeconds % 3600) / 60
            parts += if (hours > 0) context.getString(R.string.turn_card_info_duration_hm, hours, minutes) else context.getString(R.string.turn_card_info_duration_m, minutes)
        }
        if (next.remainingMeters > 0) {
            // Meters are divided as a double, so 12345 m passes 12.345 to the string resource for
            // formatting.
            parts += context.getString(R.string.turn_card_info_km, next.remainingMeters / 1000.0)
        }
        if (parts.isEmpty()) return

        // The strip is 40% of the card height with a 34 px floor; a 60 px card gives 24, which is
        // raised to 34.
        val stripHeight = (card.height * 0.40f).coerceAtLeast(34f)
        // Sits just below the turn card (a gap of 5% of the card height), kept inside the view's bottom edge.
        val stripTop = (card.top + card.height * 1.05f).coerceAtMost(height - stripHeight)
        infoPaint.textSize = stripHeight * 0.42f
        val label = parts.joinToString("   ·   ")
        val labelWidth = infoPaint.measureText(label)
        // Stay roughly as wide as the turn card (plus generous side padding) and never flush to the screen edges.
        // The pill is centred on the turn card's centre; the text is centred in the pill.
        val stripWidth = maxOf(card.width.toFloat(), labelWidth + stripHeight * 0.9f).coerceAtMost(width - 16f)
        val cardCenterX = card.left + card.width / 2f
        // Keeps a 4 px margin on both sides. Example: width 800, strip 300, card centre 700 gives
        // 550, which is clamped to 496. The coerceAtLeast keeps the upper bound at or above 4 so
        // coerceIn never gets an empty range.
        val stripLeft = (cardCenterX - stripWidth / 2f).coerceIn(4f, (width - stripWidth - 4f).coerceAtLeast(4f))
        rect.set(stripLeft, stripTop, stripLeft + stripWidth, stripTop + stripHeight)
        canvas.drawRoundRect(rect, stripHeight / 2f, stripHeight / 2f, glassPaint)
        canvas.drawRoundRect(rect, stripHeight / 2f, stripHeight / 2f, strokePaint)
        // Ellipsize so the label can never overflow a pill narrowed at the screen edge (would clip mid-character).
        val shownLabel = ellipsize(label, stripWidth - stripHeight * 0.6f, infoPaint)
        // infoPaint uses default left alignment, so the measured label width is subtracted to
        // centre it by hand; the baseline is at 69% of the strip height.
        canvas.drawText(shownLabel, stripWidth / 2f + stripLeft - infoPaint.measureText(shownLabel) / 2f, stripTop + stripHeight * 0.69f, infoPaint)
    }

    private fun drawGlyph(canvas: Canvas, next: BydGuidance, left: Float, top: Float, side: Float) {
        // The drawable is reloaded only when the icon maps to a different resource. mutate() keeps
        // the accent tint from spreading into the drawable's shared constant state.
        val res = glyphRes(next.clusterIcon)
        if (res != glyphRes) {
            glyphRes = res
            glyph = ContextCompat.getDrawable(context, res)?.mutate()?.apply { setTint(accent) }
        }
        // The glyph is inset by 10% of the chip on each side, and the bounds are truncated to
        // whole pixels.
        val inset = side * 0.10f
        glyph?.setBounds(
            (left + inset).toInt(), (top + inset).toInt(),
            (left + side - inset).toInt(), (top + side - inset).toInt()
        )
        glyph?.draw(canvas)

        // The exit badge is a circle 42% of the chip wide, sitting in the chip's bottom-right
        // corner, and is drawn only for exits 1 to 9.
        val exit = next.roundaboutExit.takeIf { it in 1..9 } ?: return
        val badge = side * 0.42f
        val cx = left + side - badge / 2f
        val cy = top + side - badge / 2f
        canvas.drawCircle(cx, cy, badge / 2f, badgePaint)
        badgeTextPaint.textSize = badge * 0.62f
        // Shifting the baseline by half of ascent plus descent centres the digit vertically on cy.
        canvas.drawText(exit.toString(), cx, cy - (badgeTextPaint.descent() + badgeTextPaint.ascent()) / 2f, badgeTextPaint)
    }

    private fun distanceLabel(meters: Int): String = when {
        // At 20 m or less the "now" label is shown. Kilometres are truncated to one decimal: 1249
        // gives 12/10f = 1.2, and 1999 gives 1.9.
        meters <= 20 -> context.getString(R.string.turn_card_now)
        meters < 1000 -> context.getString(R.string.turn_card_distance_m, meters)
        else -> context.getString(R.string.turn_card_distance_km, ((meters / 100) / 10f))
    }

    private fun ellipsize(text: String, maxWidth: Float, paint: Paint): String {
        // Drops one trailing character at a time until the text plus an ellipsis fits. When end
        // reaches 0, a lone ellipsis is returned even if it is wider than maxWidth.
        if (paint.measureText(text) <= maxWidth) return text
        for (end in text.length downTo 0) {
            val candidate = text.take(end) + "\u2026"
            if (paint.measureText(candidate) <= maxWidth || end == 0) return candidate
        }
        return "\u2026"
    }

    /**
     * glyphRes sits on the companion, so the icon mapping can be called without a view instance.
     */
    companion object {
        /** Maps a cluster maneuver icon code to its turn-card drawable; unknown codes fall back to straight. */
        fun glyphRes(icon: Int): Int = when (icon) {
            2 -> R.drawable.ic_turn_card_turn_left
            3 -> R.drawable.ic_turn_card_turn_right
            4 -> R.drawable.ic_turn_card_turn_slight_left
            5 -> R.drawable.ic_turn_card_turn_slight_right
            6 -> R.drawable.ic_turn_card_turn_sharp_left
            7 -> R.drawable.ic_turn_card_turn_sharp_right
            8 -> R.drawable.ic_turn_card_u_turn_left
            // These four icon codes share one roundabout drawable; the exit number is shown
            // separately as a badge.
            11, 12, 17, 18 -> R.drawable.ic_turn_card_roundabout_right
            15 -> R.drawable.ic_turn_card_sports_score
            19 -> R.drawable.ic_turn_card_u_turn_right
            else -> R.drawable.ic_turn_card_straight
        }
    }
}
