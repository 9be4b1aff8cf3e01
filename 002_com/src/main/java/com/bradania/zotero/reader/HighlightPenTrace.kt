package com.bradania.zotero.reader

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot

/**
 * Decides which text lines a freehand stroke marks. The line the stroke runs along most is
 * marked; other lines only if the track runs through their vertical middle for at least
 * [SECOND_LINE_RUN] line heights.
 *
 * Strokes write horizontally, tracks of vertical lines vertically - so coordinates are handled
 * rotated for those. Only lines whose mark is clearly longer than it is tall count towards the
 * direction.
 */
internal object HighlightPenTrace {

    /** A box in canvas coordinates. */
    data class Box(val minX: Float, val minY: Float, val maxX: Float, val maxY: Float) {
        val width get() = maxX - minX
        val height get() = maxY - minY
        val midX get() = (minX + maxX) / 2f
        val midY get() = (minY + maxY) / 2f
        internal fun transposed() = Box(minY, minX, maxY, maxX)
        internal fun isFinite() = minX.isFinite() && minY.isFinite() && maxX.isFinite() && maxY.isFinite()
    }

    /** Counts reaching to within this fraction of a line's height as touching, beyond that
     *  not. */
    const val REACH = 1.0f

    /** How close to a line's vertical middle the track has to go to count as underlining it. */
    const val MIDDLE = 0.25f

    /** Track length through a line's middle, in line heights, from which a line other than the
     *  main one is marked too. */
    const val SECOND_LINE_RUN = 1.5f

    /** Highlights go at least this much of the line height beyond the tracked stroke at either
     *  side. */
    const val TIP_PAD = 0.3f

    /** Height, in usual line heights, from which a box is not taken as a line. */
    const val TALL_BOX = 2.0f

    const val SEARCH_REACH = 24.0f

    /** Default spacing of the points [tip] yields. */
    const val TIP_STEP = 1.0f

    /** Bound on the number of points [tip] adds. */
    private const val MAX_TIP_POINTS = 20000

    /** Resamples the track so that consecutive points lie at most [step] apart (coarser for very
     *  long tracks). Points that are not finite are dropped. */
    fun tip(points: FloatArray, step: Float = TIP_STEP): FloatArray {
        // A trailing odd value is dropped here as well, so the pair loops below never read past
        // the end.
        val points = finite(points)
        // With fewer than two points there is nothing to fill in, so the filtered points are
        // returned as they are.
        if (points.size < 4) return points
        var length = 0f
        for (i in 1 until points.size / 2) length += hypot(
            points[i * 2] - points[i * 2 - 2],
            points[i * 2 + 1] - points[i * 2 - 1],
        )
        // This caps the added points at about MAX_TIP_POINTS. For example, a 40000-long track gets
        // a step of 2 instead of 1.
        val step = maxOf(step, length / MAX_TIP_POINTS)
        // The capacity is only a size estimate. Each segment adds its end point plus the filled
        // points.
        val result = ArrayList<Float>(points.size + (length / step).toInt() * 2 + 2)
        result.add(points[0])
        result.add(points[1])
        for (i in 1 until points.size / 2) {
            val (x0, y0, x1, y1) = floatArrayOf(
                points[i * 2 - 2],
                points[i * 2 - 1],
                points[i * 2],
                points[i * 2 + 1]
            )
            val gap = hypot(x1 - x0, y1 - y0)
            // Repeated points add nothing and would otherwise divide by a zero gap below.
            if (gap <= 0f) continue
            // The segment end is always included (f reaches 1), so each original point after the
            // first is kept exactly.
            val fill = ceil(gap / step).toInt().coerceAtLeast(1)
            for (n in 1..fill) {
                val f = n / fill.toFloat()
                result.add(x0 + (x1 - x0) * f)
                result.add(y0 + (y1 - y0) * f)
            }
        }
        return result.toFloatArray()
    }

    /**
     * @param tip   The stroke's tip across the whole paragraph, as a flat array
     *              `[x0, y0, x1, y1, …]`.
     * @param ink   The stroke's actual ink bounds.
     * @param lines The text lines (or words) of the paragraph in canvas coordinates.
     * @param pad   Padding to the left and right of each rectangle in line heights. Default
     *              [TIP_PAD].
     * @return One rectangle per marked line, sorted by descending vertical middle.
     */
    fun marks(tip: FloatArray, ink: Box?, lines: List<Box>, pad: Float = TIP_PAD): List<Box> {
        val a = finite(tip)
        if (a.isEmpty()) return emptyList()
        // The direction test uses the unfiltered lines, which may include non-finite or tall boxes
        // that rows() later skips.
        return if (runsDownColumns(a, lines)) {
            // Mirror the whole scene over its diagonal, then mirror the resulting rectangles back.
            marksAlongRows(a.transposed(), ink?.transposed(), lines.map { it.transposed() }, pad)
                .map { it.transposed() }
        } else {
            marksAlongRows(a, ink, lines, pad)
        }
    }

