package com.bradania.zotero.reader

/**
 * Ordering rules for the reader's sections, which sit on either side of a fixed [main]
 * section. An order is stored as a comma-separated list of section ids.
 */
open class SectionOrderRules<S>(
    private val main: S,
    private val id: (S) -> String,
    private val fromId: (String) -> S?,
) {
    /**
     * Parses a stored order.
     *
     * Tokens that map to no section are dropped and repeated sections are kept once.
     * Sections in [default] that the stored order lacks are merged in by [withMissing].
     *
     * Absent, blank, or unparseable input yields [default] as the order.
     */
    fun decode(raw: String?, default: List<S>): List<S> {
        if (raw.isNullOrBlank()) return default
        val decoded =
            raw.split(',').mapNotNullTo(LinkedHashSet()) { fromId(it.trim()) }
        // Every token unknown (e.g. "x,y") leaves the set empty, which falls back to default
        // rather than an empty order.
        return if (decoded.isEmpty()) default else withMissing(decoded.toList(), default)
    }

    /** The storage form ([decode] parses it back). */
    fun encode(order: List<S>): String = order.joinToString(",", transform = id)

    /**
     * Merges the entries of [default] that [order] lacks into [order]: each one is
     * inserted right after the nearest entry preceding it in [default] that is already
     * present, or at the front when there is none.
     *
     * The existing arrangement of [order] is kept as-is.
     */
    fun withMissing(order: List<S>, default: List<S>): List<S> {
        val merged = order.toMutableList()
        // Items are visited in default order; each insert shifts later indexes, which is why
        // indexOf is recomputed per item.
        default.forEachIndexed { at, item ->
            if (item in merged) return@forEachIndexed
            // Only items earlier in default can anchor, so with default [a, b, c] and order [c,
            // a], b goes right after a: [c, a, b].
            val anchor = default.subList(0, at).lastOrNull { it in merged }
            // An item inserted in an earlier pass is already in merged, so later missing items can
            // anchor on it.
            merged.add(if (anchor == null) 0 else merged.indexOf(anchor) + 1, item)
        }
        return merged
    }

    /**
     * The order after dropping [dragged] at [visibleIndex] among the other shown sections.
     *
     * [dragged] is inserted before the shown section currently at [visibleIndex], at the
     * front when the index is zero or less, or at the end when it is past the last shown
     * section; the other sections keep their relative order. When no other section is
     * shown, [order] is returned unchanged.
     */
    fun moving(order: List<S>, dragged: S, visibleIndex: Int, shown: Set<S>): List<S> {
        // Removing dragged first makes visibleIndex count only the other sections, matching the
        // drop position the user sees.
        val rest = order.filter { it != dragged }
        val others = rest.filter { it in shown }
        if (others.isEmpty()) return order
        return rest.toMutableList().apply {
            when {
                visibleIndex <= 0 -> add(0, dragged)
                visibleIndex >= others.size -> add(dragged)
                else -> add(indexOf(others[visibleIndex]), dragged)
            }
        }
    }

    /**
     * Moves [section] to the screen edge opposite the one it is on, mirroring the
     * leading and trailing sides when [rtl] is set.
     *
     * Returns null for a section that has no side: the main section, or a section not
     * in [order].
     */
    fun screenMove(order: List<S>, section: S, rtl: Boolean): ScreenMove<S>? {
        val initialSide = side(order, section) ?: return null
        // Equality chains left to right: (side == LEADING) == rtl. In LTR a leading section gets
        // false (goes right); in RTL a leading section gets true.
        val toScreenLeft = initialSide == Side.LEADING == rtl
        // Screen left is the leading edge in LTR and the trailing edge in RTL, so the logical edge
        // is toScreenLeft XOR rtl.
        val reordered = movedToEdge(order, section, leading = toScreenLeft != rtl)
        return ScreenMove(toScreenLeft, reordered)
    }

    /** Which side [section] is on, null when it has no side (main, or not in [order]). */
    fun side(order: List<S>, section: S): Side? {
        if (section == main) return null
        val mainIndex = order.indexOf(main)
        val index = order.indexOf(section)
        // An order without main puts no section on either side.
        if (mainIndex < 0 || index < 0) return null
        return if (index < mainIndex) Side.LEADING else Side.TRAILING
    }

    /**
     * [order] with [section] moved to the leading or trailing edge.
     *
     * A section already on the [leading] edge's side counts as already there. The main
     * section and a section absent from [order] yield [order] unchanged.
     */
    fun movedToEdge(order: List<S>, section: S, leading: Boolean): List<S> {
        if (section == main || section !in order) return order
        val side = side(order, section)
        // Only the side relative to main is checked, so a leading section not at index 0 is left
        // where it is.
        val alreadyThere = if (leading) side == Side.LEADING else side == Side.TRAILING
        if (alreadyThere) return order
        val others = order.filter { it != section }
        return if (leading) listOf(section) + others else others + section
    }

    /** Which side a section is on, relative to the main section. */
    enum class Side { LEADING, TRAILING }

    /** Result of [screenMove]: whether the section goes to the screen's left, and the new order. */
    data class ScreenMove<S>(val toScreenLeft: Boolean, val order: List<S>)
}
