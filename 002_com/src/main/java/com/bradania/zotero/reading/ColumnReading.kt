package com.bradania.zotero.reading

import com.bradania.zotero.reading.DocumentStructureEstimator.Line
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.abs

/** The detected column layout for a page. */
class ColumnReading(
    /** Where a two-column page splits, if anywhere. */
    val splitX: Float?,
    /** The width of the page's content area. */
    val contentWidth: Float,
    /** `true` when the page reads as two columns. */
    val showsTwoColumns: Boolean,
    /** `true` when the page has a single reading column. */
    val readsAsOneColumn: Boolean,
) {
    /**
     * Both flags false, so NONE reads as neither one nor two columns.
     */
    companion object {
        /** No column layout: no split, zero width. */
        val NONE: ColumnReading = ColumnReading(
            null, 0f, showsTwoColumns = false, readsAsOneColumn = false,
        )
    }
}

/** Reading order that follows the columns of a two-column page instead of the geometric row
 *  sweep, which would interleave the two columns row by row. Wide lines and rows spanning the
 *  gutter break the page into segments, each read left column before right (right before left
 *  for right-to-left text), and side columns set off from the body are read as one block. */
fun DocumentStructureEstimator.reorderForColumns(
    lines: List<Line>,
    inTwoColumnDocument: Boolean = false
): List<Line> = inReadingOrder(lines, columnReading(lines), inTwoColumnDocument)

/** A page that does not show two columns itself is still read in columns when the document as a
 *  whole is two-column and the page does not read as one column; otherwise only its side columns
 *  are kept whole. */
fun DocumentStructureEstimator.inReadingOrder(
    lines: List<Line>,
    reading: ColumnReading,
    inTwoColumnDocument: Boolean
): List<Line> {
    val splitX = reading.splitX
    if (splitX == null) return withSideColumnsWhole(lines)
    // Column order applies only when the page shows two columns itself, or when the document is
    // two-column and the page does not read as one column.
    if (!reading.showsTwoColumns && (!inTwoColumnDocument || reading.readsAsOneColumn)) {
        return withSideColumnsWhole(lines)
    }
    return linesInColumnOrder(lines, splitX, reading.contentWidth)
}

/** Keeps each side-column region of a page that is not read in columns together, in the region's
 *  own order, at the position of its top line. */
private fun withSideColumnsWhole(lines: List<Line>): List<Line> {
    if (lines.size < 6) return lines
    val diagonalLeft = lines.minOf { it.left }
    val diagonalRight = lines.maxOf { it.right }
    val contentWidth = diagonalRight - diagonalLeft
    if (contentWidth <= 0f) return lines
    val rightToLeft = DocumentStructureEstimator.isRTLDominant(lines)
    val regions = sideColumnRegions(lines, diagonalLeft, diagonalRight, contentWidth,
        rightToLeft)
    if (regions.isEmpty()) return lines
    // Lines are keyed by identity, so two lines that compare equal still map to their own regions.
    val regionOf = IdentityHashMap<Line, SideColumnRegion>()
    regions.forEach { region -> region.members.forEach { regionOf[it] = region } }
    val merged = ArrayList<Line>(lines.size)
    lines.forEach { line ->
        val region = regionOf[line]
        when {
            region == null -> merged.add(line)
            // A region is emitted once, at its topmost line; its other members are skipped here
            // because they already appear in region.ordered.
            line === region.first -> merged.addAll(region.ordered)
        }
    }
    return merged
}

/**
 * With a content width of 500, a line is wide from 310 and a column line from 150.
 */
private fun isWide(line: Line, contentWidth: Float) = line.width >= contentWidth * 0.62f

private fun isColumnLine(line: Line, contentWidth: Float) = line.width >= contentWidth * 0.3f

