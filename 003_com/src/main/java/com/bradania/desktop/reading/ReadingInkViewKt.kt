/*
 * Renders resolved ink strokes onto a Compose draw scope, drawing each stroke as either a filled
 * dot or a stroked path in that stroke's own color and width.
 */
@file:JvmName("ReadingInkViewKt")

package com.bradania.desktop.reading

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.bradania.mendeley.reading.ResolvedStroke

/** Draws resolved strokes: a single point as a dot, otherwise a round-capped, round-joined polyline. */
internal fun DrawScope.drawReadingInk(strokes: List<ResolvedStroke>) {
    for (stroke in strokes) {
        val pts = stroke.points
        // Strokes with no points draw nothing and are skipped.
        if (pts.isEmpty()) continue
        val color = Color(stroke.colorArgb)
        if (pts.size == 1) {
            // A radius of half the width gives the dot the same diameter as a line of that width.
            drawCircle(color = color, radius = stroke.widthPx / 2f, center = pts[0])
        } else {
            val path =
                Path().apply {
                    // The path starts at the first point and then joins each later point in order.
                    moveTo(pts[0].x, pts[0].y)
                    for (i in 1 until pts.size) lineTo(pts[i].x, pts[i].y)
                }
            drawPath(
                path = path,
                color = color,
                style = Stroke(width = stroke.widthPx, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}
