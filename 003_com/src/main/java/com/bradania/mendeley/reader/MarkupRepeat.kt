package com.bradania.mendeley.reader

import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.mendeley.annotations.StoredHighlight
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Decides what a markup stroke does when the passage it covers is already marked:
 *
 * - the stroke lies on existing marks and covers them almost completely -> [Decision.Remove] them
 *   all when every touched mark has the picked colour, otherwise [Decision.Recolor] the marks
 *   of another colour,
 * - the stroke lies on existing marks of the picked colour but covers only part of them ->
 *   [Decision.AlreadyMarked], the marks are left alone,
 * - anything else -> [Decision.Create], a new mark.
 *
 * A pure function over already-resolved marks, so it can be tested on the JVM.
 */
object MarkupRepeat {

    private const val HIGHLIGHT = "highlight"
    private const val UNDERLINE = "underline"

    /** Minimum height of a single-rect highlight that is treated as an area highlight. */
    private const val AREA_MIN_HEIGHT_PT = 40f

    /** What the markup acts on. */
    sealed interface Decision {
        /** Wrap the passage in a new mark. */
        data object Create : Decision
        /** Recolor these existing marks to the picked colour, instead of stacking a duplicate. */
        data class Recolor(val ids: List<String>) : Decision
        /** Delete these existing marks. */
        data class Remove(val ids: List<String>) : Decision
        /** A marker is already there: do nothing. */
        data object AlreadyMarked : Decision
    }

    /** One existing mark, flattened to its per-line rects like a selection. */
    data class Mark(val id: String, val rgb: Int, val positions: List<AnnotationPosition>)

    /**
     * Stored annotations of [kind] grouped into one [Mark] per id, skipping the ids in [besides]
     * and area highlights.
     */
    fun marks(kind: String, rows: List<StoredHighlight>, besides: Set<String> = emptySet()): List<Mark> =
        rows.filter { it.kind == kind && it.id !in besides }
            .groupBy { it.id }
            .mapNotNull { (id, pages) ->
                val first = pages.first()
                val rects = pages.flatMap { it.pageRects }
                // Only the first rect's height decides the area test; isAreaHighlight already
                // requires exactly one rect, and a mark with no rects gets height zero.
                val height = rects.firstOrNull()?.let { it.top - it.bottom } ?: 0f
                if (isAreaHighlight(kind, rects.size, first.text, height)) {
                    null
                } else {
                    Mark(
                        id,
                        first.colorArgb and 0xFFFFFF,
                        pages.flatMap { page ->
                            page.pageRects.map { AnnotationPosition.fromPageRect(it, page.pageIndex) }
                        }
                    )
                }
            }

    /** A highlight made of one rect that has no text or is at least [AREA_MIN_HEIGHT_PT] tall. */
    fun isAreaHighlight(kind: String, rectCount: Int, text: String?, heightPt: Float): Boolean =
        kind == HIGHLIGHT && rectCount == 1 && (text.isNullOrBlank() || abs(heightPt) >= AREA_MIN_HEIGHT_PT)