fun DocumentStructureEstimator.columnReading(lines: List<Line>): ColumnReading {
    if (lines.size < 6) return ColumnReading.NONE
    val diagonalLeft = lines.minOf { it.left }
    val diagonalRight = lines.maxOf { it.right }
    val contentWidth = diagonalRight - diagonalLeft
    if (contentWidth <= 0f) return ColumnReading.NONE

    val narrow = lines.filter { !isWide(it, contentWidth) && isColumnLine(it, contentWidth) }
    // The gutter is searched among the column-width lines only; wide lines only count against
    // the share that decides whether the page shows two columns.
    if (narrow.size < 6) return ColumnReading.NONE
    val wide = lines.count { isWide(it, contentWidth) }
    // Example: 12 narrow and 8 wide lines give 12 >= 20 * 0.6, so the page shows two columns.
    val showsTwoColumns = narrow.size >= (narrow.size + wide) * 0.6f
    val splitX = columnSplitX(narrow, lines, diagonalLeft, contentWidth)
    return if (splitX != null) {
        ColumnReading(splitX, contentWidth, showsTwoColumns, readsAsOneColumn(lines, splitX, contentWidth))
    } else ColumnReading.NONE
}

/** Whether a page with a gutter still reads as one column: at least six lines span the width and
 *  outnumber the column lines, and the lines past the gutter do not start at a common edge. */
private fun readsAsOneColumn(lines: List<Line>, splitX: Float, contentWidth: Float): Boolean {
    val rightToLeft = DocumentStructureEstimator.isRTLDominant(lines)
    var spanning = 0
    var firstColumn = 0
    val secondStarts = ArrayList<Float>()
    for (line in lines) {
        if (isWide(line, contentWidth)) { spanning++; continue }
        // Equation lines, inline tails and short lines say nothing about where a column starts.
        if (line.equationCluster != null || line.isInlineTail ||
            line.width < contentWidth * 0.25f) continue
        // The first column is the left one for left-to-right text and the right one for
        // right-to-left text.
        if ((line.centerX < splitX) != rightToLeft) firstColumn++ else secondStarts.add(lead(rightToLeft, line))
    }
    return !secondStarts.hasColumnEdge() && spanning >= 6 && spanning > firstColumn + secondStarts.size
}

/** Whether at least three of the starts, and at least 40% of them, lie within 3 points of one
 *  another, the way the lines of a column share a start edge. */
private fun List<Float>.hasColumnEdge(): Boolean {
    if (size < 3) return false
    val starts = sorted()
    var best = 0
    var run = 0
    for (i in starts.indices) {
        // The starts are sorted, so run only moves forward, and run - i counts the starts within 3
        // points above starts[i].
        while (run < starts.size && starts[run] - starts[i] <= 3f) run++
        best = maxOf(best, run - i)
    }
    // Example: with 10 starts, at least 4 must share an edge.
    return best >= 3 && best >= starts.size * 0.4f
}

/** A document is two-column when the pages showing two columns are at least half as many as the
 *  pages with enough lines to be judged. */
fun DocumentStructureEstimator.isTwoColumnDocument(
    pages: List<List<Line>>,
    columns: List<ColumnReading>
): Boolean {
    val judged = pages.count { it.size >= 6 }
    val twoColumn = columns.count { it.splitX != null && it.showsTwoColumns }
    // With 10 judged pages, 5 two-column pages are enough; with no judged pages the result is
    // false.
    return judged > 0 && twoColumn >= judged * 0.5f
}

/** Arrange lines for reading across columns. Wide lines, and rows that span the gutter, are read
 *  in place together with the lines on their row and close the body segment above them; each
 *  segment reads left column then right. Side-column regions are read whole where their top line
 *  falls. */
