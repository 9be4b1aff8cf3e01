package com.bradania.mendeley.handwriting

import kotlin.math.abs

/**
 * Lays vertical columns of handwriting out as horizontal lines so that horizontal recognizers
 * can read them.
 *
 * A column is a tall group of strokes (height at least [Parameters.minAspect] times its width).
 * It is split into cells at pen-up gaps, and the cells are translated one after another into a
 * horizontal row below the page. Every further column gets its own row below the previous one.
 */
object VerticalRelayout {

    /**
     * Tunables for [relayout]. [markExtent] and [joinDistance] are multiples of the median
     * stroke extent; [minAspect] is the height-to-width ratio a column must reach.
     */
    class Parameters(
        val minAspect: Float = 1.5f,
        val markExtent: Float = 2.6f,
        val joinDistance: Float = 0.9f,
        /** Gap between consecutive cells of a relaid column, as a fraction of the column width. */
        val letterSpacing: Float = 0.12f,
        /** Minimum advance of a cell, as a fraction of the column width, so narrow cells still separate. */
        val minCellWidth: Float = 0.55f,
    )

    data class Column(val bounds: InkBox, val strokeIndices: List<Int>, val cells: Int)

    class Result(val strokes: List<InkStroke>, val columns: List<Column>)

    fun relayout(strokes: List<InkStroke>, parameters: Parameters = Parameters()): Result {
        if (strokes.size < 2) return Result(strokes, emptyList())
        val bounds = strokes.map { it.bounds }
        // The median stroke extent supplies the scale.
        val letterExtent = bounds.map { maxOf(it.width, it.height) }.sorted().let { it[it.size / 2] }.coerceAtLeast(1f)

        // Phase 1 — connected components: strokes whose padded boxes overlap join. Strokes much
        // larger than the median (marks) are excluded so they cannot merge unrelated text.
        val joinPad = letterExtent * parameters.joinDistance / 2
        /**
         * Marks never enter the join pass and never join a cluster, so they are never relaid and
         * never reach a Column.
         */
        val isMark = bounds.map { maxOf(it.width, it.height) > letterExtent * parameters.markExtent }
        val parent = IntArray(strokes.size) { it }
        fun find(i: Int): Int {
            var r = i
            while (parent[r] != r) { parent[r] = parent[parent[r]]; r = parent[r] }
            return r
        }
        val grown = bounds.map { it.inset(-joinPad, -joinPad) }
        val byX = strokes.indices.filter { !isMark[it] }.sortedBy { grown[it].minX }
        for (a in byX.indices) for (b in a + 1 until byX.size) {
            val i = byX[a]; val j = byX[b]
            // Only the right edge of i bounds the scan: a later j may still start left of i's
            // right edge yet miss it vertically, so the loop keeps going until a start passes that
            // edge.
            if (grown[j].minX > grown[i].maxX) break  // sorted by minX: nothing later can touch i
            if (grown[i].intersects(grown[j])) {
                val ra = find(i); val rb = find(j)
                if (ra != rb) parent[ra] = rb
            }
        }
        val clusters = LinkedHashMap<Int, MutableList<Int>>()
        for (i in strokes.indices) {
            if (!isMark[i]) clusters.getOrPut(find(i)) { ArrayList() }.add(i)
        }

        // Phase 2 — join components into columns. Two portrait components merge when they
        // overlap horizontally by at least half the narrower width and the vertical gap between
        // them is at most 1.1 times the wider width. Repeats until nothing joins any more.
        var zones: List<Group> = clusters.values.map { Group(it.toList(), union(bounds, it)) }
        while (true) {
            val parentOfGroup = IntArray(zones.size) { it }
            fun findGroup(i: Int): Int {
                var r = i
                while (parentOfGroup[r] != r) { parentOfGroup[r] = parentOfGroup[parentOfGroup[r]]; r = parentOfGroup[r] }
                return r
            }
            var joined = false
            for (a in zones.indices) for (b in a + 1 until zones.size) {
                val p = zones[a].box
                val q = zones[b].box
                // Groups more than 1.6 times wider than tall are never joined, so ordinary
                // horizontal lines stay apart.
                if (p.width > p.height * 1.6f || q.width > q.height * 1.6f) continue
                val overlapX = minOf(p.maxX, q.maxX) - maxOf(p.minX, q.minX)
                val gapY = maxOf(p.minY, q.minY) - minOf(p.maxY, q.maxY)
                // Example: widths 10 and 20 need at least 5 of horizontal overlap, and the gap
                // between them may be at most 22. Overlapping boxes give a negative gap, which
                // always passes.
                if (overlapX < minOf(p.width, q.width) * 0.5f || gapY > maxOf(p.width, q.width) * 1.1f) continue
                val ra = findGroup(a); val rb = findGroup(b)
                if (ra != rb) { parentOfGroup[ra] = rb; joined = true }
            }
            // Each pass can make larger groups that meet the rule anew, so looping stops only when
            // a pass joins nothing.
            if (!joined) break
            val membersByRoot = LinkedHashMap<Int, MutableList<Int>>()
            for (i in zones.indices) membersByRoot.getOrPut(findGroup(i)) { ArrayList() }.addAll(zones[i].members)
            zones = membersByRoot.values.map { Group(it, union(bounds, it)) }
        }

        val out = strokes.toMutableList()
        val columns = ArrayList<Column>()
        /**
         * The first row starts four median extents below the lowest ink, so relaid text never
         * overlaps the page.
         */
        var penY = (InkBox.unionOf(bounds) ?: return Result(strokes, emptyList())).maxY + letterExtent * 4
        /**
         * Columns are taken top to bottom and, at the same top, right to left, so each one gets
         * the next row in that order.
         */
        for (column in zones.sortedWith(compareBy<Group> { it.box.minY }.thenByDescending { it.box.maxX })) {
            // A zone must be both tall for its width and at least two median extents high. Short
            // marks or single letters are never relaid.
            if (column.box.height < column.box.width * parameters.minAspect || column.box.height < letterExtent * 2) continue
            val cells = segment(column.members, bounds, column.box)
            // A column that yields only one non-empty cell is left in place and gets no row.
            if (cells.size < 2) continue
            // Cells line up from the column's own left edge, so each relaid row starts under the
            // column's horizontal position.
            val blockTop = column.box.minX
            var cursor = blockTop
            for (cell in cells) {
                val cellBounds = union(bounds, cell.members)
                val dx = cursor - cellBounds.minX
                // Each cell keeps its strokes' offset from the cell top, so a cell cut at a gap
                // keeps its inner shape.
                val dy = penY - cell.top
                for (index in cell.members) out[index] = out[index].translated(dx, dy)
                // Advance by the cell width, but at least a fraction of the column width, plus spacing.
                cursor += maxOf(cellBounds.width, column.box.width * parameters.minCellWidth) +
                    column.box.width * parameters.letterSpacing
            }
            columns.add(Column(column.box, column.members.sorted(), cells.size))
            // Rows are spaced by twice the width of the column just placed, not by a fixed height.
            penY += column.box.width * 2   // next column on a fresh line below this one
        }
        /**
         * When no column qualifies the input list itself is returned, and the translated copy is
         * thrown away.
         */
        return Result(if (columns.isEmpty()) strokes else out, columns)
    }

