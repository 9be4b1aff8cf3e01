/*
 * Turns a freehand highlighter drag into character spans over laid-out reading blocks, and draws a
 * faint trail for the drag. markerSpans picks the blocks that meet the stroke's padded bounding
 * box and gathers their line boxes. It lets ReadingHighlightPen choose the marked lines and
 * character ranges, then clamps each range to its block's text. markerTravel and
 * readingMarkerTrail work only from the raw stroke points.
 */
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

import com.bradania.zotero.reader.HighlightPenTrace
import com.bradania.zotero.reading.ReadingHighlightPen
import com.bradania.zotero.reading.ReadingItem

/**
 * The desktop highlighter pen: the shared `ReadingHighlightPen` decides which
 * characters a drag marks, and this maps that character range onto laid-out blocks.
 */
internal fun markerSpans(
    points: List<Offset>,
    container: LayoutCoordinates,
    geometry: ReadingColumnGeometry,
    items: List<ReadingItem>,
    widthPx: Float,
    density: Float,
): List<ReadingSpan> {
    if (points.size < 2) return emptyList()
    // Half the pen width pads the stroke's bounding box, so a block grazed only by the pen's edge
    // still counts.
    val reach = widthPx / 2f
    val lo =
        Offset(points.minOf { it.x } - reach, points.minOf { it.y } - reach)
    val hi = Offset(points.maxOf { it.x } + reach, points.maxOf { it.y } + reach)
    val bounds = Rect(lo.x, lo.y, hi.x, hi.y)

    val touched =
        items.indices.filter { i ->
            val b = geometry.blockBounds(container, i)
            // Blocks with null or empty text, no bounds or zero height are skipped before any line
            // boxes are fetched.
            items[i].text?.isNotEmpty() == true && b != null && b.height > 0f && b.overlaps(bounds)
        }
    val lines =
        touched.associateWith { i ->
            geometry.lineBoxes(container, i).map {
                HighlightPenTrace.Box(it.left, it.top, it.right, it.bottom)
            }
        }
    // Points are flattened into x,y pairs, so point p sits at indices 2p and 2p+1.
    val trail = FloatArray(points.size * 2)
    points.forEachIndexed { p, o ->
        trail[p * 2] = o.x
        trail[p * 2 + 1] = o.y
    }
    val indices =
        ReadingHighlightPen.marks(trail, lines.values.flatten(), 24f * density, density)

    return buildList {
        for (block in touched) {
            val text = items[block].text.orEmpty()
            val range =
                ReadingHighlightPen.characterRange(indices, lines[block].orEmpty()) { line, x ->
                    geometry.caretOnLine(container, block, line, x)
                } ?: continue
            val start = range.first.coerceIn(0, text.length)
            // range.last is inclusive, so one is added; for example, range 3..7 on a 5-character
            // text gives start 3 and end 5, and empty results are dropped.
            val end = (range.last + 1).coerceIn(start, text.length)
            if (end > start) add(ReadingSpan(block, items[block], start, end))
        }
    }
}

/** How far a stroke ever strayed from where it started. */
internal fun markerTravel(points: List<Offset>): Float {
    val start = points.firstOrNull() ?: return 0f
    // This is straight distance from the first point, not path length: a stroke out 10px and back
    // gives 10.
    return points.maxOfOrNull { (it - start).getDistance() } ?: 0f
}

/**
 * Faint guide along the stroke, drawn over the modified content.
 */
internal fun Modifier.readingMarkerTrail(
    points: () -> List<Offset>,
    color: () -> Color,
    widthPx: Float,
): Modifier =
    drawWithContent {
        drawContent()
        val trail = points()
        if (trail.size < 2) return@drawWithContent
        val path = Path()
        path.moveTo(trail[0].x, trail[0].y)
        for (i in 1 until trail.size) path.lineTo(trail[i].x, trail[i].y)
        drawPath(
            path,
            color().copy(alpha = 0.35f),
            style = Stroke(width = widthPx, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
