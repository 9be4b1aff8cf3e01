package com.bradania.desktop.reading

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.LayoutCoordinates
import com.bradania.mendeley.reading.SourceBlock
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Draws the live sweep band over the content: a translucent fill with a 1dp outline. */
internal fun Modifier.readingSweepBand(band: () -> Rect?): Modifier = drawWithContent {
    // Content is drawn first so the band sits on top of it rather than underneath.
    drawContent()
    val rect = band() ?: return@drawWithContent
    drawRect(
        color = Color(1f, 0.9f, 0f, 0.28f),
        topLeft = rect.topLeft,
        size = rect.size,
    )
    // The outline is drawn after the fill so its edge stays fully opaque; its width scales by
    // density to stay 1dp.
    drawRect(
        color = Color(0xFFFFCC00),
        topLeft = rect.topLeft,
        size = rect.size,
        style = Stroke(width = 1f * density),
    )
}

/**
 * The sweep as a page index and a corner pair resolved through [pointAt]. `null` when either
 * corner doesn't resolve, the corners land on different pages, or the sweep spans 8px or less
 * in either direction (a click).
 */
internal fun ReadingPlacement.sweepCorners(
    container: LayoutCoordinates,
    from: Offset,
    to: Offset,
    geometry: ReadingColumnGeometry,
    items: List<ReadingItem>,
    sources: Map<String, SourceBlock>,
    snapPx: Float,
): Triple<Int?, Offset, Offset>? {
    // Normalizing to upper-left and lower-right makes a sweep dragged in any direction resolve the
    // same corners.
    val upLeft = Offset(min(from.x, to.x), min(from.y, to.y))
    val downRight = Offset(max(from.x, to.x), max(from.y, to.y))
    val cornerA =
        pointAt(container, upLeft, geometry, items, sources, snapPx) ?: return null
    val cornerB =
        pointAt(container, downRight, geometry, items, sources, snapPx) ?: return null
    // A band crossing a page break has no single page to describe it, so the sweep is dropped.
    if (cornerA.pageIndex != cornerB.pageIndex) return null  // spans a page break
    // The 8px test uses the resolved corner positions, not the raw drag offsets, so snapping can
    // turn a drag into a click.
    if (abs(cornerA.x - cornerB.x) <= 8f) return null         // too narrow
    if (abs(cornerA.y - cornerB.y) <= 8f) return null         // too short
    return Triple(
        cornerA.pageIndex,
        Offset(cornerA.x, cornerA.y),
        Offset(cornerB.x, cornerB.y),
    )
}
