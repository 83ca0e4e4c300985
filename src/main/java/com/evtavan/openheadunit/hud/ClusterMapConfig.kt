package com.evtavan.openheadunit.hud

/**
 * Instrument-cluster map geometry and configuration: panel constants, theme
 * windows, crop insets and crop matrices.
 */
object ClusterMapConfig {

    /** The cluster display is addressed by its known display id. */
    const val DISPLAY_ID = 1
    /** Display type of the cluster. */
    const val DISPLAY_TYPE_CLUSTER = 1
    const val RES_1920x1080 = 3   // codec resolution index -> 1920x1080
    const val RES_1280x720 = 2    // -> 1280x720

    /** The virtual cluster surface in pixels. */
    const val PANEL_WIDTH = 1920
    const val PANEL_HEIGHT = 720
    /** Base crop margins in percent. */
    const val BASE_TOP = 16
    const val BASE_BOTTOM = 25
    const val BASE_LEFT = 35
    const val BASE_RIGHT = 36
    const val STEP_PERCENT = 10
    /** Smallest content span, in percent, that [shift] keeps. */
    private const val MIN_SPAN_PERCENT = 10
    val HORIZONTAL_STEPS = -3..3  // left/right nudge, step 10 -> 30% of width
    val VERTICAL_STEPS = -2..2    // top/bottom nudge, step 10 -> 20% of height

    /** Percent margins used whenever a window is given. */
    private val UNIFIED = Insets(top = 17, bottom = 17, left = 35, right = 35)

    /** Build fingerprints of measured DiLink 5.1 units. */
    private val MEASURED_DILINK51 = setOf(
        "BYD-AUTO/IVI/IVI:13/TP1A" +
                ".220624.014/eng.build20260722.221155:user/release-keys",
        "BYD-AUTO/IVI/IVI:13/TP1A" +
                ".220624.014/eng.build20260705.021352:user/release-keys"
    )

    /** Theme last reported for the cluster, if any. */
    @Volatile
    var reportedTheme: Theme? = null

    fun measured(fingerprint: String): Boolean = fingerprint in MEASURED_DILINK51

    data class Insets(val top: Int, val bottom: Int, val left: Int, val right: Int)

    enum class Width(val value: Int, val left: Int, val right: Int) {
        COMPACT(0, BASE_LEFT, BASE_RIGHT),
        WIDE(1, 16, 16),
        FULL(2, 3, 3);

        companion object {
            /**
             * Unknown values fall back to COMPACT instead of throwing.
             */
            fun of(value: Int): Width = entries.firstOrNull { it.value == value } ?: COMPACT
        }
    }

    /** Visual card theme. MAP uses its own full-band window, see [window]. */
    enum class Theme(val value: Int) {
        SCENARIO(0),
        MAP(1),
        SIMPLE(2);

        companion object {
            fun of(value: Int): Theme = entries.firstOrNull { it.value == value } ?: SCENARIO
        }
    }

    data class Window(val left: Int, val top: Int, val width: Int, val height: Int, val fullMap: Boolean)

    /**
     * The window of a theme on the cluster panel: MAP covers a full-width
     * band, every other theme the right-hand split.
     */
    fun window(theme: Theme): Window = if (theme == Theme.MAP)
        /**
         * mapOffset of this window is (0, 24); the split window gives (660, 0).
         */
        Window(0, 144, PANEL_WIDTH, 480, fullMap = true)  // full-band, center
    else
        Window(1320, 0, 600, PANEL_HEIGHT, fullMap = false)       // the scenario split

    /**
     * Whether a theme is shown on the given layer. Without a theme or a known
     * layer it is always shown.
     */
    fun shownOnLayer(theme: Theme?, mapCardVisible: Boolean, fullMapLayer: Boolean?): Boolean = when {
        theme == null || fullMapLayer == null -> true               // preview
        fullMapLayer -> theme == Theme.MAP                          // full-map only in MAP
        else -> theme != Theme.MAP && mapCardVisible                // split only outside MAP, with the card visible
    }

    /** SIMPLE uses dark styling. */
    fun dark(theme: Theme): Boolean = theme == Theme.SIMPLE

    /** Codec stream sizes selectable for the cluster. */
    enum class Size(val value: Int, val codecResolution: Int, val codecWidth: Int, val codecHeight: Int) {
        NORMAL(0, RES_1920x1080, 1920, 1080),
        LARGE(1, RES_1280x720, 1280, 720);

        companion object {
            fun of(value: Int): Size = entries.firstOrNull { it.value == value } ?: NORMAL
        }
    }

    enum class Detail(val value: Int, val dpi: Int) {
        SMALL(0, 120), NORMAL(1, 160), LARGE(2, 213), EXTRA_LARGE(3, 240);

