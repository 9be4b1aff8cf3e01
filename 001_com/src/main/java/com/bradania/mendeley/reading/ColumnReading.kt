package com.bradania.mendeley.reading

import com.bradania.mendeley.reading.DocumentStructureEstimator.Line
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.abs

/** How a page's columns are read and shown. [NONE] is the empty reading. */
internal class ColumnReading(
    /** x of the column split, or null when there is none. */
    val splitX: Float?,
    /** Width of the content the split applies to. */
    val contentWidth: Float,
    /** Whether the page is shown as two columns. */
    val showsTwoColumns: Boolean,
    /** Whether the page is read as one column. */
    val readsAsOneColumn: Boolean,
) {
    companion object {
        /**
         * Holds no split, zero content width, and neither display flag, so a page without column
         * data can use it instead of null.
         */
        val NONE = ColumnReading(splitX = null, contentWidth = 0f, showsTwoColumns = false, readsAsOneColumn = false)
    }
}

/** Puts a page's lines into reading order, reading its columns as found on the page. */
fun DocumentStructureEstimator.reorderForColumns(
    lines: List<Line>,
    inTwoColumnDocument: Boolean = false,
    opensThePaper: Boolean = false,
): List<Line> = inReadingOrder(lines, columnReading(lines), inTwoColumnDocument, opensThePaper)

/** Puts a page's lines into reading order for the given column reading. */
internal fun DocumentStructureEstimator.inReadingOrder(
    lines: List<Line>,
    reading: ColumnReading,
    inTwoColumnDocument: Boolean,
    opensThePaper: Boolean = false,
): List<Line> {
    // A null split means no column split was found; the page keeps its order apart from side
    // columns.
    val splitX = reading.splitX
    return when {
        splitX == null -> withSideColumnsWhole(lines)
        // A page that does not itself show two columns is still read as columns inside a
        // two-column document, unless it reads as one column.
        !reading.showsTwoColumns && (!inTwoColumnDocument || reading.readsAsOneColumn) ->
            withSideColumnsWhole(lines)
        else -> linesInColumnOrder(lines, splitX, reading.contentWidth, opensThePaper)
    }
}

/**
 * Keeps the lines in their order, except that each side column region is moved whole
 * to where its first line stood.
 */
private fun withSideColumnsWhole(lines: List<Line>): List<Line> {
    // Fewer than six lines cannot show a side column; the same floor is used by columnReading and
    // isTwoColumnDocument.
    if (lines.size < 6) return lines
    val textLeft = lines.minOf { it.left }
    val textRight = lines.maxOf { it.right }
    val contentWidth = textRight - textLeft
    // A zero or negative width would make every width ratio meaningless, so the order is left as
    // given.
    if (contentWidth <= 0f) return lines
    val rightToLeft = DocumentStructureEstimator.isRTLDominant(lines)
    val regions = sideColumnRegions(lines, textLeft, textRight, contentWidth, rightToLeft)
    if (regions.isEmpty()) return lines
    // Identity maps are used so that two lines that compare equal are still told apart as separate
    // lines.
    val regionFor = IdentityHashMap<Line, SideColumnRegion>()
    for (region in regions) for (line in region.members) regionFor[line] = region
    val out = ArrayList<Line>(lines.size)
    for (line in lines) {
        val region = regionFor[line]
        when {
            region == null -> out.add(line)
            // Later members of a region are skipped here, having already been emitted with the
            // region's first line.
            line === region.first -> out.addAll(region.ordered)
        }
    }
    return out
}

/** Lines at least this wide span both columns. */
private fun isWide(line: Line, contentWidth: Float) = line.width >= contentWidth * 0.62f

/** Whether the line is wide enough to count as column text. */
private fun isColumnLine(line: Line, contentWidth: Float) =
    line.width >= contentWidth * 0.3f

/**
 * The page's column split, if its lines show one, whether the page shows two columns,
 * and whether it reads as one column all the same.
 */
