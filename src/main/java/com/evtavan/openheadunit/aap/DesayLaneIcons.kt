package com.evtavan.openheadunit.aap

/**
 * Maps a lane guidance lane (direction set) to a lane guidance icon state id.
 * The states are resolved by exact set membership against a fixed table, never by bit math.
 *
 * Identifiers use raw direction enum names ("LEFT45", "STRAIGHT_AHEAD", "RIGHT_FROM_LEFT", ...).
 */
object DesayLaneIcons {

    /**
     * These values are the tokens inside ICONS keys, so changing one breaks every lookup that uses
     * it. direction() first folds the angle into -180..180, so 200 becomes -160 and gives LEFT180,
     * and -190 becomes 170 and gives RIGHT180.
     */
    const val LEFT180 = "LEFT180"
    const val LEFT135 = "LEFT135"
    const val LEFT90 = "LEFT90"
    const val LEFT45 = "LEFT45"
    const val STRAIGHT = "STRAIGHT_AHEAD"
    const val RIGHT45 = "RIGHT45"
    const val RIGHT90 = "RIGHT90"
    const val RIGHT135 = "RIGHT135"
    const val RIGHT180 = "RIGHT180"

    /** Quantize a turn angle (deg) to a canonical direction. */
    fun direction(angleDegrees: Int): String = when (val a = (((angleDegrees % 360) + 360) % 360)
        .let { if (it > 180) it - 360 else it }) {
        // a already folded into -180..180
        in -22..22 -> STRAIGHT
        in 23..67 -> RIGHT45
        in 68..112 -> RIGHT90
        in 113..157 -> RIGHT135
        in -67..-23 -> LEFT45
        in -112..-68 -> LEFT90
        in -157..-113 -> LEFT135
        in 158..180, in -180..-158 -> if (a > 0) RIGHT180 else LEFT180
        else -> STRAIGHT
    }

    /** The table only knows the canonical directions; 45-degree, shift and cross-over variants
     *  fall back to straight, 135-degree ones to the matching 180-degree arrow. */
    fun simplify(direction: String): String = when (direction) {
        "LEFT_FROM_RIGHT", "RIGHT_FROM_LEFT" -> STRAIGHT
        // 45-degree and shift arrows become STRAIGHT_AHEAD, so LEFT45 with STRAIGHT_AHEAD later
        // dedups to a single entry.
        LEFT45, "LEFT_SHIFT" -> STRAIGHT
        RIGHT45, "RIGHT_SHIFT" -> STRAIGHT
        LEFT135 -> LEFT180
        RIGHT135 -> RIGHT180
        else -> direction
    }

    /**
     * Resolve the icon for a lane.
     *
     * [highlighted] is the addressed lane direction, [available] all directions of the lane.
     * Keys have the form "highlighted||sorted|directions"; an empty highlighted part means no
     * highlighted direction.
     */
    fun iconId(highlighted: String?, available: Collection<String>): Int {
        val dirs = sortedDirs(highlighted, available)
        // Exact key: highlighted direction first, then all directions, separated by '|'.
        val key = ((highlighted?.let { simplify(it) }?.takeIf { it.isNotEmpty() }) ?: "") + "||" + dirs.joinToString("|")
        // Example: LEFT90 with available STRAIGHT_AHEAD and LEFT90 gives
        // "LEFT90||LEFT90|STRAIGHT_AHEAD", which is 31.
        ICONS[key]?.let { return it }
        // Single-direction key: highlighted direction alone.
        val active = highlighted?.let { simplify(it) }?.takeIf { it.isNotEmpty() }
        if (active != null) {
            // Example: LEFT90 with LEFT90, RIGHT90 and RIGHT180 has no exact key, so the lone
            // LEFT90 arrow (64) is shown.
            ICONS[active + "||" + active]?.let { return it }
            // Nearest known shape by set overlap if the exact shape is unknown.
            return ICONS.entries
                .filter { it.key.startsWith("$active||") }
                .maxByOrNull { entry -> overlap(entry.key.substringAfter("||"), dirs) }
                ?.value ?: backgroundIconId(available)
        }
        // Reached when highlighted is null or empty after simplify, so no highlighted key is
        // tried.
        return backgroundIconId(available)
    }

    /** Icon without a highlighted direction. */
    fun backgroundIconId(available: Collection<String>): Int {
        // Passing null means a highlighted direction never affects the background icon.
        val dirs = sortedDirs(null, available)
        val key = "||" + dirs.joinToString("|")
        // Ties go to the first entry in table order. LEFT90 with RIGHT180 has no exact key and
        // matches at most one direction anywhere, so it gets "||LEFT90", which is 1.
        return ICONS[key] ?: ICONS.entries
            .filter { it.key.startsWith("||") }
            .maxByOrNull { entry -> overlap(entry.key.substringAfter("||"), dirs) }
            ?.value ?: 0
    }