private fun linesInColumnOrder(
    lines: List<Line>,
    splitX: Float,
    contentWidth: Float
): List<Line> {
    val rightToLeft = DocumentStructureEstimator.isRTLDominant(lines)
    val diagonalLeft = lines.minOf { it.left }
    val diagonalRight = lines.maxOf { it.right }
    val sideRegions = sideColumnRegions(lines, diagonalLeft, diagonalRight, contentWidth,
        rightToLeft)
    val regionOf = IdentityHashMap<Line, SideColumnRegion>()
    sideRegions.forEach { region -> region.members.forEach { regionOf[it] = region } }
    // Wide lines inside a side region stay with the region and never anchor a row.
    val wide = lines.filter { isWide(it, contentWidth) && it !in regionOf }
    val rowmates = IdentityHashMap<Line, MutableList<Line>>()
    val onWideRow = Collections.newSetFromMap<Line>(IdentityHashMap())
    for (line in lines) {
        if (isWide(line, contentWidth) || line in regionOf) continue
        // A line is attached only to the first wide line sharing its row, so it is emitted once.
        val rowItem = wide.firstOrNull { wideLine -> wideLine.onOneRow(line) } ?: continue
        rowmates.getOrPut(rowItem) { ArrayList() }.add(line)
        onWideRow.add(line)
    }
    // A line straddling the gutter from the page's lead edge whose row, together with the column
    // lines beside it, spans most of the width is treated like a wide line.
    val cuts = Collections.newSetFromMap<Line>(IdentityHashMap())
    for (line in lines) {
        if (isWide(line, contentWidth) || line in onWideRow || line in regionOf ||
            line.left >= splitX || line.right <= splitX ||
            !opensRow(rightToLeft, diagonalRight, diagonalLeft, line)) continue
        val row = lines.filter {
            // Lines already taken by a wide row or an earlier cut are left out, so no line joins
            // two rows.
            it !== line && !isWide(it, contentWidth) && it !in onWideRow && it !in cuts &&
                it !in regionOf && line.onOneRow(it)
        }
        if (row.isEmpty()) continue
        val spannedWidth = maxOf(line.right, row.maxOf { it.right }) -
            minOf(line.left, row.minOf { it.left })
        // Example: with a content width of 500, the cut line and its rowmates must together span
        // at least 310.
        if (spannedWidth < contentWidth * 0.62f) continue
        cuts.add(line)
        rowmates[line] = row.toMutableList()
        onWideRow.addAll(row)
    }

    // The rest is read top down; side regions and wide or cut rows break it into segments that
    // are read column by column.
    val geometric = lines.filter { it !in onWideRow }.sortedByDescending { it.top }
    val result = ArrayList<Line>(lines.size)
    val segment = ArrayList<Line>()
    for (line in geometric) {
        val region = regionOf[line]
        if (region != null) {
            if (line === region.first) {
                flushSegment(segment, rightToLeft, result, splitX)
                result.addAll(region.ordered)
            }
            continue
        }
        if (isCut(contentWidth, cuts, regionOf, line)) {
            flushSegment(segment, rightToLeft, result, splitX)
            val row = rowmates[line]
            // A wide line with nothing beside it is emitted on its own.
            if (row == null) { result.add(line); continue }
            // The wide or cut line and its rowmates are read as one row, in reading direction.
            result.addAll((row + line).sortedWith { a, b ->
                lead(rightToLeft, a).compareTo(lead(rightToLeft, b))
            })
        } else segment.add(line)
    }
    // Lines below the last wide row or region still form a segment and are emitted here.
    flushSegment(segment, rightToLeft, result, splitX)
    return result
}

/** Side columns: a stack of at least four wide lines starting at one edge well in from the page's
 *  lead edge, grown by the narrow lines at that edge that reach it and by everything past the edge
 *  between its top and bottom, together with the narrow lines ending before the edge over the same
 *  height. A region counts only when those lines are set smaller than the stack; they are read
 *  first, then the stack. */