internal fun DocumentStructureEstimator.columnReading(lines: List<Line>): ColumnReading {
    if (lines.size < 6) return ColumnReading.NONE
    val textLeft = lines.minOf { it.left }
    val textRight = lines.maxOf { it.right }
    val contentWidth = textRight - textLeft
    if (contentWidth <= 0f) return ColumnReading.NONE
    // Narrow lines are between 30% and 62% of the content width; shorter lines and spanning lines
    // give no split evidence.
    val narrowLines = lines.filter { !isWide(it, contentWidth) && isColumnLine(it, contentWidth) }
    // With too few narrow column lines, the split is looked for from line edges instead.
    if (narrowLines.size < 6) return columnsByTheirEdges(lines, textLeft, contentWidth)
    val evidence = narrowLines.size + lines.count { isWide(it, contentWidth) }
    // Dense means narrow lines make at least 60% of the narrow plus wide lines; for example 12
    // narrow and 8 wide gives 12 >= 12.
    val dense = narrowLines.size >= evidence * 0.6f
    val splitX = columnSplitX(narrowLines, lines, textLeft, contentWidth)
    return if (splitX != null) {
        ColumnReading(splitX, contentWidth, dense, readsAsOneColumn(lines, splitX, contentWidth))
    } else {
        columnsByTheirEdges(lines, textLeft, contentWidth)
    }
}

/**
 * The x that divides the narrow lines into two columns: the largest gap between line
 * centres in the middle band, moved to where the fewest lines cross it. Null when there
 * is no such gap, a side keeps fewer than three lines, or over 30% of the lines cross it.
 */
private fun DocumentStructureEstimator.columnSplitX(
    narrowLines: List<Line>,
    allLines: List<Line>,
    textLeft: Float,
    contentWidth: Float,
): Float? {
    val centers = narrowLines.map { it.centerX }.sorted()
    if (centers.size < 2) return null
    // Only gaps whose midpoint lies in the middle 60% of the text width can split columns, so
    // margins and indents do not.
    val centerBandStart = textLeft + contentWidth * 0.2f
    val centerBandEnd = textLeft + contentWidth * 0.8f
    var largestGap = 0f
    var gapMid: Float? = null
    for (i in 1 until centers.size) {
        val gapStart = centers[i - 1]
        val gapEnd = centers[i]
        val mid = (gapStart + gapEnd) / 2f
        if (mid < centerBandStart || mid > centerBandEnd) continue
        val gap = gapEnd - gapStart
        if (gap > largestGap) {
            largestGap = gap
            gapMid = mid
        }
    }
    // A gap under 6% of the content width is too small to be a gutter; with a width of 500 that is
    // 30 units.
    if (gapMid == null || largestGap < contentWidth * 0.06f) return null
    // Scan the middle band for the divide the fewest lines cross, preferring the one
    // nearest the gap's centre.
    var splitX: Float = gapMid
    // The gap's own midpoint is the starting best, so the scan only moves the split for strictly
    // fewer crossings, or equal crossings nearer the gap's centre.
    var bestCrossing = columnSplitXCrossing(narrowLines, gapMid)
    var x = centerBandStart
    // The scan steps by 2 units, so the split found is only as exact as that step.
    while (x <= centerBandEnd) {
        val crossing = columnSplitXCrossing(narrowLines, x)
        if (crossing < bestCrossing || (crossing == bestCrossing && kotlin.math.abs(x - gapMid) < kotlin.math.abs(splitX - gapMid))) {
            bestCrossing = crossing
            splitX = x
        }
        x += 2f
    }
    val leftCount = narrowLines.count { it.centerX < splitX }
    val rightCount = narrowLines.size - leftCount
    // The page number is shown counting from one.
    debugLog?.invoke("split p${allLines[0].pageIndex + 1}: x=${splitX.toInt()} mid=${gapMid.toInt()} left=$leftCount right=$rightCount crossing=$bestCrossing/${narrowLines.size}")
    if (leftCount < 3 || rightCount < 3) return null
    // A split crossed by more than 30% of the narrow lines does not separate two columns.
    if (bestCrossing > narrowLines.size * 0.3f) return null
    return splitX
}

/**
 * Finds the split from the gaps between the centres of all non-wide lines: the widest
 * middle-band gap must leave three lines on each side, and of it and the next widest
 * such gaps the first whose sides line up as two columns is taken.
 */