    /** True if strokes and text lines run vertically rather than horizontally: the tip has to be
     *  taller than wide, and the lines clearly taller than wide have to add up to more length
     *  than those clearly wider than tall. */
    fun runsDownColumns(tip: FloatArray, lines: List<Box>): Boolean {
        if (tip.size < 2) return false
        var minX = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        for (i in 0 until tip.size / 2) {
            minX = minOf(minX, tip[i * 2])
            maxX = maxOf(maxX, tip[i * 2])
            minY = minOf(minY, tip[i * 2 + 1])
            maxY = maxOf(maxY, tip[i * 2 + 1])
        }
        // A tip no taller than wide does not run down a column.
        if (maxY - minY <= maxX - minX) return false
        var vertical = 0f  // length of the text lines that only run downwards
        var horizontal = 0f
        for (box in lines) {
            // Degenerate boxes are skipped. Boxes whose sides differ by less than a factor of 2.5
            // count towards neither direction.
            if (box.width <= 0.5f || box.height <= 0.5f) continue
            if (box.height > box.width * 2.5f) vertical += box.height
            if (box.width > box.height * 2.5f) horizontal += box.width
        }
        // On a tie, including when no lines count at all, the text is taken as horizontal.
        return vertical > horizontal
    }

    private fun marksAlongRows(
        tip: FloatArray, ink: Box?, rawLines: List<Box>, pad: Float,
    ): List<Box> {
        val rows = rows(rawLines)
        if (rows.isEmpty()) return emptyList()
        val n = tip.size / 2
        fun line(i: Int) = floatArrayOf(tip[i * 2], tip[i * 2 + 1])
        val all = rows.indices.toList()
        // Track length near each row and the part of it that runs through the row's middle.
        val run = FloatArray(rows.size)
        val middle = FloatArray(rows.size)
        val samples = IntArray(rows.size)
        for (i in 0 until n) {
            val (x, y) = line(i)
            // Points farther than REACH line heights from every row count towards no row.
            val j = nearest(y, rows, all) ?: continue
            // Only horizontal travel counts, so vertical jumps between rows add no run. The step
            // is measured from the previous point even when that point fell to another row or to
            // none.
            val length = if (i == 0) 0f else abs(x - tip[(i - 1) * 2])
            run[j] += length
            samples[j]++
            if (abs(y - rows[j].mid) <= rows[j].height * MIDDLE) middle[j] += length
        }
        // The row with the most horizontal run wins, and ties go to the row with more points. Rows
        // no point came near are never chosen.
        val marked = rows.indices
            .filter { samples[it] > 0 }
            .maxWithOrNull(
                compareBy<Int> { run[it] }
                    .thenBy { samples[it] },
            ) ?: return emptyList()
        // The main row, plus every row the track ran through the middle of for long enough.
        val reported = rows.indices.filter {
            // A row other than the main one needs middle travel of at least SECOND_LINE_RUN times
            // its own height. For example, a 10-high row needs 15 units of run within 2.5 of its
            // middle.
            it == marked || middle[it] >= rows[it].height * SECOND_LINE_RUN
        }
        // Tip extent per reported row.
        val from = arrayOfNulls<Float>(rows.size)
        val to = arrayOfNulls<Float>(rows.size)
        for (i in 0 until n) {
            val (x, y) = line(i)
            // Points are assigned among the reported rows only. A point near an unreported row may
            // therefore widen a reported neighbour that lies within reach.
            val j = nearest(y, rows, reported) ?: continue
            from[j] = minOf(from[j] ?: x, x)
            to[j] = maxOf(to[j] ?: x, x)
        }
        // How far the ink reaches beyond the tip on both sides; highlights extend at least that far.
        val margin = if (ink == null || !ink.isFinite()) 0f else run {
            var minX = Float.MAX_VALUE
            var maxX = -Float.MAX_VALUE
            for (i in 0 until n) {
                minX = minOf(minX, tip[i * 2])
                maxX = maxOf(maxX, tip[i * 2])
            }
            // This takes the smaller overhang of the two sides. Ink that reaches past the tip on
            // one side only gives no margin, and ink inside the tip is clamped to 0.
            maxOf(0f, minOf(minX - ink.minX, ink.maxX - maxX))
        }
        return reported.mapNotNull { j ->
            val left = from[j] ?: return@mapNotNull null
            val right = to[j] ?: return@mapNotNull null
            val row = rows[j]
            // The padding is at least pad line heights, and at least the ink margin when that is
            // larger.
            val padX = maxOf(margin, row.height * pad)
            // The rectangle spans the row's full merged height, not the height of any single box.
            Box(left - padX, row.minY, right + padX, row.maxY)
        }.sortedByDescending { it.midY }
    }

