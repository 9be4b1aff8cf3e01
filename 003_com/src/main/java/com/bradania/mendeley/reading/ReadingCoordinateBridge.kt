package com.bradania.mendeley.reading

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Pure mapping core for the reading screen.
 *
 * A block-relative coordinate is relative to the extracted block, not to a token. Points here are
 * expressed in PDF coordinates (origin bottom-left).
 *
 * Figures/tables never collapse to a point: [FigureMeasure] carries measured render/caption geometry
 * when it is supplied, and the fallback constants keep the estimate finite when it is not.
 */
object ReadingCoordinateBridge {
    private const val FIGURE_CARD_HEIGHT = 180.0
    private const val FIGURE_IMAGE_HEIGHT = 460.0
    private const val FIGURE_CARD_CAPTION_SPACING = 12.0
    private const val CAPTION_FONT_SIZE = 15.0
    private const val CAPTION_LINE_SPACING = 3.0
    private const val FIGURE_SPACING = 36.0
    private const val COLUMN_MAX_WIDTH = 1_100.0
    private const val HORIZONTAL_GUTTER = 16.0
    private const val FIGURE_SPATIAL_EXTENT = 420.0

    /**
     * Measured geometry of a figure/table block.
     *
     * [captionSpan] and [imageSpan] are the caption band and the image sub-band of the block, as fractions of the
     * block's own height measured top-down (0 = top, 1 = bottom). [region] is the figure's image box in PDF point
     * space. `null` values fall back to the deterministic estimate.
     */
    data class FigureMeasure(
        val captionSpan: ClosedFloatingPointRange<Double>? = null,
        val imageSpan: ClosedFloatingPointRange<Double>? = null,
        val region: ReadingPdfBox? = null,
    )

    /**
     * Returns the smallest block frame (`[minX, minY, maxX, maxY]`) containing the point, with its key and the
     * point's coordinate relative to that frame.
     */
    fun <K> blockCoordinate(x: Double, y: Double, frames: Map<K, DoubleArray>): Pair<K, BlockCoordinate>? {
        /**
         * Nested frames can all contain the point; the smallest area wins, so an inner block beats
         * its container. Returns null when no frame contains the point.
         */
        val hit = frames.entries
            .filter { (_, f) -> x >= f[0] && x <= f[2] && y >= f[1] && y <= f[3] }
            .minByOrNull { (_, f) -> (f[2] - f[0]) * (f[3] - f[1]) }
            ?: return null
        val f = hit.value
        val height = f[3] - f[1]
        val width = f[2] - f[0]
        val coordinate = BlockCoordinate(
            fractionY = if (height > 0.0) ((f[3] - y) / height).coerceIn(0.0, 1.0) else 0.0,
            fractionX = if (width > 0.0) ((x - f[0]) / width).coerceIn(0.0, 1.0) else 0.0,
        )
        return hit.key to coordinate
    }

    data class BlockCoordinate(val fractionY: Double, val fractionX: Double)

    /**
     * Maps a block coordinate to a PDF point on the block's quads. For figure/table blocks the optional
     * [figure] measure narrows the caption and image bands to measured geometry; the estimate never
     * collapses to a point.
     */
    fun pdfPoint(
        kind: String,
        quads: List<ReadingQuad>,
        coordinate: BlockCoordinate,
        captionText: String? = null,
        figure: FigureMeasure = FigureMeasure(),
    ): PdfPoint? {
        if (quads.isEmpty()) return null
        if (kind != "figure" && kind != "table") {
            val sorted = sortedVisually(quads)
            return linePoint(sorted, coordinate.fractionY, coordinate.fractionX, null)
        }
        return figurePoint(quads, coordinate, kind == "table", captionText, figure)
    }

    data class PdfPoint(val page: Int, val x: Double, val y: Double)

    fun sortedVisually(quads: List<ReadingQuad>): List<ReadingQuad> {
        return quads.sortedWith(
            compareByDescending<ReadingQuad> { it.box.maxY }.thenBy { it.box.minX },
        )
    }

    private fun linePoint(sorted: List<ReadingQuad>, fractionY: Double, fractionX: Double, x: Double?): PdfPoint {
        // fractionY picks the line by index and the remainder is the depth within it; with 4
        // lines, 0.6 gives exact 2.4, so line 2 at 40% down.
        val exact = fractionY * sorted.size
        // Clamps fractionY = 1.0 onto the last line instead of indexing one past the end.
        val index = min(exact.toInt(), sorted.size - 1)
        val within = exact - index
        val quad = sorted[index]
        // Reading order is top-down; PDF user space measures up from the bottom edge.
        val pdfY = quad.box.maxY - within * (quad.box.maxY - quad.box.minY)
        val pdfX = x ?: (quad.box.minX + fractionX * (quad.box.maxX - quad.box.minX))
        return PdfPoint(page = quad.page, x = pdfX, y = pdfY)
    }

