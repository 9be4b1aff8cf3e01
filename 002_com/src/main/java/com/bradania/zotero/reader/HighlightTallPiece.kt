package com.bradania.zotero.reader

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import com.bradania.mendeley.reader.PageBox

object HighlightTallPiece {

    /** Largest gap, in glyph sizes, between neighbouring cells of one strand. */
    const val RUN_BREAK = 1f

    const val LINE_GAP = 1f

    /** Share of the smaller height a cell must overlap the strand by to run across. */
    const val OVERLAP = 0.5f

    /** Glyph boxes thinner than this are skipped. */
    const val MIN_GLYPH = 0.1f

    private const val SLACK = 1f

    /** Bands with a side smaller than this are dropped. */
    private const val MIN_SIDE = 0.5f

    private val PageBox.width get() = right - left

    private val PageBox.height get() = top - bottom

    private val PageBox.centreX get() = (left + right) / 2

    private val PageBox.centreY get() = (bottom + top) / 2

    private fun union(a: PageBox, b: PageBox) = PageBox(
        min(a.left, b.left), min(a.bottom, b.bottom),
        max(a.right, b.right), max(a.top, b.top)
    )

    private fun List<PageBox>.union() = reduce { acc, piece -> union(acc, piece) }

    private fun overlap(aLow: Float, aHigh: Float, bLow: Float, bHigh: Float) =
        min(aHigh, bHigh) - max(aLow, bLow)

    private fun gap(aLow: Float, aHigh: Float, bLow: Float, bHigh: Float) =
        max(0f, max(aLow - bHigh, bLow - aHigh))

    /** One band per strand of [cells] that yields one. */
    fun bands(cells: List<PageBox>, limit: Float = 48f): List<PageBox> =
        strands(cells).mapNotNull { band(it, limit) }

    /** Boxes of the glyphs in [run] whose centres fall within [rect]; [boxes] holds left, bottom, right, top per glyph. */
    fun cells(rect: PageBox, run: IntRange, boxes: FloatArray): List<PageBox> {
        // Clamps the run to the glyphs boxes actually holds; a run past the end stops early
        // instead of reading out of bounds.
        val last = minOf(run.last, boxes.size / 4 - 1)
        val out = ArrayList<PageBox>()
        var i = maxOf(run.first, 0)
        while (i <= last) {
            val left = boxes[i * 4]
            val bottom = boxes[i * 4 + 1]
            val right = boxes[i * 4 + 2]
            val top = boxes[i * 4 + 3]
            // Written as negated comparisons so a NaN width or height is not skipped here.
            if (!(right - left < MIN_GLYPH) && !(top - bottom < MIN_GLYPH)) {
                val cx = (left + right) / 2
                val cy = (bottom + top) / 2
                // Allows one unit of slack on each side, so a glyph centred on the rect's edge
                // still counts.
                if (!(cx < rect.left - 1f) && !(cx > rect.right + 1f)
                    && !(cy < rect.bottom - 1f) && !(cy > rect.top + 1f)
                ) {
                    out += PageBox(left, bottom, right, top)
                }
            }
            i++
        }
        return out
    }

    class Strand(val cells: List<PageBox>, val way: Way) {
        val box: PageBox get() = cells.union()
    }

    /** How a strand runs; NONE until its cells show a direction. */
    enum class Way { NONE, UP_OR_DOWN, ACROSS }