    /** A run of a column between two cuts, starting at [top]. */
    class Cell(val top: Float, val members: MutableList<Int>)

    /**
     * Splits a column into cells at pen-up gaps. The pitch is the column width. Each cut takes the
     * best-scoring gap whose centre lies between 0.55 and 1.45 pitches below the previous cut, or
     * falls one pitch below it when there is none. Members go to cells by their vertical midpoint;
     * empty cells are dropped.
     */
    fun segment(members: List<Int>, bounds: List<InkBox>, column: InkBox): List<Cell> {
        val pitch = column.width
        val tops = members.map { bounds[it].minY to bounds[it].maxY }.sortedBy { it.first }
        // Vertical gaps not covered by any member's span.
        val gaps = ArrayList<Pair<Float, Float>>()
        /**
         * Sorted by top, reach is the lowest bottom seen so far. A gap exists only where the next
         * span starts below it.
         */
        var reach = tops.firstOrNull()?.second ?: column.minY
        for (span in tops.drop(1)) {
            if (span.first > reach) gaps.add(reach to span.first)
            reach = maxOf(reach, span.second)
        }
        val cuts = ArrayList<Float>()
        var from = column.minY
        /**
         * Cutting stops once less than 1.5 pitches remain, so the last cell may be up to 1.5
         * pitches tall and never a sliver.
         */
        while (from + pitch * 1.5f < column.maxY) {
            val target = from + pitch
            val windowStart = from + pitch * 0.55f
            val windowEnd = from + pitch * 1.45f
            val cut = gaps.filter {
                val centre = (it.first + it.second) / 2
                centre in windowStart..windowEnd
            }.maxByOrNull { score(it, target, pitch) }?.let { (it.first + it.second) / 2 } ?: target
            cuts.add(cut)
            from = cut
        }
        val cells = (listOf(column.minY) + cuts).map { Cell(it, ArrayList()) }
        for (index in members) {
            // A member goes to the first cell whose lower cut lies below its midpoint. Past every
            // cut it falls into the last cell.
            val slot = cuts.indexOfFirst { bounds[index].midY < it }.let { if (it < 0) cells.size - 1 else it }
            cells[slot].members.add(index)
        }
        return cells.filter { it.members.isNotEmpty() }
    }