private fun DocumentStructureEstimator.columnsByTheirEdges(
    lines: List<Line>,
    textLeft: Float,
    contentWidth: Float,
): ColumnReading {
    // Here every non-wide line counts, however short, unlike the narrow lines of columnReading.
    val columnLines = lines.filter { !isWide(it, contentWidth) }
    if (columnLines.size < 6) return ColumnReading.NONE
    val centers = columnLines.map { it.centerX }.sorted()
    val centerBandStart = textLeft + contentWidth * 0.2f
    val centerBandEnd = textLeft + contentWidth * 0.8f
    // Each gap as (size, mid, index of the centre after it).
    val gaps = ArrayList<Triple<Float, Float, Int>>()
    for (i in 1 until centers.size) {
        val mid = (centers[i - 1] + centers[i]) / 2f
        if (mid < centerBandStart || mid > centerBandEnd) continue
        val size = centers[i] - centers[i - 1]
        // Gaps under 6% of the content width are dropped before ranking.
        if (size < contentWidth * 0.06f) continue
        gaps.add(Triple(size, mid, i))
    }
    // Gaps are ranked widest first, with ties kept in left-to-right order by their original index.
    val leading = gaps.withIndex()
        .sortedWith(compareByDescending<IndexedValue<Triple<Float, Float, Int>>> { it.value.first }.thenBy { it.index })
        .map { it.value }
    // Only when the widest gap leaves three lines a side are any gaps tried; otherwise there is no
    // split.
    val splitGap = leading.firstOrNull()?.takeIf { columnsByTheirEdgesParts(columnLines, it) }
        ?: return ColumnReading.NONE
    for (gap in listOf(splitGap) + leading.drop(1).filter { columnsByTheirEdgesParts(columnLines, it) }) {
        if (columnEvidenceShowsTwoColumns(lines, gap.second, contentWidth)) {
            // A split found by edges is always reported as dense and never as reading as one
            // column.
            return ColumnReading(gap.second, contentWidth, true, false)
        }
    }
    return ColumnReading.NONE
}

/**
 * Whether the lines on each side of splitX line up on a common starting edge, with the
 * first column's lines ending before the second column starts, few spanning lines, and
 * no second block on either side.
 */
private fun columnEvidenceShowsTwoColumns(
    lines: List<Line>,
    splitX: Float,
    contentWidth: Float,
): Boolean {
    // On a right-to-left page the spans are mirrored by negating x, so start means the leading
    // edge and the first column is the right one.
    val rightToLeft = DocumentStructureEstimator.isRTLDominant(lines)
    var wideLines = 0
    val left = ArrayList<ColumnSpan>()
    val right = ArrayList<ColumnSpan>()
    for (line in lines) {
        when {
            isWide(line, contentWidth) -> wideLines++
            line.equationCluster != null || line.isInlineTail -> {}
            // Lines under 25% of the width, equation pieces and inline tails say nothing about
            // column edges.
            line.width < contentWidth * 0.25f -> {}
            else -> {
                val span = if (rightToLeft) ColumnSpan(-line.right, -line.left)
                           else ColumnSpan(line.left, line.right)
                if ((line.centerX < splitX) != rightToLeft) left.add(span) else right.add(span)
            }
        }
    }
    left.sortBy { it.start }
    right.sortBy { it.start }
    val leftBlock = columnEdgeRun(left) ?: return false
    val rightBlock = columnEdgeRun(right) ?: return false
    // The 3-unit slack lets a first-column line end just past the second column's start; at least
    // 80% must end before it.
    val leftAboveRight = left.count { it.end <= rightBlock.start + 3f }
    if (leftAboveRight < left.size * 0.8f) return false
    // Spanning lines may number no more than half the lines in the two edge runs.
    if (wideLines > (leftBlock.lineCount + rightBlock.lineCount) * 0.5f) return false
    return !holdsAnotherColumn(left, leftBlock) && !holdsAnotherColumn(right, rightBlock)
}

/** For each span, sorted by start, the run of spans starting within 3 units of it. */
private fun edgeRuns(sorted: List<ColumnSpan>): List<IntRange> {
    val runs = ArrayList<IntRange>(sorted.size)
    var end = 0
    for (i in sorted.indices) {
        // The end index only moves forward, so every run is found in one linear pass over the
        // sorted spans.
        while (end < sorted.size && sorted[end].start - sorted[i].start <= 3f) end++
        runs.add(i until end)
    }
    return runs
}

/** The end reached at the four-fifths point of the spans' sorted ends. */
private fun reach(sorted: List<ColumnSpan>): Float =
    sorted.map { it.end }.sorted()[(sorted.size - 1) * 4 / 5]