private fun sideColumnRegions(
    lines: List<Line>,
    diagonalLeft: Float,
    diagonalRight: Float,
    contentWidth: Float,
    rightToLeft: Boolean
): List<SideColumnRegion> {
    // Positions measured from the reading side: negated edges for right-to-left text.
    fun lead(line: Line) = if (rightToLeft) -line.right else line.left
    fun diff(line: Line) = if (rightToLeft) -line.left else line.right
    val body = if (rightToLeft) -diagonalRight else diagonalLeft
    // Only wide lines starting at least a quarter of the content width in from the body's lead
    // edge can form a stack.
    val wide = lines
        .filter { isWide(it, contentWidth) && lead(it) - body >= contentWidth * 0.25f }
        .sortedBy(::lead)
    if (wide.size < 4) return emptyList()
    val regions = ArrayList<SideColumnRegion>()
    val claimed = Collections.newSetFromMap<Line>(IdentityHashMap())
    var i = 0
    while (i < wide.size) {
        val edge = lead(wide[i])
        var j = i + 1
        // Every line is compared with the group's first edge, so the group is at most 3 points
        // deep and does not chain.
        while (j < wide.size && lead(wide[j]) - edge <= 3f) j++
        val columnWide = wide.subList(i, j)
        val column = ArrayList(columnWide)
        i = j
        // i has already moved past the group, so a short group is skipped without being looked at
        // again.
        if (column.size < 4) continue
        var top = column.maxBy { it.top }
        var bottom = column.minBy { it.top }
        val atEdge = lines
            .filter { it !in claimed && !isWide(it, contentWidth) && abs(lead(it) - edge) <= 3f }
            .sortedByDescending { it.top }
        var grew = true
        // Each added line can move top or bottom and so bring more lines within reach; the loop
        // stops once a full pass adds nothing.
        while (grew) {
            grew = false
            for (line in atEdge) {
                if (line in column) continue
                if ((line.top > top.top && reaches(line, top)) ||
                    (line.top < bottom.top && reaches(bottom, line))
                ) {
                    column.add(line)
                    if (line.top > top.top) top = line
                    if (line.top < bottom.top) bottom = line
                    grew = true
                }
            }
        }
        // Lines past the edge whose centers lie between the stack's top and bottom join the
        // column, narrow or wide.
        for (line in lines) {
            if (line !in claimed && line !in column && lead(line) >= edge - 3f &&
                line.centerY <= top.top && line.centerY >= bottom.bottom) {
                column.add(line)
            }
        }

        // Side lines must end at least 3 points before the edge and may lie up to one line height
        // above or below the stack.
        val side = lines.filter { line ->
            line !in claimed && line !in column && !isWide(line, contentWidth) && diff(line) <= edge - 3f &&
                line.centerY <= top.top + (line.top - line.bottom) &&
                line.centerY >= bottom.bottom - (line.top - line.bottom)
        }
        if (side.isEmpty()) continue
        // This is the most common font size in the stack, with ties going to the larger size; the
        // group has at least four lines, so there is always one.
        val stackSize = columnWide.groupingBy { it.fontSize }.eachCount()
            .maxWithOrNull(compareBy({ it.value }, { it.key }))!!.key
        // This is the median side size, or the upper of the two middle values when the count is
        // even.
        val sideSize = side.map { it.fontSize }.sorted().let { it[it.size / 2] }
        // Side lines must be set at least half a point smaller than the stack, or the region is
        // dropped.
        if (sideSize > stackSize - 0.5f) continue
        val sideRows = side.sortedByDescending { it.top }.inRowOrder(rightToLeft)
        val ordered = sideRows + column.sortedByDescending { it.top }.inRowOrder(rightToLeft)
        val region = Collections.newSetFromMap<Line>(IdentityHashMap())
        region.addAll(ordered)
        // Claimed lines cannot join a later stack, so each line belongs to at most one region.
        claimed.addAll(ordered)
        regions.add(SideColumnRegion(region, ordered.maxBy { it.top }, ordered))
    }
    return regions
}

/** Whether two lines sit side by side on one row: they overlap horizontally by at most half the
 *  narrower one's width, and each one's vertical center lies within the other's height. */
private fun Line.onOneRow(other: Line): Boolean {
    val across = minOf(right, other.right) - maxOf(left, other.left)
    // Lines that do not overlap give a negative value and pass this check.
    if (across * 2 > minOf(width, other.width)) return false
    return centerY <= other.top && centerY >= other.bottom &&
        other.centerY <= top && other.centerY >= bottom
}

