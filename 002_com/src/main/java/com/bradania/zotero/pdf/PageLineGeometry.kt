package com.bradania.zotero.pdf

import android.graphics.RectF

import com.bradania.zotero.reading.keyWithLargestValue

import kotlin.math.abs

/**
 * How two line boxes relate to each other.
 *
 * Boxes are in page coordinates: left at the text's start, right at its end, top above bottom.
 */
object PageLineGeometry {
    /** The smallest box holding both boxes. */
    fun union(a: RectF, b: RectF): RectF =
        RectF(minOf(a.left, b.left), maxOf(a.top, b.top), maxOf(a.right, b.right), minOf(a.bottom, b.bottom))

    /** Whether the two boxes share a row, [aHeight] standing in for the height of [a]. */
    fun sameRow(a: RectF, b: RectF, aHeight: Float = a.top - a.bottom): Boolean {
        // Negative overlap means a vertical gap, which fails both tests below.
        val overlap = overlap(a, b)
        val smaller = minOf(aHeight, b.top - b.bottom)
        val larger = maxOf(aHeight, b.top - b.bottom)
        // The lines overlap for more than half of the smaller of them,
        return overlap > smaller * BAND_WIDEN_OVERLAP ||
            // or they overlap at all and one is much smaller than the other
            (overlap > 0f && smaller < larger * BAND_WIDEN_OVERLAP)
    }

    /** The vertical overlap of the two boxes, negative when they do not overlap. */
    fun overlap(a: RectF, b: RectF): Float = minOf(a.top, b.top) - maxOf(a.bottom, b.bottom)

    /** The horizontal gap between the two boxes, negative once they overlap. */
    fun gap(a: LineFragment, b: LineFragment): Float = maxOf(b.rect.left - a.rect.right, a.rect.left - b.rect.right)

    /** The size most of the text is set in, or 10 when there are no fragments. */
    internal fun runningTypeSize(fragments: List<LineFragment>): Float {
        // Each fragment votes for its size with the length of its text.
        val votes = HashMap<Float, Int>()
        // Equal sizes merge their votes, so many short fragments at one size can outweigh one long
        // fragment at another.
        for (fragment in fragments) {
            votes.merge(fragment.size, fragment.text.length, Int::plus)
        }
        return keyWithLargestValue(votes) ?: 10f
    }

    /** Whether the box is more than three times taller than wide and taller than [VERTICAL_MIN_HEIGHT_EM] sizes. */
    fun isVertical(rect: RectF, size: Float): Boolean =
        rect.top - rect.bottom > 3f * rect.width() && rect.top - rect.bottom > size * VERTICAL_MIN_HEIGHT_EM

    /**
     * Indices of the [runs] that stand in the margins, outside the horizontal span of the text in [pieces].
     * Every run counts when there are no pieces. After the first page, stamps tied to text inside the span,
     * directly or through other tied stamps, are taken back as text.
     */
    internal fun marginStamps(pieces: List<LineFragment>, runs: List<LineFragment>, firstPage: Boolean): Set<Int> {
        // With no pieces there is no text span to measure against, so every run counts as a margin
        // stamp.
        val span = textSpan(pieces) ?: return runs.indices.toSet()
        val text = span
        val runsOutside = runs.indices.filterTo(HashSet()) { outside(text, runs[it].rect) }
        // Stamps are only tied back to the text after the first page.
        if (firstPage || runsOutside.isEmpty()) {
            return runsOutside
        }
        // Holds pieces known to sit with the text; each one pulls in the outside runs tied to it,
        // and those go on the stack to pull in their own neighbours.
        val settled = ArrayDeque<LineFragment>()
        for (it in runs.indices) { if (it !in runsOutside) settled += runs[it] }
        for (piece in pieces) {
            // Sideways or upright pieces within the span act as extra anchors, so a vertical stamp
            // beside such text is taken back.
            if ((piece.sideways || standsOnEnd(piece)) && !outside(text, piece.rect)) {
                settled += piece
            }
        }
        while (settled.isNotEmpty()) {
            val anchor = settled.removeLast()
            // The filter runs before removal, so the set is never changed while it is being
            // iterated; each run is removed and queued at most once, which ends the loop.
            for (it in runsOutside.filter { tied(runs[it], anchor) }) {
                runsOutside -= it
                settled += runs[it]
            }
        }
        return runsOutside
    }

    /**
     * The horizontal extent of the text, measured on the full lines near the running size when there are at
     * least [TEXT_SPAN_MIN_LINES] of them, otherwise on all pieces.
     */
    private fun textSpan(pieces: List<LineFragment>): ClosedFloatingPointRange<Float>? {
        if (pieces.isEmpty()) {
            return null
        }
        val size = runningTypeSize(pieces)
        val full = pieces.filter {
                // A full line is no taller than wide, holds at least ten characters, and is within
                // 15% of the running size; at size 10 that allows 8.5 to 11.5.
                it.rect.top - it.rect.bottom <= it.rect.width() && it.text.length >= TEXT_LINE_MIN_LENGTH &&
                    abs(it.size - size) <= size * TEXT_LINE_SIZE_TOLERANCE
            }
        // Fewer than three full lines is too little agreement, so all pieces set the span instead.
        val vote = full.takeIf { it.size >= TEXT_SPAN_MIN_LINES } ?: pieces
        return vote.minOf { it.rect.left }..vote.maxOf { it.rect.right }
    }

    /** Whether the piece is at least three times taller than wide and holds at least two non-blank characters. */
    private fun standsOnEnd(piece: LineFragment): Boolean =
        piece.rect.top - piece.rect.bottom >= 3f * piece.rect.width() && piece.text.count { !it.isWhitespace() } >= 2

    private fun outside(span: ClosedFloatingPointRange<Float>, r: RectF): Boolean {
        val middle = (r.left + r.right) / 2
        // A run is outside only when its middle lies past a span edge and it reaches at most 2
        // units into the span; a run straddling the edge by more stays text.
        return middle < span.start && r.right <= span.start + MARGIN_STAMP_INSIDE_TOLERANCE ||
            middle > span.endInclusive && r.left >= span.endInclusive - MARGIN_STAMP_INSIDE_TOLERANCE
    }

    /** Whether two pieces overlap vertically and stand within [MARGIN_STAMP_TIE_REACH] sizes of each other. */
    private fun tied(a: LineFragment, b: LineFragment): Boolean =
        a.rect.bottom < b.rect.top && b.rect.bottom < a.rect.top &&
            gap(a, b) <= MARGIN_STAMP_TIE_REACH * maxOf(a.size, b.size)

    /** Fraction of the smaller box's height that two boxes must overlap by to share a row. */
    const val BAND_WIDEN_OVERLAP: Float = 0.5f

    /** Fewest characters a piece needs to count as a full text line. */
    const val TEXT_LINE_MIN_LENGTH: Int = 10

    /** How far, relative to the running size, a full text line's size may stray from it. */
    const val TEXT_LINE_SIZE_TOLERANCE: Float = 0.15f

    /** How many full lines have to agree before they set the text span. */
    const val TEXT_SPAN_MIN_LINES: Int = 3

    /** How far a margin mark may reach into the text span and still count as outside it. */
    const val MARGIN_STAMP_INSIDE_TOLERANCE: Float = 2f

    /** Horizontal reach, in type sizes, within which two pieces count as tied. */
    const val MARGIN_STAMP_TIE_REACH: Float = 2f

    /** How many type sizes tall a vertical box must be. */
    const val VERTICAL_MIN_HEIGHT_EM: Float = 2f
}