/**
 * The longest edge run, or null unless it holds at least three spans and 40% of the side.
 */
private fun columnEdgeRun(sorted: List<ColumnSpan>): ColumnEdgeRun? {
    if (sorted.size < 3) return null
    val best = edgeRuns(sorted).maxByOrNull { it.count() } ?: return null
    // Both floors must hold; with 10 spans the run needs 4, with 5 spans it needs 3.
    if (best.count() < 3 || best.count() < sorted.size * 0.4f) return null
    return ColumnEdgeRun(sorted[best.first].start, reach(sorted.slice(best)), best.count())
}

/**
 * Whether the side holds a run of at least three spans that starts past the column's
 * reach or reaches no further than the column's start.
 */
private fun holdsAnotherColumn(sorted: List<ColumnSpan>, column: ColumnEdgeRun): Boolean =
    edgeRuns(sorted).any { run ->
        run.count() >= 3 &&
            (sorted[run.first].start >= column.reach || reach(sorted.slice(run)) <= column.start)
    }

/**
 * Whether this page reads as one column: the second side shows no common starting edge,
 * and spanning lines outnumber the column lines (at least six of them).
 */
private fun readsAsOneColumn(
    lines: List<Line>,
    splitX: Float,
    contentWidth: Float,
): Boolean {
    val rightToLeft = DocumentStructureEstimator.isRTLDominant(lines)
    var wideLines = 0
    var left = 0
    val rightStarts = ArrayList<Float>()
    for (line in lines) {
        when {
            isWide(line, contentWidth) -> wideLines++
            line.equationCluster != null || line.isInlineTail -> {}
            line.width < contentWidth * 0.25f -> {}
            else -> {
                if ((line.centerX < splitX) != rightToLeft) left++
                else rightStarts.add(if (rightToLeft) -line.right else line.left)
            }
        }
    }
    // A common starting edge on the second side shows real column text, so the page is not one
    // column.
    if (hasColumnEdge(rightStarts)) return false
    // Spanning lines must number at least six and outnumber all the column lines on both sides.
    return wideLines >= 6 && wideLines > left + rightStarts.size
}

/** Whether at least three starts, and 40% of them, share an edge within 3 units. */
private fun hasColumnEdge(starts: List<Float>): Boolean {
    if (starts.size < 3) return false
    val sorted = starts.sorted()
    var run = 0
    var end = 0
    for (i in sorted.indices) {
        while (end < sorted.size && sorted[end] - sorted[i] <= 3f) end++
        run = maxOf(run, end - i)
    }
    return run >= 3 && run >= sorted.size * 0.4f
}

/** Whether at least half the pages with enough lines to judge show two columns. */
internal fun DocumentStructureEstimator.isTwoColumnDocument(
    pages: List<List<Line>>,
    columns: List<ColumnReading>,
): Boolean {
    val weighed = pages.count { it.size >= 6 }
    val split = columns.count { it.splitX != null && it.showsTwoColumns }
    // With no page of six or more lines, the document is never two-column, however many splits
    // were found.
    return weighed > 0 && split >= weighed * 0.5f
}

/**
 * Orders a two-column page for reading: lines are taken top to bottom, each cut line
 * ends a segment, and within a segment the first column is read before the second.
 * Side column regions are emitted whole.
 */