        companion object {
            /**
             * Unknown values fall back to NORMAL (160 dpi), not to the first entry.
             */
            fun of(value: Int): Detail = entries.firstOrNull { it.value == value } ?: NORMAL
        }
    }

    data class Profile(
        val codecResolution: Int,
        val codecWidth: Int,
        val codecHeight: Int,
        val widthMargin: Int,
        val heightMargin: Int,
        val contentWidth: Int,
        val contentHeight: Int,
        val density: Int,
        val contentInsets: Insets,
        /** Selects the fill-and-pan crop in [cropMatrix]. */
        val jaecoo: Boolean = false
    ) {
        val margins: Insets
            get() = Insets(
                top = heightMargin / 2,
                bottom = heightMargin - heightMargin / 2,
                left = widthMargin / 2,
                right = widthMargin - widthMargin / 2
            )
    }

    fun profile(
        size: Size,
        detail: Detail,
        markerX: Int,
        markerY: Int,
        width: Width = Width.COMPACT,
        window: Window? = null
    ): Profile {
        val contentWidth = size.codecWidth
        // Content keeps the panel's 1920:720 aspect at the codec width. NORMAL gives 1920x720 with
        // a 360px height margin, LARGE gives 1280x480 with 240px.
        val contentHeight = contentWidth * PANEL_HEIGHT / PANEL_WIDTH
        return Profile(
            codecResolution = size.codecResolution,
            codecWidth = size.codecWidth,
            codecHeight = size.codecHeight,
            widthMargin = 0,
            heightMargin = size.codecHeight - contentHeight,
            contentWidth = contentWidth,
            contentHeight = contentHeight,
            density = detail.dpi,
            contentInsets = insets(contentWidth, contentHeight, markerX, markerY, width, window)
        )
    }

    fun insets(
        contentWidth: Int,
        contentHeight: Int,
        markerX: Int,
        markerY: Int,
        width: Width = Width.COMPACT,
        window: Window? = null
    ): Insets {
        val dLeft = markerX.coerceIn(HORIZONTAL_STEPS) * STEP_PERCENT
        val dTop = markerY.coerceIn(VERTICAL_STEPS) * STEP_PERCENT
        val base = basePercent(width, window)
        val (left, right) = shift(base.left, base.right, dLeft)
        val (top, bottom) = shift(base.top, base.bottom, dTop)
        // Integer division drops fractions. Example: NORMAL, COMPACT and no markers give top 115,
        // bottom 180, left 672 and right 691.
        return Insets(
            top = contentHeight * top / 100, bottom = contentHeight * bottom / 100,
            left = contentWidth * left / 100, right = contentWidth * right / 100
        )
    }

    /**
     * A given window replaces both the base margins and the width preset with UNIFIED.
     */
    private fun basePercent(width: Width, window: Window?): Insets = when {
        // Without a window the width preset sets the horizontal margins.
        window == null -> Insets(top = BASE_TOP, bottom = BASE_BOTTOM, left = width.left, right = width.right)
        else -> UNIFIED
    }

    /** Offset of the window's centre from the panel's centre. */
    fun mapOffset(window: Window): Pair<Int, Int> =
        (window.left + window.width / 2 - PANEL_WIDTH / 2) to (window.top + window.height / 2 - PANEL_HEIGHT / 2)

    /**
     * Shift margins by [delta]: a positive delta grows the start margin and
     * shrinks the end margin, keeping the content span unless clamped.
     */
    private fun shift(start: Int, end: Int, delta: Int): Pair<Int, Int> {
        val letterbox = 100 - start - end
        // The content span (letterbox) is kept while the start margin moves. The upper bound
        // treats a span under MIN_SPAN_PERCENT as that minimum. Example: 35/36 with delta 30 gives
        // span 29, start 65 and end 6.
        val newStart = (start + delta).coerceIn(0, 100 - letterbox.coerceAtLeast(MIN_SPAN_PERCENT))
        return newStart to (100 - letterbox - newStart).coerceAtLeast(0)
    }

    // ── J8 ──

    /** Video profile for the J8: full codec frame as content, density scaled by [scale] percent. */
    fun j8VideoProfile(scale: Int, fullHd: Boolean): Profile {
        val width = if (fullHd) 1920 else 1280
        val height = if (fullHd) 1080 else 720
        // Scale is clamped to 60..100 percent, so fullHd at 60 gives 240 * 60 / 100 = 144 dpi.
        val dpi = (if (fullHd) 240 else 160) * scale.coerceIn(60, 100) / 100
        return Profile(
            if (fullHd) RES_1920x1080 else RES_1280x720, width, height, 0, 0, width, height, dpi,
            Insets(0, 0, 0, 0), true
        )
    }

    val j8Profile: Profile = j8VideoProfile(100, true)

    /** Default J8 well on the panel. */
    val j8Well = Window(left = 1300, top = 0, width = 500, height = 620, fullMap = false)

