/*
 * Paints a note's ink into a Compose DrawScope, mapping sheet points to view pixels through one
 * scaling lambda.
 */
package com.bradania.zotero.ink

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoFixNormal
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import com.bradania.desktop.reader.drawInkStroke

/** The ink eraser's icon. */
val inkEraserIcon: ImageVector get() = Icons.Outlined.AutoFixNormal

/**
 * Draws a note's ink at [zoom]: the stored strokes in their own colour and width, then the open
 * stroke in [color] at [widthPx]. Sheet units times [zoom] are view pixels.
 */
fun DrawScope.drawNoteInk(sheet: NoteInkSheet, zoom: Float, color: Color, widthPx: Float) {
    // Only positions pass through toView; widths are scaled per call, so stored widths grow with
    // zoom while widthPx stays fixed.
    val toView = { p: Offset -> Offset(p.x * zoom, p.y * zoom) }
    for (stroke in sheet.strokes) {
        drawInkStroke(stroke.points, Color(stroke.colorArgb), stroke.width * zoom, toView)
    }
    // Live points become Offsets first; with no live stroke only the stored strokes are drawn.
    sheet.live?.let { live ->
        drawInkStroke(live.map { Offset(it.x.toFloat(), it.y.toFloat()) }, color, widthPx, toView)
    }
}