    /**
     * The text rows behind the line detection. Boxes that are not finite or too small are
     * skipped, as are boxes twice the usual height or more. Boxes overlapping a row by at least
     * half the smaller height are merged into it.
     */
    fun rows(lines: List<Box>): List<Row> {
        val boxes = lines.filter { it.isFinite() && it.width > 0.5f && it.height > 0.5f }
        if (boxes.isEmpty()) return emptyList()
        val usual = usualHeight(boxes)
        val rows = ArrayList<Row>()
        // The widest boxes are placed first, so they seed the rows and narrower boxes (such as
        // words) merge into them.
        for (box in boxes.sortedByDescending { it.width }) {
            // Boxes twice the usual height or more are not lines.
            if (box.height >= usual * 2f) continue
            // A box joins the first row it overlaps enough, even if a later row overlaps it more.
            // A row's extent can only grow.
            val index = rows.indexOfFirst {
                it.overlap(box) >= minOf(it.height, box.height) / 2
            }
            if (index >= 0) {
                val row = rows[index]
                rows[index] = Row(minOf(row.minY, box.minY), maxOf(row.maxY, box.maxY))
            } else {
                rows.add(Row(box.minY, box.maxY))
            }
        }
        return rows
    }

    /**
     * The line height most boxes share: the median height of the boxes, weighted by width.
     */
    fun usualHeight(boxes: List<Box>): Float {
        val byHeight = boxes.sortedBy { it.height }
        val half = byHeight.sumOf { it.width.toDouble() } / 2
        var width = 0.0
        for (box in byHeight) {
            width += box.width
            // The strict comparison picks the height at which the cumulative width first exceeds
            // half of the total. For example, heights 10 (width 100) and 30 (width 50) give half
            // 75, and 10 is returned.
            if (width > half)
                return box.height
        }
        // This is reached only when every width is 0 or not a number. Callers here pass only boxes
        // wider than 0.5.
        return byHeight.last().height
    }

    /** A text line: the vertical extent it occupies. */
    data class Row(val minY: Float, val maxY: Float) {
        val height get() = maxY - minY
        val mid get() = (minY + maxY) / 2f
        fun overlap(box: Box) = minOf(maxY, box.maxY) - maxOf(minY, box.minY)
    }

    /** The candidate line within [REACH] line heights of [y] that is nearest to it, ties going to
     *  the line whose vertical middle is closer. */
    fun nearest(y: Float, rows: List<Row>, candidates: Iterable<Int>): Int? {
        var best = -1
        var bestGap = 0f
        var bestMid = 0f
        for (i in candidates) {
            val row = rows[i]
            // Distance to the line's box: 0 inside the line, otherwise the gap.
            val gap = maxOf(0f, row.minY - y, y - row.maxY)
            // The reach scales with each row's own height, so a taller row catches points from
            // farther away.
            if (gap > row.height * REACH) continue
            val mid = abs(y - row.mid)
            // A smaller gap wins. For equal gaps, as for several rows all containing y, the row
            // with the closer middle wins. An exact tie keeps the earlier candidate.
            if (best < 0 || bestGap > gap || bestGap == gap && bestMid > mid) {
                best = i
                bestGap = gap
                bestMid = mid
            }
        }
        return best.takeIf { it >= 0 }
    }

    /** Drops points whose coordinates are not finite. */
    private fun finite(points: FloatArray): FloatArray {
        // The size is rounded down to an even count, so a dangling x without its y is dropped.
        val result = FloatArray(points.size / 2 * 2)
        var count = 0
        for (i in 0 until points.size / 2) {
            val x = points[i * 2]
            val y = points[i * 2 + 1]
            if (x.isFinite() && y.isFinite()) {
                result[count++] = x
                result[count++] = y
            }
        }
        return result.copyOf(count)
    }

    /** Mirrors the track over the diagonal: rotates the whole scene by 90° and mirrors it once,
     *  so every vertical motion becomes a horizontal one. */
    private fun FloatArray.transposed(): FloatArray {
        val mirrored = FloatArray(size)
        for (i in 0 until size / 2) {
            // Swapping x and y in each pair is its own inverse, so applying it twice restores the
            // track.
            mirrored[i * 2] = this[i * 2 + 1]
            mirrored[i * 2 + 1] = this[i * 2]
        }
        return mirrored
    }
}