    /**
     * @param selection resolved rects of the stroke just made
     * @param rgb the picked colour ([rgb]) to recolour an overlapping mark of another colour to
     * @param marks existing marks to compare the stroke with
     */
    fun decide(selection: List<AnnotationPosition>, rgb: Int, marks: List<Mark>): Decision {
        val picked = selection.map { Line(it) }
        val pickedLength = picked.sumOf { it.length }
        // An empty selection, or one whose rects have no width, cannot cover anything, so share
        // checks below would divide by zero.
        if (pickedLength <= 0.0) return Decision.Create

        // Only marks the stroke actually reaches for more than TOUCH_LENGTH count as touched.
        val touched = marks
            .map { it to it.positions.map { p -> Line(p) } }
            .filter { (_, lines) -> covered(lines, picked) > TOUCH_LENGTH }
        // With no touched marks markLines would be empty and the coverage shares below would be
        // zero anyway, so this only returns early.
        if (touched.isEmpty()) return Decision.Create

        val markLines = touched.flatMap { it.second }
        val markLength = markLines.sumOf { it.length }
        // Share of the stroke that sits on a mark: the drag must cover the passage, not graze it.
        if (covered(picked, markLines) / pickedLength < SAME_STRETCH_SHARE) {
            return Decision.Create
        }

        // Only marks of another colour are recoloured; marks already in the picked colour stay as
        // they are.
        val others = touched.filter { it.first.rgb != rgb }.map { it.first.id }
        // Share of the touched marks that the stroke covers.
        val marksUnderSelection = if (markLength > 0.0) covered(markLines, picked) / markLength else 0.0
        // Both shares must reach SAME_STRETCH_SHARE to remove or recolour: the stroke lies on
        // marks and also spans them, e.g. a 100pt stroke over a 105pt mark gives 100/105 ≈ 0.95.
        if (marksUnderSelection >= SAME_STRETCH_SHARE) {
            return if (others.isEmpty()) {
                Decision.Remove(touched.map { it.first.id })
            } else {
                Decision.Recolor(others)
            }
        }

        // A partial stroke over marks only of the picked colour changes nothing, but when any
        // touched mark has another colour a new mark is stacked instead.
        return if (others.isEmpty()) Decision.AlreadyMarked else Decision.Create
    }

    /** How much of a mark the stroke must reach for the mark to count as touched. */
    const val TOUCH_LENGTH = 1.5

    /**
     * Share of the stroke/mark a drag must cover to act on it rather than graze it.
     */
    const val SAME_STRETCH_SHARE = 0.9

    /**
     * The colour the markup paints with when no colour is picked: blue for underline,
     * yellow otherwise.
     */
    fun colorInHand(kind: String, picked: Triple<Int, Int, Int>?): Triple<Int, Int, Int> =
        picked ?: if (kind == UNDERLINE) Triple(0x36, 0x79, 0xE0) else Triple(0xFF, 0xE6, 0x00)

    /** [Mark.rgb] encoding of a colour swatch. */
    fun rgb(color: Triple<Int, Int, Int>): Int =
        (color.first shl 16) or (color.second shl 8) or color.third

    /**
     * The length of [lines] reached by [cover].
     *
     * Overlap is summed per line, never as a cross product of all pairs. Each line's runs are
     * clamped to the part not yet covered, so overlapping cover rects are not counted twice.
     */
    private fun covered(lines: List<Line>, cover: List<Line>): Double {
        var total = 0.0
        for (line in lines) {
            val runs = cover
                .filter { it.isOnLine(line) }
                .map { max(it.start, line.start) to min(it.end, line.end) }
                .filter { (a, b) -> b > a }
                .sortedBy { it.first }
            // Starting at negative infinity lets the first run count in full, whatever its
            // coordinates.
            var reach = Double.NEGATIVE_INFINITY
            for ((a, b) in runs) {
                // A run ending at or before the reach is already counted; one that starts inside
                // the covered part adds only its tail. Runs [0,10] and [5,12] give 10 + 2 = 12,
                // not 17.
                if (b <= reach) continue
                total += b - max(a, reach)
                reach = b
            }
        }
        return total
    }

    /**
     * One line-slice of a flattened rect: spanning x from [start] to [end] and y from [low] to [high].
     */
    private class Line(position: AnnotationPosition) {
        val page = position.page
        /**
         * Corners may come in either order, so each axis is normalised to keep length and height
         * non-negative.
         */
        val start = minOf(position.topLeftX, position.bottomRightX)
        val end = maxOf(position.topLeftX, position.bottomRightX)
        val low = minOf(position.topLeftY, position.bottomRightY)
        val high = maxOf(position.topLeftY, position.bottomRightY)
        val length get() = end - start
        val height get() = high - low

        /** Same page and a shared vertical band of at least half the smaller height. */
        fun isOnLine(other: Line): Boolean {
            if (page != other.page) return false
            val shared = minOf(high, other.high) - maxOf(low, other.low)
            // The shared > 0 check keeps zero-height lines from matching, since half of a zero
            // height is also zero and would pass the first test alone.
            return shared >= minOf(height, other.height) * 0.5 && shared > 0
        }
    }
}
