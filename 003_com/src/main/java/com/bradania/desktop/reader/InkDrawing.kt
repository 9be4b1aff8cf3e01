/*
 * Draws freehand ink and the pen controls: inkPath builds a smoothed Path from sample points,
 * drawInkStroke strokes it or draws a dot, and PenSwatches shows InkPen's colours and widths and
 * calls its select methods on click. Both drawing functions take an optional map applied to each
 * point, so samples can stay in their own coordinates and be transformed only at draw time.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings

/**
 * A smoothed path through points: the samples act as quadratic control points
 * and the curve runs through the midpoints between neighbouring samples.
 */
internal fun inkPath(points: List<Offset>, map: (Offset) -> Offset = { it }): Path =
    Path().apply {
        // No points give an empty path, which draws nothing.
        if (points.isEmpty()) return@apply
        val first = map(points[0])
        moveTo(first.x, first.y)
        // Two points have no control point to curve around, so a straight segment is drawn.
        if (points.size == 2) {
            val end = map(points[1])
            lineTo(end.x, end.y)
            return@apply
        }
        // With points A, B, C the path moves to A, lines to the midpoint of AB, curves with
        // control B to the midpoint of BC, then lines to C.
        var previous = first
        // With a single point the loop does not run and the path ends as a zero-length line, the
        // case drawInkStroke draws as a circle instead.
        for (index in 1 until points.size) {
            val current = map(points[index])
            val midpoint = Offset((previous.x + current.x) / 2f, (previous.y + current.y) / 2f)
            when (index) {
                // The first segment has no earlier control point, so it is a straight line to the
                // first midpoint.
                1 -> lineTo(midpoint.x, midpoint.y)
                else -> quadraticTo(previous.x, previous.y, midpoint.x, midpoint.y)
            }
            // After the loop, previous holds the mapped last point used by the final lineTo.
            previous = current
        }
        // The stroke ends where the pointer stopped rather than at the last midpoint.
        lineTo(previous.x, previous.y)
    }

/**
 * Draws a stroke with round caps and joins. A stroke whose points all coincide
 * is drawn as a filled circle instead.
 */
internal fun DrawScope.drawInkStroke(
    points: List<Offset>,
    color: Color,
    widthPx: Float,
    map: (Offset) -> Offset = { it },
) {
    if (points.isEmpty()) return
    val first = points[0]
    // A stroked path of zero length may draw nothing, so coincident points are drawn as a circle.
    if (points.all { it == first }) {
        // A radius of half the width makes the dot as wide as a stroke; only the centre is mapped,
        // so the radius stays in pixels.
        drawCircle(color, radius = widthPx / 2f, center = map(first))
        return
    }
    // Round caps and joins give ends and corners the same rounded look as the single-point dot.
    drawPath(
        path = inkPath(points, map),
        color = color,
        style = Stroke(width = widthPx, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}

/** The pen's colour swatches and stroke widths, bound to [InkPen]. */
@Composable
internal fun PenSwatches() {
    // onSurface draws both the selection ring round a colour and the dot inside each width button.
    val ring = MaterialTheme.colorScheme.onSurface
    InkPen.COLORS.forEachIndexed { index, ink ->
        val selected = index == InkPen.colorIndex
        val label = Strings.get("reader.pen.color", Strings.get("reader.pen." + ink.key))
        // The ring is drawn at the full 24 dp, then 3 dp of padding insets the fill, leaving a
        // gap; unselected swatches get a transparent ring so every swatch keeps the same size.
        Box(
            modifier = Modifier
                .size(24.dp)
                .border(2.dp, if (selected) ring else Color.Transparent, CircleShape)
                .padding(3.dp)
                .background(Color(ink.argb), CircleShape)
                .clickable { InkPen.selectColor(index) }
                .semantics {
                    contentDescription = label
                    // Selection is also exposed to accessibility services, not only shown by the
                    // ring.
                    this.selected = selected
                },
        )
    }
    VerticalDivider(modifier = Modifier.height(20.dp).padding(horizontal = 4.dp))
    InkPen.WIDTHS.forEachIndexed { index, width ->
        val selected = index == InkPen.widthIndex
        val label = Strings.get("reader.pen." + width.key)
        Box(
            modifier = Modifier
                .size(24.dp)
                .background(
                    if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                    CircleShape,
                )
                .clickable { InkPen.selectWidth(index) }
                .semantics {
                    contentDescription = label
                    this.selected = selected
                },
            contentAlignment = Alignment.Center,
        ) {
            // The dot grows with the stroke width as 3 + points × 1.6 dp, so a 2-point width gives
            // 6.2 dp; unselected dots are dimmed to 55 % alpha.
            Box(
                modifier = Modifier
                    .size((3 + width.points * 1.6f).dp)
                    .background(ring.copy(alpha = if (selected) 1f else 0.55f), CircleShape),
            )
        }
    }
}
