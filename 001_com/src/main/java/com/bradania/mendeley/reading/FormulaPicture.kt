package com.bradania.mendeley.reading

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Page-space layout for a formula's picture: which lines of other blocks it must keep clear of,
 * and the frame it is shown in.
 */
@StabilityInferred(parameters = 1)
object FormulaPicture {
    /** Tolerance when testing whether a line lies wholly to one side of a region. */
    private const val EDGE_SLACK = 0.01

    /**
     * Lines of other blocks on [pageIndex] that lie wholly to one side of [region], in page space.
     *
     * The formula's own block, figures, tables and blocks whose id ends in `/figure` are skipped,
     * as are empty lines.
     */
    fun keepOut(
        sources: Collection<SourceBlock>,
        formulaId: String,
        pageIndex: Int,
        region: ReadingPdfBox,
    ): List<ReadingPdfBox> =
        sources
            .asSequence()
            .filter {
                // Excluding the formula's own block stops its lines from trimming its own frame.
                it.id != formulaId && it.kind != "figure" && it.kind != "table" && !it.id.endsWith("/figure")
            }.flatMap { block -> block.lines.asSequence() }
            .filter { it.pageIndex == pageIndex }
            .map { it.box() }
            .filter { !it.isEmpty && liesOutside(it, region) }
            .toList()

    /**
     * [region] padded by [pad] on every side, then trimmed back towards [region] wherever a
     * [keepOut] line overlaps the padding. Each overlapping line trims one side only.
     */
    fun shown(
        region: ReadingPdfBox,
        pad: Double,
        keepOut: List<ReadingPdfBox>,
    ): ReadingPdfBox {
        val padded =
            ReadingPdfBox(
                region.minX - pad,
                region.minY - pad,
                region.maxX + pad,
                region.maxY + pad,
            )
        var top = padded.maxY
        var bottom = padded.minY
        var left = padded.minX
        var right = padded.maxX

        for (obstacle in keepOut) {
            // Skips degenerate lines and any line that does not overlap the padded frame, since
            // those cannot intrude on the padding.
            if (obstacle.width <= 0.0 || obstacle.height <= 0.0 ||
                obstacle.minX >= padded.maxX || obstacle.maxX <= padded.minX ||
                obstacle.minY >= padded.maxY || obstacle.maxY <= padded.minY
            ) continue
            val above = obstacle.isAbove(region)
            val below = obstacle.isBelow(region)
            val beforeIt = obstacle.isBefore(region)
            val afterIt = obstacle.isAfter(region)
            val vertical = above || below
            val horizontal = beforeIt || afterIt
            // A line that straddles the region on both axes has no side to trim from, so it is
            // left alone.
            if (!vertical && !horizontal) continue

            // Trim along whichever axis gives up less of the padded frame.
            val gapV = if (above) padded.maxY - obstacle.minY else obstacle.maxY - padded.minY
            // Each gap measures how far the line reaches into the padded frame from that side;
            // with pad 4, region top 100 and a line bottom at 102, gapV is 104 - 102 = 2.
            val gapH = if (beforeIt) obstacle.maxX - padded.minX else padded.maxX - obstacle.minX
            // A vertical trim wins ties, and a line that is only above or below is always trimmed
            // vertically.
            if (vertical && (!horizontal || gapV <= gapH)) {
                if (above) {
                    // The top never drops below the region's own top, so trimming only ever
                    // removes padding; minOf keeps the tightest of several lines.
                    top = minOf(top, maxOf(region.maxY, obstacle.minY))
                } else {
                    // The bottom never rises above the region's own bottom, and maxOf keeps the
                    // tightest of several lines.
                    bottom = maxOf(bottom, minOf(region.minY, obstacle.maxY))
                }
            } else {
                if (beforeIt) {
                    // The left edge never moves past the region's own left edge, so the region
                    // itself stays visible.
                    left = maxOf(left, minOf(region.minX, obstacle.maxX))
                } else {
                    // The right edge never moves past the region's own right edge, so the region
                    // itself stays visible.
                    right = minOf(right, maxOf(region.maxX, obstacle.minX))
                }
            }
        }
        // maxOf guards against a negative width or height when a negative pad leaves right below
        // left or top below bottom.
        return ReadingPdfBox(left, bottom, maxOf(left, right), maxOf(bottom, top))
    }

    /** Whether a line lies wholly to one side of the region. */
    fun liesOutside(line: ReadingPdfBox, region: ReadingPdfBox): Boolean =
        line.isAbove(region) || line.isBelow(region) || line.isBefore(region) || line.isAfter(region)

    /**
     * EDGE_SLACK lets a line that just touches the region's top edge still count as above it.
     */
    private fun ReadingPdfBox.isAbove(region: ReadingPdfBox): Boolean =
        minY >= region.maxY - EDGE_SLACK

    private fun ReadingPdfBox.isBelow(region: ReadingPdfBox): Boolean =
        maxY <= region.minY + EDGE_SLACK

    private fun ReadingPdfBox.isBefore(region: ReadingPdfBox): Boolean =
        maxX <= region.minX + EDGE_SLACK

    private fun ReadingPdfBox.isAfter(region: ReadingPdfBox): Boolean =
        minX >= region.maxX - EDGE_SLACK

    private fun SourceBlock.SourceLine.box(): ReadingPdfBox =
        ReadingPdfBox.of(
            rect.left.toDouble(),
            rect.bottom.toDouble(),
            rect.right.toDouble(),
            rect.top.toDouble(),
        )
}