    /** The J8 well moved by [dx]/[dy] within the panel and grown by up to 100px of [padding]. */
    fun placedJ8Well(dx: Int, dy: Int, padding: Int): Window {
        // The unpadded well is first kept inside the panel (x 0..1420, y 0..100). Padding then
        // grows each side and is clipped at the panel edge, so a well at an edge grows less.
        // Example: dx 200 with padding 100 gives left 1320 and width 600.
        val x = (j8Well.left + dx).coerceIn(0, PANEL_WIDTH - j8Well.width)
        val y = (j8Well.top + dy).coerceIn(0, PANEL_HEIGHT - j8Well.height)
        val extra = padding.coerceIn(0, 100)
        val left = (x - extra).coerceAtLeast(0)
        val top = (y - extra).coerceAtLeast(0)
        val right = (j8Well.width + x + extra).coerceAtMost(PANEL_WIDTH)
        val bottom = (j8Well.height + y + extra).coerceAtMost(PANEL_HEIGHT)
        return Window(left, top, right - left, bottom - top, fullMap = false)
    }

    /** Crop matrix for the J8 well; [position] -100..100 pans across the horizontal overflow. */
    fun j8WellMatrix(width: Int, height: Int, position: Int): FloatArray {
        // Always uses the fixed 1920x1080 profile. A 1280x720 frame has the same aspect, so the
        // fill scale relative to the view is the same.
        val matrix = cropMatrix(j8Profile, width, height)
        // -100 shows the left edge of the overflow, +100 its right edge.
        val horizontalSpare = (width * (matrix[0] - 1f)).coerceAtLeast(0f)
        matrix[2] = -horizontalSpare * ((position.coerceIn(-100, 100) + 100) / 200f)
        return matrix
    }

    /**
     * Window for a J8 state: none when closed, the full panel for area 1 with
     * status 1, otherwise the well.
     */
    fun j8Window(area: Int, status: Int, closed: Boolean): Window? = when {
        closed -> null
        // Only area 1 with status 1 takes the whole panel. A closed state wins over any area or
        // status.
        area == 1 && status == 1 -> Window(0, 0, PANEL_WIDTH, PANEL_HEIGHT, fullMap = true)
        else -> j8Well
    }

    /**
     * Crop matrix (scaleX, scaleY, translateX, translateY) of a profile's
     * content in a view, with zoom (100..180%) and a left pan in percent of
     * the view width, limited to the zoom's spare room.
     */
    fun cropMatrix(
        profile: Profile,
        viewWidth: Int,
        viewHeight: Int,
        zoomPercent: Int = 100,
        leftPercent: Int = 0
    ): FloatArray {
        // Example: a 600x720 view of a 1920x1080 frame gives fill max(0.3125, 0.667) = 0.667, a
        // 1280x720 image, spareX 340 and translateX -340 before any pan.
        if (profile.jaecoo) {
            // Fill the view with the whole codec frame, centred vertically.
            val fill = maxOf(
                viewWidth.toFloat() / profile.codecWidth,
                viewHeight.toFloat() / profile.codecHeight
            )
            val scale = zoomPercent.coerceIn(100, 180) * fill / 100f
            val width = profile.codecWidth * scale
            val height = profile.codecHeight * scale
            val spareX = ((width - viewWidth) / 2f).coerceAtLeast(0f)
            // The pan is capped at spareX so the frame's right edge never enters the view. A
            // negative percent counts as zero.
            val shift = (leftPercent.coerceAtLeast(0) * viewWidth / 100f).coerceAtMost(spareX)
            return floatArrayOf(width / viewWidth, height / viewHeight, -spareX - shift, (viewHeight - height) / 2f)
        }
        val contentLeft = profile.margins.left
        val contentTop = profile.margins.top
        // profile() always sets widthMargin 0, so scaleX is 1 there. For NORMAL, scaleY is
        // 1080/720 = 1.5 and translateY is a quarter of the view height, which moves the 180px top
        // margin out of view.
        val scaleX = profile.codecWidth.toFloat() / profile.contentWidth
        val scaleY = profile.codecHeight.toFloat() / profile.contentHeight
        val translateX = -contentLeft.toFloat() * viewWidth / profile.contentWidth
        val translateY = -contentTop.toFloat() * viewHeight / profile.contentHeight
        val zoom = zoomPercent.coerceIn(100, 180) / 100f
        // Zoom grows around the centre, half the extra size on each side. With scaleX 1, the left
        // pan may use at most that half, so the right edge stays covered.
        val extraX = viewWidth * (zoom - 1f) / 2f
        val extraY = viewHeight * (zoom - 1f) / 2f
        val left = (viewWidth * leftPercent.coerceAtLeast(0) / 100f).coerceAtMost(extraX)
        return floatArrayOf(scaleX * zoom, scaleY * zoom, translateX * zoom - extraX - left, translateY * zoom - extraY)
    }
}