    private fun figurePoint(
        quads: List<ReadingQuad>,
        coordinate: BlockCoordinate,
        isTable: Boolean,
        captionText: String?,
        measure: FigureMeasure,
    ): PdfPoint {
        val page = quads[0].page
        val capMinY = quads.minOf { it.box.minY }
        val capMaxY = quads.maxOf { it.box.maxY }
        val capMinX = quads.minOf { it.box.minX }
        val capMaxX = quads.maxOf { it.box.maxX }
        val region = measure.region

        // Block-relative bands in reading space: image above, caption below. Prefer the measured caption span,
        // then the measured image span; fall back to the compact estimate.
        val captionStart: Double
        val captionEnd: Double
        val imageSpan = measure.imageSpan
        val span = measure.captionSpan
        // Estimates characters per caption line from the column width and an average glyph width
        // of 0.55 em: (1100 - 32) / 8.25 ≈ 129.
        val charsPerLine = max((COLUMN_MAX_WIDTH - 2 * HORIZONTAL_GUTTER) / (CAPTION_FONT_SIZE * 0.55), 1.0)
        // Without caption text, 60 characters are assumed, giving one line; at least one line is
        // always counted.
        val captionLines = max(
            ceil((captionText?.length ?: 60) / charsPerLine), 1.0,
        )
        val captionHeight = captionLines * (CAPTION_FONT_SIZE + CAPTION_LINE_SPACING)
        when {
            // Measured caption span, extended slightly above its start.
            span != null && span.start < span.endInclusive -> {
                // Moves the start up by 0.01 and caps it at 0.98 so a non-empty caption band
                // always remains.
                captionStart = (span.start - 0.01).coerceIn(0.0, 0.98)
                captionEnd = span.endInclusive.coerceIn(captionStart, 0.999)
            }
            // Image-only measure: its measured bottom separates the image from the caption; the block height is
            // derived from the deterministic card height and the image's share of the block.
            imageSpan != null && imageSpan.endInclusive > 0.05 && imageSpan.endInclusive < 0.97 -> {
                // An image-only measure is used only when its bottom leaves room for a caption on
                // both sides, strictly between 0.05 and 0.97.
                val cardHeight = if (region != null) FIGURE_IMAGE_HEIGHT else FIGURE_CARD_HEIGHT
                val imageEnd = imageSpan.endInclusive
                val captionGap = FIGURE_CARD_CAPTION_SPACING * imageEnd / cardHeight
                captionStart = (imageEnd + captionGap - 0.01).coerceIn(0.0, 0.95)
                // Scales the card height by the image's share to estimate the block height: a 180
                // card ending at 0.6 implies 300 in total.
                val stackTotal = cardHeight / imageEnd
                captionEnd = (captionStart + captionHeight / stackTotal).coerceIn(captionStart, 0.999)
            }
            // Deterministic fallback: no measure at all.
            else -> {
                val cardHeight = if (region != null) FIGURE_IMAGE_HEIGHT else FIGURE_CARD_HEIGHT
                val total = cardHeight + FIGURE_CARD_CAPTION_SPACING + captionHeight + FIGURE_SPACING
                // With no caption text and no region, total is 180 + 12 + 18 + 36 = 246, so the
                // caption starts near 0.78 - 0.02 = 0.76; the clamp keeps it within 0.40..0.95.
                captionStart = ((cardHeight + FIGURE_CARD_CAPTION_SPACING) / total - 0.02).coerceIn(0.40, 0.95)
                captionEnd = (captionStart + captionHeight / total).coerceIn(captionStart, 0.999)
            }
        }

        val pdfX = capMinX + coordinate.fractionX * (capMaxX - capMinX)
        // Points at or below the caption start map onto the caption lines, rescaled to 0..1 within
        // the caption band.
        if (coordinate.fractionY >= captionStart) {
            // The 0.001 floor avoids dividing by zero when the band has collapsed to its start.
            val local = ((coordinate.fractionY - captionStart) / max(captionEnd - captionStart, 0.001))
                .coerceIn(0.0, 1.0)
            return linePoint(sortedVisually(quads), local, coordinate.fractionX, pdfX)
        }
        // Above the caption, the image band is the measured image span when it is valid, otherwise
        // everything from 0 up to the caption start.
        val localImage = if (imageSpan != null && imageSpan.start < imageSpan.endInclusive) {
            ((coordinate.fractionY - imageSpan.start) / (imageSpan.endInclusive - imageSpan.start)).coerceIn(0.0, 1.0)
        } else {
            (coordinate.fractionY / captionStart).coerceIn(0.0, 1.0)
        }
        // Measured figure region: the real image box inside the figure.
        if (region != null) {
            return PdfPoint(
                page = page,
                x = region.minX + coordinate.fractionX * region.width,
                // Image band maps top→bottom of the region in PDF space (axes invert vertically).
                y = region.maxY - localImage * region.height,
            )
        }
        // A caption above the table means its cells hang below it; a caption below a figure sits under
        // the image. The spatial extent places the point near the visual.
        val topY: Double
        val bottomY: Double
        // Without a measured region, the image is placed a fixed 420 points beyond the caption
        // box: below it for tables, above it for figures.
        if (isTable) {
            topY = capMaxY
            bottomY = capMinY - FIGURE_SPATIAL_EXTENT
        } else {
            topY = capMaxY + FIGURE_SPATIAL_EXTENT
            bottomY = capMaxY
        }
        return PdfPoint(page = page, x = pdfX, y = topY - localImage * (topY - bottomY))
    }
}