private fun linesInColumnOrder(
    lines: List<Line>,
    splitX: Float,
    contentWidth: Float,
    opensThePaper: Boolean = false,
): List<Line> {
    val rightColumnFirst = DocumentStructureEstimator.isRTLDominant(lines)
    val textLeft = lines.minOf { it.left }
    val textRight = lines.maxOf { it.right }
    // On the paper's opening page, centred front-matter lines above the columns also cut.
    val cutsThePage: (Line) -> Boolean = if (opensThePaper) {
        frontMatterCut(lines, textLeft, textRight, contentWidth)
    } else {
        { _ -> false }
    }
    val regions = sideColumnRegions(lines, textLeft, textRight, contentWidth, rightColumnFirst)
    val regionFor = IdentityHashMap<Line, SideColumnRegion>()
    for (region in regions) for (line in region.members) regionFor[line] = region
    // Lines in a side column region never act as cuts, even if wide.
    val wideLines = lines.filter { isWide(it, contentWidth) && it !in regionFor }
    val inlineRows = IdentityHashMap<Line, MutableList<Line>>()
    val insideEquationRows = Collections.newSetFromMap(IdentityHashMap<Line, Boolean>())
    for (line in lines) {
        if (isWide(line, contentWidth) || line in regionFor) continue
        // Non-wide lines on a wide line's row are read with it, in row order, and not within the
        // columns.
        val host = wideLines.firstOrNull { it.onOneRow(line) } ?: continue
        inlineRows.getOrPut(host) { ArrayList() }.add(line)
        insideEquationRows.add(line)
    }
    // A line crossing the split near the row's leading edge, together with the lines
    // beside it on its row, cuts the columns when the row as a whole spans wide.
    val columnCuts = Collections.newSetFromMap(IdentityHashMap<Line, Boolean>())
    for (line in lines) {
        if (isWide(line, contentWidth) || line in insideEquationRows || line in regionFor) continue
        // Only lines that actually cross the split can cut the columns.
        if (line.left >= splitX || line.right <= splitX) continue
        if (!linesInColumnOrderOpensRow(rightColumnFirst, textRight, textLeft, line)) continue
        val shared = lines.filter {
            it !== line && !isWide(it, contentWidth) && it !in insideEquationRows &&
                it !in columnCuts && it !in regionFor && line.onOneRow(it)
        }
        // A crossing line alone on its row is left in the columns.
        if (shared.isEmpty()) continue
        val shareWidth = maxOf(line.right, shared.maxOf { it.right }) -
            minOf(line.left, shared.minOf { it.left })
        // The row must span at least 62% of the width, the same bar as a single wide line.
        if (shareWidth < contentWidth * 0.62f) continue
        columnCuts.add(line)
        inlineRows[line] = shared.toMutableList()
        insideEquationRows.addAll(shared)
    }
    // Line tops grow upward, so sorting by descending top reads the page top to bottom.
    val geometric = lines
        .filter { it !in insideEquationRows }
        .sortedByDescending(Line::top)
    val out = ArrayList<Line>(lines.size)
    val segment = ArrayList<Line>()
    for (line in geometric) {
        val region = regionFor[line]
        val isCut: Boolean
        when {
            region != null -> {
                // A side column region is emitted whole where its first line falls,
                // after the segment before it.
                if (line === region.first) {
                    flushSegment(segment, rightColumnFirst, out, splitX)
                    out.addAll(region.ordered)
                }
                continue
            }
            else -> isCut =
                (isWide(line, contentWidth) || line in columnCuts ||
                    cutsThePage(line)) && line !in regionFor
        }
        if (!isCut) {
            segment.add(line)
            continue
        }
        flushSegment(segment, rightColumnFirst, out, splitX)
        val row = inlineRows[line]
        if (row == null) {
            out.add(line)
        } else {
            // A cut row is read along the reading direction, its host line included.
            out.addAll((row + line).sortedBy { if (rightColumnFirst) -it.right else it.left })
        }
    }
    // The last segment, after the final cut, is still waiting to be emitted.
    flushSegment(segment, rightColumnFirst, out, splitX)
    return out
}

/**
 * The top of the highest row where a column line left of the middle and one right of
 * it sit side by side, or null if no such row exists.
 */
private fun columnsTop(
    lines: List<Line>,
    contentWidth: Float,
    middle: Float,
): Float? {
    val columnLines = lines.filter { it.width >= contentWidth * 0.25f && !isWide(it, contentWidth) }
    val left = columnLines.filter { it.right <= middle }
    val right = columnLines.filter { it.left >= middle }
    var top: Float? = null
    for (a in left) for (b in right) {
        // Each line's vertical centre must fall within the other's height, so the two sit on one
        // row.
        if (a.centerY >= b.bottom && a.centerY <= b.top &&
            b.centerY >= a.bottom && b.centerY <= a.top) {
            // Tops grow upward, so the largest top is the highest row; the start below every top
            // lets the first match win.
            top = maxOf(top ?: -Float.MAX_VALUE, maxOf(a.top, b.top))
        }
    }
    return top
}

/**
 * Cuts lines above the columns' top that cross the page's middle, sit near its centre
 * and share their row with no other line. Cuts nothing when the columns show no top.
 */