    /** Groups the cells, in order, into strands that each run one way. */
    fun strands(cells: List<PageBox>): List<Strand> {
        val out = ArrayList<Strand>()
        var current = ArrayList<PageBox>()
        var way = Way.NONE
        // Placeholder only; the first cell always replaces it before it is read.
        var line = PageBox(0f, 0f, 0f, 0f)
        for (cell in cells) {
            val last = current.lastOrNull()
            if (last == null) {
                current.add(cell)
                line = cell
            } else {
                val dx = abs(cell.centreX - last.centreX)
                val dy = abs(cell.centreY - last.centreY)
                // Cells whose centres lie within half the smallest side of either box are treated
                // as the same spot, and they join without setting a direction.
                val same = 0.5f * min(
                    min(last.width, last.height),
                    min(cell.width, cell.height)
                )
                if (dx < same && dy < same) {
                    current.add(cell)
                    line = union(line, cell)
                } else {
                    // The larger centre offset picks the step's direction, and a tie counts as
                    // across.
                    val step = if (dy > dx) Way.UP_OR_DOWN else Way.ACROSS
                    val up = alongUp(cell, last, line)
                    val across = alongAcross(cell, last, line)
                    val next = when (way) {
                        // Once a strand runs up or down, any cell that stacks on it continues it,
                        // whatever its step.
                        Way.UP_OR_DOWN -> if (up) Way.UP_OR_DOWN else null
                        Way.ACROSS -> if (step == Way.ACROSS && across) Way.ACROSS else null
                        Way.NONE -> when {
                            step == Way.UP_OR_DOWN && up -> Way.UP_OR_DOWN
                            step == Way.ACROSS && across -> Way.ACROSS
                            up -> Way.UP_OR_DOWN
                            across -> Way.ACROSS
                            else -> null
                        }
                    }
                    if (next != null) {
                        current.add(cell)
                        line = union(line, cell)
                        way = next
                    } else {
                        // A cell that breaks the strand starts a new one with no direction.
                        out += Strand(current, way)
                        current = arrayListOf(cell)
                        line = cell
                        way = Way.NONE
                    }
                }
            }
        }
        if (current.isNotEmpty()) out += Strand(current, way)
        return out
    }

    /** Overlaps the strand sideways and lies within a glyph width of [last] vertically. */
    private fun alongUp(cell: PageBox, last: PageBox, line: PageBox): Boolean {
        val side = overlap(
            cell.left, cell.right, line.left, line.right
        )
        val end = gap(
            cell.bottom, cell.top, last.bottom, last.top
        )
        // A zero sideways overlap, where the boxes only touch, does not continue a vertical
        // strand.
        return side > 0f && end <= RUN_BREAK * max(cell.width, last.width)
    }

    /** Shares the strand's row and lies within a glyph height of [last] horizontally. */
    private fun alongAcross(cell: PageBox, last: PageBox, line: PageBox): Boolean {
        val shared = overlap(
            cell.bottom, cell.top, line.bottom, line.top
        )
        val end = gap(
            cell.left, cell.right, last.left, last.right
        )
        // The row overlap is measured against the whole strand's box, so a cell must share half
        // the smaller height; for example, with heights 10 and 12 it needs at least 5.
        return shared >= OVERLAP * min(cell.height, line.height) &&
            end <= RUN_BREAK * max(cell.height, last.height)
    }

    /** The strand's box; a strand taller than [limit] that doesn't run up or down is cut to its main row. */
    fun band(strand: Strand, limit: Float = 48f): PageBox? {
        val box = strand.box
        val band = when {
            strand.way == Way.UP_OR_DOWN -> box
            box.height <= limit -> box
            else -> {
                // Cells taller than limit are left out before the main row is picked, so one tall
                // stray cannot join rows together.
                val glyphs = strand.cells.filter { it.height <= limit }
                val row = mainRow(glyphs)
                // Every cell was taller than limit, so no row remains.
                if (row.isEmpty()) return null
                row.map { glyphs[it] }.union()
            }
        }
        // Width uses <= but height uses <, so a band exactly MIN_SIDE tall is kept.
        if (band.width <= MIN_SIDE || band.height < MIN_SIDE) return null
        // A main row can still be taller than limit when its overlapping glyphs stack up.
        if (strand.way != Way.UP_OR_DOWN && band.height > limit) return null
        return band
    }

    /** Indices of the largest group of [boxes] that overlap one another vertically. */
    fun mainRow(boxes: List<PageBox>): List<Int> {
        // Sorted by bottom, a box joins the current row while its bottom is below the highest top
        // so far.
        val order = boxes.indices.sortedBy { boxes[it].bottom }
        val rows = ArrayList<ArrayList<Int>>()
        var top = Float.NEGATIVE_INFINITY
        for (i in order) {
            if (rows.isNotEmpty() && boxes[i].bottom < top) {
                rows.last().add(i)
                top = max(top, boxes[i].top)
            } else {
                rows.add(arrayListOf(i))
                top = boxes[i].top
            }
        }
        var best: List<Int> = emptyList()
        for (row in rows) {
            // Strict > keeps the lowest row when two rows have the same size.
            if (row.size > best.size) best = row
        }
        return best
    }
}
