@file:JvmName("ReadingMarkerKt")

package com.bradania.desktop.reading

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.LayoutCoordinates
import com.bradania.mendeley.reading.ReadingHighlightPen

/**
 * The page spans a marker stroke covers, each with the characters it touches.
 *
 * Blocks are hit-tested against the stroke's bounding box widened by half the stroke width;
 * the characters within a block are resolved per point by [ReadingHighlightPen.characterRange].
 */
internal fun markerSpans(
    points: List<Offset>,
    container: LayoutCoordinates,
    geometry: ReadingColumnGeometry,
    items: List<ReadingItem>,
    widthPx: Float,
): List<ReadingSpan> {
    // A single point has no direction for character resolution, so it yields no spans.
    if (points.size < 2) return emptyList()
    // Widening by half the width makes the box cover the painted stroke, not just its centre line.
    // For example, a 24px stroke adds 12px on each side.
    val halfWidth = widthPx / 2
    val box =
        Rect(
            points.minOf { it.x } - halfWidth,
            points.minOf { it.y } - halfWidth,
            points.maxOf { it.x } + halfWidth,
            points.maxOf { it.y } + halfWidth,
        )
    val spans = mutableListOf<ReadingSpan>()
    items.forEachIndexed { index, item ->
        val text = item.text.orEmpty()
        if (text.isEmpty()) return@forEachIndexed
        val bounds = geometry.blockBounds(container, index) ?: return@forEachIndexed
        // Zero-height blocks are skipped because they cannot be hit meaningfully.
        if (bounds.height <= 0f || !bounds.overlaps(box)) return@forEachIndexed
        val range =
            ReadingHighlightPen.characterRange(
                sampleCount = points.size,
                hit = { i -> geometry.markerOffsetAt(container, index, points[i], halfWidth) },
            ) ?: return@forEachIndexed
        val start = range.first.coerceIn(0, text.length)
        // The range is inclusive, so add one for an exclusive end. Clamping to at least start
        // keeps the span from inverting.
        val end = (range.last + 1).coerceIn(start, text.length)
        // Spans that clamp to empty are dropped rather than recorded as zero-length.
        if (end > start) spans.add(ReadingSpan(index, item, start, end))
    }
    return spans
}

/** The farthest displacement of the stroke from its first point. */
internal fun markerTravel(points: List<Offset>): Float {
    val first = points.firstOrNull() ?: return 0f
    // This is the maximum distance from the start, not the path length. A stroke that wanders back
    // counts only its farthest reach.
    return points.maxOf { (it - first).getDistance() }
}

/**
 * Overlay preview: the live stroke is painted after the content it is crossing so the marker
 * visibly lies over the text instead of going underneath it.
 */
internal fun Modifier.readingMarkerTrail(
    points: () -> List<Offset>,
    color: () -> Color,
    widthPx: Float,
): Modifier =
    drawWithContent {
        // Content first, stroke second, so the stroke paints on top.
        drawContent()
        val stroke = points()
        if (stroke.size < 2) return@drawWithContent
        val path = Path().apply {
            moveTo(stroke[0].x, stroke[0].y)
            for (i in 1 until stroke.size) lineTo(stroke[i].x, stroke[i].y)
        }
        drawPath(
            path = path,
            color = color().copy(alpha = 0.35f),
            style = Stroke(width = widthPx, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