private fun frontMatterCut(
    lines: List<Line>,
    textLeft: Float,
    textRight: Float,
    contentWidth: Float,
): (Line) -> Boolean {
    val middle = (textLeft + textRight) / 2f
    // With no side-by-side column row there is no column top, and nothing is cut.
    val top = columnsTop(lines, contentWidth, middle) ?: return { false }
    // The line must stick out past the middle by 3% of the width on each side.
    val half = contentWidth * 0.06f / 2f
    // Its centre must lie within 10% of the content width of the middle.
    val mid = contentWidth * 0.1f
    return { line ->
        line.centerY > top &&
            line.left < middle - half && line.right > middle + half &&
            abs(line.centerX - middle) <= mid && !frontMatterCutSharesItsRow(lines, line)
    }
}

/** Whether another line shares this line's row. */
private fun frontMatterCutSharesItsRow(
    lines: List<Line>,
    line: Line,
): Boolean = lines.count {
    (it.centerY >= line.bottom && it.centerY <= line.top) ||
        (line.centerY >= it.bottom && line.centerY <= it.top)
} > 1

/**
 * Whether the line starts within two font sizes of the page's leading edge, the right edge when
 * the right column comes first.
 */
private fun linesInColumnOrderOpensRow(
    rightColumnFirst: Boolean,
    rightEdge: Float,
    leftEdge: Float,
    line: Line,
): Boolean = if (rightColumnFirst) line.right >= rightEdge - line.fontSize * 2f
              else line.left <= leftEdge + line.fontSize * 2f

/**
 * Leading and trailing edges are negated on right-to-left pages, so smaller values always come
 * first in reading order.
 */
private fun lead(rightToLead: Boolean, line: Line): Float =
    if (rightToLead) -line.right else line.left

private fun trail(rightToLead: Boolean, line: Line): Float =
    if (rightToLead) -line.left else line.right

/** Whether a's bottom lies within three font sizes of b's top. */
private fun reaches(a: Line, b: Line): Boolean =
    a.bottom - b.top <= maxOf(a.fontSize, b.fontSize) * 3f

/**
 * Finds side columns: at least four wide lines sharing a leading edge well in from the
 * page's, grown by the lines at that edge and within their extent, with the smaller
 * lines set before that edge beside them read first.
 */
private fun sideColumnRegions(
    lines: List<Line>,
    textLeft: Float,
    textRight: Float,
    contentWidth: Float,
    rightToLead: Boolean,
): List<SideColumnRegion> {
    // Only wide lines starting well in from the page's leading edge can make a side column.
    val pageLead = if (rightToLead) -textRight else textLeft
    val wide = lines.filter {
        // The leading edge must lie at least a quarter of the content width in from the page's.
        isWide(it, contentWidth) && lead(rightToLead, it) - pageLead >= contentWidth * 0.25f
    }.sortedBy { lead(rightToLead, it) }
    if (wide.size < 4) return emptyList()
    val regions = ArrayList<SideColumnRegion>()
    val claimed = Collections.newSetFromMap(IdentityHashMap<Line, Boolean>())
    var i = 0
    while (i < wide.size) {
        val start = lead(rightToLead, wide[i])
        var j = i + 1
        // Wide lines are grouped whose leading edges lie within 3 units of the group's first line.
        while (j < wide.size && lead(rightToLead, wide[j]) - start <= 3f) j++
        val columnWide = wide.subList(i, j)
        val column = ArrayList(columnWide)
        i = j
        // Groups of fewer than four wide lines are passed over, though their lines are no longer
        // tried.
        if (column.size < 4) continue
        var up = column.maxByOrNull(Line::top)!!
        var down = column.minByOrNull(Line::top)!!
        // Narrower lines at the same leading edge join while they reach the block's top or bottom.
        val colMark = lines.filter {
            it !in claimed && !isWide(it, contentWidth) &&
                kotlin.math.abs(lead(rightToLead, it) - start) <= 3f
        }.sortedByDescending(Line::top)
        var grew = true
        // The pass repeats until no line joins, since each new line can move the block's top or
        // bottom in reach of others.
        while (grew) {
            grew = false
            for (it in colMark) {
                if (it in column) continue
                if ((it.top > up.top && reaches(it, up)) ||
                    (it.top < down.top && reaches(down, it))
                ) {
                    column.add(it)
                    if (it.top > up.top) up = it
                    if (it.top < down.top) down = it
                    grew = true
                }
            }
        }
        // Any other line at or past the leading edge within the block's extent joins it.
        val head = down
        lines
            .filter {
                it !in claimed && it !in column && !isWide(it, contentWidth) &&
                    !(lead(rightToLead, it) < start - 3f) && it.centerY <= up.top && it.centerY >= head.bottom
            }
            .forEach(column::add)
        // Lines ending before the block's leading edge, within a line height of its extent.
        val sides = lines.filter {
            it !in claimed && it !in column && !isWide(it, contentWidth) &&
                trail(rightToLead, it) <= start - 3f && it.centerY <= up.top + (it.top - it.bottom) &&
                it.centerY >= head.bottom - (it.top - it.bottom)
        }
        if (sides.isNotEmpty()) {
            val bodySize = columnWide.groupingBy { it.fontSize }.eachCount()
                .entries.maxWithOrNull(compareBy<Map.Entry<Float, Int>>({ it.value }, { it.key }))!!.key
            // The median side font size is used, the upper one for an even count.
            val sidesize = sides.map { it.fontSize }.sorted()[sides.size / 2]
            // Only side lines set smaller than the block make a region.
            if (sidesize > bodySize - 0.5f) continue
            val marginLines = inRowOrder(sides.sortedByDescending(Line::top), rightToLead)
            val blockLines = inRowOrder(column.sortedByDescending(Line::top), rightToLead)
            // The side lines are read before the block they stand beside.
            val ordered = marginLines + blockLines
            val members = Collections.newSetFromMap(IdentityHashMap<Line, Boolean>())
            members.addAll(ordered)
            // Claimed lines cannot join a later region.
            claimed.addAll(ordered)
            // The region's first line is its highest, where the whole region is emitted.
            regions.add(SideColumnRegion(members, ordered.maxByOrNull(Line::top)!!, ordered))
        }
    }
    return regions
}

