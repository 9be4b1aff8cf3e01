package com.bradania.mendeley.pdf

import android.graphics.RectF
import com.bradania.mendeley.reading.keyWithLargestValue
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The geometry of text line rectangles: grouping a page's runs into rows,
 * turning rectangles the way the page is shown, measuring a page's running
 * type size and finding the stamps that stand in its side margins.
 */
object PageLineGeometry {

    /**
     * The share of the shorter height two rectangles must overlap by to be one
     * row. It is also the height ratio below which any overlap at all puts the
     * smaller rectangle on the larger one's row.
     */
    const val BAND_WIDEN_OVERLAP = 0.5f

    /**
     * How tall, in multiples of the type size, a rectangle must be to read as
     * vertical.
     */
    const val VERTICAL_MIN_HEIGHT_EM = 2f

    const val HALF_TURN_MIN_GLYPHS = 3

    /**
     * How far, in points, a stamp may reach into the text span and still count
     * as standing outside it.
     */
    const val MARGIN_STAMP_INSIDE_TOLERANCE = 2f

    /**
     * The widest gap, in multiples of the larger type size, between a stamp and
     * a run that still ties the two together.
     */
    const val MARGIN_STAMP_TIE_REACH = 2f

    /**
     * How many text lines a page needs before their extent is taken as the
     * page's text span.
     */
    const val TEXT_SPAN_MIN_LINES = 3

    /**
     * How far a text line's size may differ from the running type size, as a
     * share of that size.
     */
    const val TEXT_LINE_SIZE_TOLERANCE = 0.15f

    /**
     * The fewest characters a line needs to count as a text line.
     */
    const val TEXT_LINE_MIN_LENGTH = 10

    /**
     * The rectangles have top above bottom (y grows upward), hence max for top and min for bottom.
     */
    fun union(a: RectF, b: RectF) =
        RectF(min(a.left, b.left), max(a.top, b.top),
            max(a.right, b.right), min(a.bottom, b.bottom))

    /**
     * aHeight may differ from a's own height, so a grown row band can still be judged by the
     * tallest piece that widened it.
     */
    fun sameRow(a: RectF, b: RectF, aHeight: Float = a.top - a.bottom): Boolean {
        val overlap = overlap(a, b)
        val bHeight = b.top - b.bottom
        val shorter = min(aHeight, bHeight)
        val longer = max(aHeight, bHeight)
        // Two heights of 10 and 4 overlapping by 1 fail the first test (1 is not above 2), but
        // pass the second because 4 is under half of 10, so a small mark touching a tall line
        // joins its row.
        return overlap > BAND_WIDEN_OVERLAP * shorter ||
            (overlap > 0 && shorter < BAND_WIDEN_OVERLAP * longer)
    }

    fun overlap(a: RectF, b: RectF) = min(a.top, b.top) - max(a.bottom, b.bottom)

    /**
     * The result is negative when the two overlap horizontally, which counts as within reach.
     */
    fun gap(a: LineFragment, b: LineFragment) =
        max(b.rect.left - a.rect.right, a.rect.left - b.rect.right)

    /**
     * The character size that stands for the running text of a set of lines: the
     * size behind the most of its letters, or 10 when there is none.
     */
    internal fun runningTypeSize(fragments: List<LineFragment>): Float {
        val letters = HashMap<Float, Int>()
        // Sizes are weighted by character count, so one long line outweighs several short ones.
        for (f in fragments) letters.merge(f.size, f.text.length, Int::plus)
        return letters.keyWithLargestValue() ?: 10f
    }

    /**
     * Both tests must hold. At size 10 the rectangle must be over 20 tall as well as over three
     * times its width.
     */
    fun isVertical(rect: RectF, size: Float) =
        rect.top - rect.bottom > 3f * (rect.right - rect.left) &&
            rect.top - rect.bottom > VERTICAL_MIN_HEIGHT_EM * size

    /**
     * A page turned a quarter reads turned when too few of its pieces are
     * upright text lines.
     */
    fun readsTurned(quarterTurns: Int?, pieces: List<LineFragment>) =
        (quarterTurns == 1 || quarterTurns == 3) && textLines(pieces).size < TEXT_SPAN_MIN_LINES

    /**
     * A page turned half round reads upside down when some of its lines run
     * backwards and too few of the upright pieces are text lines.
     */
    fun readsHalfTurned(quarterTurns: Int?, upright: List<LineFragment>,
                        backwards: Int) =
        quarterTurns == 2 && backwards >= 1 && textLines(upright).size < TEXT_SPAN_MIN_LINES

    /**
     * The pieces that are lines of text: no taller than they are wide, long
     * enough to read as words, and set close to the page's running type size.
     */
    private fun textLines(pieces: List<LineFragment>): List<LineFragment> {
        // An empty list returns early rather than measuring a type size from nothing.
        if (pieces.isEmpty()) return emptyList()
        val size = runningTypeSize(pieces)
        return pieces.filter { p ->
            val height = p.rect.top - p.rect.bottom
            val width = p.rect.right - p.rect.left
            height <= width &&
            p.text.length >= TEXT_LINE_MIN_LENGTH &&
            abs(p.size - size) <= size * TEXT_LINE_SIZE_TOLERANCE
        }
    }