    private fun sortedDirs(highlighted: String?, available: Collection<String>): List<String> {
        // Dedup happens after simplify, so different raw names that map to the same direction
        // count once.
        val set = LinkedHashSet<String>()
        // Dedup and drop empty direction names.
        available.map { simplify(it) }.filter { it.isNotEmpty() }.forEach { set.add(it) }
        // The highlighted direction is always part of the directions half of the key, even if
        // absent from available.
        highlighted?.let { simplify(it) }?.takeIf { it.isNotEmpty() }?.let { set.add(it) }
        // An empty set becomes STRAIGHT_AHEAD, so a key never ends in a bare "||".
        if (set.isEmpty()) set.add(STRAIGHT)
        // Unknown names sort after all known ones in their input order, because sortedBy is
        // stable.
        return set.sortedBy { ORDER.indexOf(it).let { i -> if (i < 0) 99 else i } }
    }

    /**
     * Counts directions in dirs that appear in the pattern. Extra pattern directions cost nothing,
     * e.g. "LEFT90|STRAIGHT_AHEAD" against LEFT90 and RIGHT90 scores 1.
     */
    private fun overlap(pattern: String, dirs: List<String>): Int =
        pattern.split('|').filter { it.isNotEmpty() }.toSet().let { k -> dirs.count { it in k } }

    // key = highlighted direction || all directions sorted by ORDER.
    private val ICONS: Map<String, Int> = mapOf(
        // ---- no highlighted direction ----
        "||STRAIGHT_AHEAD" to 0,
        "||LEFT90" to 1,
        "||LEFT90|STRAIGHT_AHEAD" to 2,
        "||RIGHT90" to 3,
        "||STRAIGHT_AHEAD|RIGHT90" to 4,
        "||LEFT180" to 5,
        "||LEFT90|RIGHT90" to 6,
        "||LEFT90|STRAIGHT_AHEAD|RIGHT90" to 7,
        "||RIGHT180" to 8,
        "||LEFT180|STRAIGHT_AHEAD" to 9,
        "||STRAIGHT_AHEAD|RIGHT180" to 10,
        "||LEFT180|LEFT90" to 11,
        "||RIGHT90|RIGHT180" to 12,
        // ---- highlighted direction within a combined set ----
        "STRAIGHT_AHEAD||LEFT90|STRAIGHT_AHEAD" to 30,
        "LEFT90||LEFT90|STRAIGHT_AHEAD" to 31,
        "STRAIGHT_AHEAD||STRAIGHT_AHEAD|RIGHT90" to 32,
        "RIGHT90||STRAIGHT_AHEAD|RIGHT90" to 33,
        "LEFT90||LEFT90|RIGHT90" to 34,
        "RIGHT90||LEFT90|RIGHT90" to 35,
        "STRAIGHT_AHEAD||LEFT90|STRAIGHT_AHEAD|RIGHT90" to 36,
        "LEFT90||LEFT90|STRAIGHT_AHEAD|RIGHT90" to 37,
        "RIGHT90||LEFT90|STRAIGHT_AHEAD|RIGHT90" to 38,
        "STRAIGHT_AHEAD||LEFT180|STRAIGHT_AHEAD" to 39,
        "LEFT180||LEFT180|STRAIGHT_AHEAD" to 40,
        "STRAIGHT_AHEAD||STRAIGHT_AHEAD|RIGHT180" to 41,
        "RIGHT180||STRAIGHT_AHEAD|RIGHT180" to 42,
        "LEFT90||LEFT180|LEFT90" to 43,
        "LEFT180||LEFT180|LEFT90" to 44,
        "RIGHT90||RIGHT90|RIGHT180" to 45,
        "RIGHT180||RIGHT90|RIGHT180" to 46,
        // no highlighted direction, combined set
        "||LEFT180|LEFT90|STRAIGHT_AHEAD" to 49,
        // ---- single highlighted direction ----
        "STRAIGHT_AHEAD||STRAIGHT_AHEAD" to 63,
        "LEFT90||LEFT90" to 64,
        "RIGHT90||RIGHT90" to 65,
        "LEFT180||LEFT180" to 66,
        "RIGHT180||RIGHT180" to 67,
        "STRAIGHT_AHEAD||LEFT180|LEFT90|STRAIGHT_AHEAD" to 71,
        "LEFT90||LEFT180|LEFT90|STRAIGHT_AHEAD" to 72,
        "LEFT180||LEFT180|LEFT90|STRAIGHT_AHEAD" to 73,
        "RIGHT90||LEFT180|RIGHT90" to 74,
        "LEFT180||LEFT180|RIGHT90" to 75,
        "STRAIGHT_AHEAD||LEFT180|STRAIGHT_AHEAD|RIGHT90" to 79,
        "RIGHT90||LEFT180|STRAIGHT_AHEAD|RIGHT90" to 80,
        "LEFT180||LEFT180|STRAIGHT_AHEAD|RIGHT90" to 81,
        "LEFT90||LEFT90|RIGHT180" to 82,
        "RIGHT180||LEFT90|RIGHT180" to 83
    )

    /** Left-to-right ordering of directions used to build keys. */
    private val ORDER = listOf(LEFT180, LEFT135, LEFT90, LEFT45, STRAIGHT, RIGHT45, RIGHT90, RIGHT135, RIGHT180)
}