private fun Line.onOneRow(other: Line): Boolean {
    // Lines overlapping horizontally by more than half the narrower one are stacked, not side by side.
    val shared = kotlin.math.min(right, other.right) - kotlin.math.max(left, other.left)
    // Overlap more than half the narrower line means stacked lines, so they are not one row.
    if (shared * 2 > kotlin.math.min(width, other.width)) return false
    return centerY <= other.top && centerY >= other.bottom &&
        other.centerY <= top && other.centerY >= bottom
}

/** Groups consecutive lines sharing a row and orders each row along the reading direction. */
private fun inRowOrder(
    lines: List<Line>,
    rightToLead: Boolean,
): List<Line> {
    val out = ArrayList<Line>(lines.size)
    val row = ArrayList<Line>()
    for (line in lines) {
        // A row ends at the first line not on one row with its first line, so lines are never
        // matched against later members.
        if (row.firstOrNull()?.onOneRow(line) == false) flushRow(out, row, rightToLead)
        row.add(line)
    }
    flushRow(out, row, rightToLead)
    return out
}

private fun columnSplitXCrossing(narrowLines: List<Line>, x: Float): Int =
    narrowLines.count { it.left < x && it.right > x }

/** Whether the gap leaves at least three lines on each side. */
private fun columnsByTheirEdgesParts(narrow: List<Line>, gap: Triple<Float, Float, Int>): Boolean {
    val pos = gap.third
    // The third value is the index of the centre after the gap, which equals the number of centres
    // before it.
    return pos >= 3 && narrow.size - pos >= 3
}

private fun flushSegment(
    segment: MutableList<Line>,
    rightColumnFirst: Boolean,
    out: MutableList<Line>,
    splitX: Float,
) {
    if (segment.isEmpty()) return
    val left = inRowOrder(segment.filter { it.centerX < splitX }.sortedByDescending(Line::top), rightColumnFirst)
    // A line centred exactly on the split goes to the right-hand side.
    val right = inRowOrder(segment.filter { it.centerX >= splitX }.sortedByDescending(Line::top), rightColumnFirst)
    // Right-to-left pages read the right column before the left.
    out += if (rightColumnFirst) right else left
    out += if (rightColumnFirst) left else right
    segment.clear()
}

private fun flushRow(out: MutableList<Line>, row: MutableList<Line>, rightColumnFirst: Boolean) {
    out += row.sortedBy { if (rightColumnFirst) -it.right else it.left }
    row.clear()
}