    /**
     * The items in the order they are read on the page as shown after the
     * given quarter turns: rows from top to bottom, each row from left to right.
     */
    fun <T> inShownOrder(items: List<T>, quarterTurns: Int,
                         rectOf: (T) -> RectF): List<T> {
        if (items.size < 2) return items
        val rows = ArrayList<MutableList<Pair<T, RectF>>>()
        val bands = ArrayList<RectF>()
        val heights = ArrayList<Float>()
        // Sorting by top, highest first, makes rows come out top to bottom, and each new piece is
        // compared only with bands already opened above it.
        items.map { it to shown(rectOf(it), quarterTurns) }
            .sortedByDescending { it.second.top }
            .forEach { (item, r) ->
                val height = r.top - r.bottom
                // The first matching band wins, so a piece that could fit two rows goes to the
                // higher one.
                val k = bands.indices.firstOrNull { sameRow(bands[it], r, heights[it]) } ?: -1
                if (k < 0) {
                    rows.add(mutableListOf(item to r))
                    bands.add(RectF(r))
                    heights.add(height)
                } else {
                    rows[k].add(item to r)
                    // Only grow the row with a rectangle that really overlapped it,
                    // so a piece joined by the small-height rule does not stretch it
                    if (overlap(bands[k], r) > BAND_WIDEN_OVERLAP * min(height, heights[k])) {
                        bands[k] = union(bands[k], r)
                        heights[k] = max(heights[k], height)
                    }
                }
            }
        return rows.flatMap { row ->
            row.sortedBy { it.second.left }.map { it.first }
        }
    }

    /**
     * The rectangle as it comes to stand on the page shown after the given
     * quarter turns, with top above bottom.
     */
    fun shown(rect: RectF, quarterTurns: Int): RectF {
        // The input may arrive with top and bottom swapped, so both are ordered first; every
        // branch then yields top above bottom. For example, left 10, right 30, bottom 100, top 110
        // under two turns gives left -30, top -100, right -10, bottom -110.
        val top = max(rect.top, rect.bottom)
        val bottom = min(rect.top, rect.bottom)
        // floorMod keeps the turn count in 0..3 even when it is negative, so -1 turns is handled
        // as 3.
        return when (Math.floorMod(quarterTurns, 4)) {
            1 -> RectF(bottom, -rect.left, top, -rect.right)
            2 -> RectF(-rect.right, -bottom, -rect.left, -top)
            3 -> RectF(-top, rect.right, -bottom, rect.left)
            else -> RectF(rect.left, top, rect.right, bottom)
        }
    }

    /**
     * A piece stands on end when it is at least three times taller than wide
     * and holds two or more characters that are not whitespace.
     */
    private fun standsOnEnd(piece: LineFragment): Boolean {
        val p = piece.rect
        if (p.top - p.bottom < 3f * (p.right - p.left)) return false
        val glyphs = piece.text.count { !it.isWhitespace() }
        return glyphs >= 2
    }

    /**
     * The indices of the runs standing in the side margins, outside the text
     * span: none when the page reads turned, every run when the page has no
     * text span. Past the first page, stamps tied to the runs inside the span,
     * or to sideways or on-end pieces inside it, are released, and so on
     * through whatever they tie.
     */
    internal fun marginStamps(pieces: List<LineFragment>, runs: List<LineFragment>,
                              firstPage: Boolean, quarterTurns: Int? = null): Set<Int> {
        // Outside when the middle lies beyond an edge of the span and the
        // rectangle reaches no further than the tolerance back across it
        fun outside(span: ClosedFloatingPointRange<Float>, r: RectF): Boolean {
            val center = (r.left + r.right) / 2
            // With a span of 50..500, a run spanning 30 to 51 has its middle at 40.5 and reaches 1
            // point inside, within the 2-point tolerance, so it is outside.
            return (center < span.start && r.right <= span.start + MARGIN_STAMP_INSIDE_TOLERANCE) ||
                (center > span.endInclusive && r.left >= span.endInclusive - MARGIN_STAMP_INSIDE_TOLERANCE)
        }

        // Tied when the two overlap vertically and stand within reach of each other
        fun tied(a: LineFragment, b: LineFragment): Boolean {
            return a.rect.bottom < b.rect.top && b.rect.bottom < a.rect.top &&
                gap(a, b) <= MARGIN_STAMP_TIE_REACH * max(a.size, b.size)
        }

        // A null or even turn count never reads as turned, so those pages go on to the span test.
        if (readsTurned(quarterTurns, pieces)) return emptySet()
        // With no span there is nothing to measure against, so every run counts as a stamp.
        val span = textSpan(pieces) ?: return runs.indices.toSet()
        val stamps = HashSet(runs.indices.filter { outside(span, runs[it].rect) })
        // On the first page, stamps are kept even when tied to the text.
        if (firstPage || stamps.isEmpty()) return stamps
        // The anchors are the runs inside the span plus every sideways or on-end
        // piece standing inside it
        val anchors = ArrayDeque<LineFragment>()
        anchors.addAll(runs.indices.filter { it !in stamps }.map { runs[it] })
        anchors.addAll(pieces.filter { p ->
            (p.sideways || standsOnEnd(p)) && !outside(span, p.rect)
        })
        // Each stamp is removed at most once and only then becomes an anchor, so the loop ends
        // after at most runs.size extra anchors. Taking from the end instead of the front changes
        // only the visiting order, not which stamps are released.
        while (anchors.isNotEmpty()) {
            val anchor = anchors.removeLast()
            for (k in stamps.filter { tied(runs[it], anchor) }) {
                stamps.remove(k)
                anchors.add(runs[k])
            }
        }
        return stamps
    }

    /**
     * The horizontal extent of the text lines, or of all pieces when there are
     * too few text lines; null when there are no pieces.
     */
    private fun textSpan(pieces: List<LineFragment>): ClosedFloatingPointRange<Float>? {
        if (pieces.isEmpty()) return null
        // Below three text lines the span falls back to the extent of all pieces, margins
        // included.
        val measure = textLines(pieces).takeIf { it.size >= TEXT_SPAN_MIN_LINES } ?: pieces

        var left = measure.minOf { it.rect.left }
        var right = measure.maxOf { it.rect.right }
        return left..right
    }
}