    /** Favours wide gaps and penalises distance from the expected cut position. */
    private fun score(gap: Pair<Float, Float>, expected: Float, pitch: Float): Float =
        (gap.second - gap.first) / pitch - abs((gap.first + gap.second) / 2 - expected) / pitch * 0.8f

    /** A connected set of stroke indices and their bounding box. */
    private class Group(val members: List<Int>, val box: InkBox)

    /**
     * Groups columns into blocks of transitively adjacent columns: overlapping vertically, with a
     * horizontal gap of at most 1.5 times the wider column.
     */
    fun blocks(columns: List<Column>): List<List<Column>> {
        val remaining = columns.sortedBy { it.bounds.minX }.toMutableList()
        val out = ArrayList<List<Column>>()
        while (remaining.isNotEmpty()) {
            // Taking the leftmost remaining column as seed and regrowing until nothing is added
            // gives transitive adjacency regardless of order.
            val block = mutableListOf(remaining.removeAt(0))
            var grew = true
            while (grew) {
                grew = false
                val i = remaining.indexOfFirst { c -> block.any { adjacent(it.bounds, c.bounds) } }
                if (i >= 0) { block.add(remaining.removeAt(i)); grew = true }
            }
            out.add(block.sortedBy { it.bounds.minX })
        }
        return out
    }

    private fun adjacent(a: InkBox, b: InkBox): Boolean {
        val p = maxOf(a.width, b.width)
        val gap = maxOf(a.minX, b.minX) - minOf(a.maxX, b.maxX)
        val overlapY = minOf(a.maxY, b.maxY) - maxOf(a.minY, b.minY)
        // The gap is negative when boxes overlap horizontally. A positive vertical overlap is
        // required, so boxes that only touch do not count.
        return gap <= p * 1.5f && overlapY > 0f
    }

    /**
     * The non-empty parts joined in the given order and in reverse order; empty when fewer than
     * two parts remain.
     */
    fun joinedOrders(parts: List<String>): List<String> {
        val live = parts.filter { it.isNotEmpty() }
        // A single surviving part has only one order, so no candidates are returned.
        if (live.size < 2) return emptyList()
        return listOf(live.joinToString(""), live.reversed().joinToString(""))
    }

    /**
     * An empty member list gives a zero box at the origin rather than null.
     */
    private fun union(bounds: List<InkBox>, members: List<Int>): InkBox =
        members.fold(null as InkBox?) { acc, i -> acc?.union(bounds[i]) ?: bounds[i] } ?: InkBox(0f, 0f, 0f, 0f)
}
