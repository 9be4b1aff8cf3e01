package com.bradania.mendeley.reading

/**
 * Coordinate-space labels for ink points.
 *
 * - `"row"`   - page-level space.
 * - `"text2"` - a text-anchored space.
 * - `"text3"` - a text-anchored space.
 */
object ReadingInkSpace {
    /**
     * These strings are stored and compared as given, so changing one would break matching of ink
     * points that already carry the old label.
     */
    const val ROW: String = "row"
    const val TEXT2: String = "text2"
    const val TEXT3: String = "text3"

    /** The row-unit denominator. */
    const val ROW_SCALE: Float = 1000f

    /** The complete set of coordinate-space labels this side recognizes. */
    val KNOWN: Set<String> = setOf(ROW, TEXT2, TEXT3)

    /** `true` for the two spaces that are anchored to a text block ([TEXT2], [TEXT3]). */
    fun isTextAnchored(space: String?): Boolean = space == TEXT3 || space == TEXT2

    /**
     * `true` for a label that is not in [KNOWN]. A `null` space is
     * not unknown, it is merely absent.
     */
    fun isUnknownLabel(space: String?): Boolean = space != null && space !in KNOWN
}