private fun DocumentStructureEstimator.columnSplitX(
    narrowLines: List<Line>,
    allLines: List<Line>,
    leftEdge: Float,
    contentWidth: Float
): Float? {
    val centers = narrowLines.map { it.centerX }.sorted()
    if (centers.size < 2) return null

    // The gutter is where the column centers jump most, within the central 60% of the content.
    var bestGapMid: Float? = null
    var largestGap = 0f
    // Example: content starting at 50 with a width of 500 gives a band from 150 to 450.
    val lo = leftEdge + contentWidth * 0.2f
    val hi = leftEdge + contentWidth * 0.8f
    for (i in 1 until centers.size) {
        val mid = (centers[i - 1] + centers[i]) / 2
        if (mid < lo || mid > hi) continue
        val gap = centers[i] - centers[i - 1]
        if (gap > largestGap) { largestGap = gap; bestGapMid = mid }
    }
    val gapMid = bestGapMid ?: return null
    // The largest jump must be at least 6% of the width, for example 30 points on 500.
    if (largestGap < contentWidth * 0.06f) return null

    // Scan the central band in 2-point steps for the x crossed by the fewest lines; ties go to
    // the x nearest the gap's middle.
    var splitX = gapMid
    // The gap's middle is the starting candidate, so a point in the scan replaces it only by being
    // crossed by fewer lines or by lying nearer to it on a tie.
    var bestCrossing = columnSplitXCrossing(narrowLines, gapMid)
    var x = lo
    while (x <= hi) {
        val crossing = columnSplitXCrossing(narrowLines, x)
        if (crossing < bestCrossing || (crossing == bestCrossing && abs(x - gapMid) < abs(splitX - gapMid))) {
            bestCrossing = crossing
            splitX = x
        }
        x += 2f
    }

    val dropped = narrowLines.count { it.centerX < splitX }
    debugLog?.invoke("split p${allLines[0].pageIndex + 1}: x=${splitX.toInt()} mid=${gapMid.toInt()} left=$dropped right=${narrowLines.size - dropped} crossing=$bestCrossing/${narrowLines.size}")
    // Each side of the split needs at least three column lines.
    if (dropped < 3 || narrowLines.size - dropped < 3) return null

    // A real gutter is almost empty; too many lines crossing it mean it isn't a gutter.
    if (bestCrossing > narrowLines.size * 0.3f) return null

    return splitX
}

/** Whether a line starts within two font sizes of the page's lead edge. */
private fun opensRow(rightToLeft: Boolean, diagonalRight: Float, diagonalLeft: Float, line: Line) =
    if (rightToLeft) line.right >= diagonalRight - line.fontSize * 2f
    else line.left <= diagonalLeft + line.fontSize * 2f

/** Whether a line outside the side regions is wide or a cut and so closes the current segment. */
private fun isCut(
    contentWidth: Float,
    cuts: Set<Line>,
    regionOf: Map<Line, SideColumnRegion>,
    line: Line
) = (isWide(line, contentWidth) || line in cuts) && line !in regionOf

/** Emits a body segment column by column: left column then right, or the reverse for
 *  right-to-left text, each read top down in rows. */
private fun flushSegment(
    segment: MutableList<Line>,
    rightToLeft: Boolean,
    result: MutableList<Line>,
    splitX: Float
) {
    if (segment.isEmpty()) return
    // Lines centered exactly on splitX go to the second list.
    val byWidth = segment.filter { it.centerX < splitX }.sortedByDescending { it.top }.inRowOrder(rightToLeft)
    val other = segment.filter { it.centerX >= splitX }.sortedByDescending { it.top }.inRowOrder(rightToLeft)
    result.addAll(if (rightToLeft) other else byWidth)
    result.addAll(if (rightToLeft) byWidth else other)
    segment.clear()
}

/** A line's start in reading direction, negated for right-to-left text so that smaller values
 *  always come first. */
private fun lead(rightToLeft: Boolean, line: Line) = if (rightToLeft) -line.right else line.left

/** Whether line a, lying above b, ends within three font sizes of b's top. */
private fun reaches(a: Line, b: Line) = a.bottom - b.top <= maxOf(a.fontSize, b.fontSize) * 3f

private fun flushRow(result: MutableList<Line>, row: MutableList<Line>, rightToLeft: Boolean) {
    result.addAll(row.sortedWith { a, b -> lead(rightToLeft, a).compareTo(lead(rightToLeft, b)) })
    row.clear()
}

/**
 * A line that only touches x with an edge does not count as crossing it.
 */
private fun columnSplitXCrossing(narrowLines: List<Line>, x: Float) =
    narrowLines.count { it.left < x && it.right > x }

/** Groups consecutive lines sharing a row and orders each row along the reading direction. */
private fun List<Line>.inRowOrder(rightToLeft: Boolean): List<Line> {
    val result = ArrayList<Line>(size)
    val row = ArrayList<Line>()
    for (line in this) {
        // A row ends at the first line not on one row with its first line, so lines are never
        // matched against later members.
        if (row.firstOrNull()?.onOneRow(line) == false) flushRow(result, row, rightToLeft)
        row.add(line)
    }
    flushRow(result, row, rightToLeft)
    return result
}
