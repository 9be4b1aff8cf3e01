package com.bradania.desktop.reading

import com.bradania.zotero.reading.ReadingItem
import android.graphics.RectF
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp
import com.bradania.mendeley.reading.ReadingCoordinateBridge
import com.bradania.zotero.reading.SourceBlock
import com.bradania.mendeley.reading.readingQuads
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Maps a point in the reading column back to a position on the PDF.
 *
 *  - A registered card (see [cardPlaced]) is hit-tested against its measured
 *    on-screen bounds while attached, and the point maps proportionally onto the
 *    card's region on its page.
 *  - Otherwise a block's slot from [ReadingColumnGeometry] is hit-tested and the
 *    point is mapped through [readingQuads] + [ReadingCoordinateBridge.pdfPoint].
 *
 * [pointAt] resolves a point to one block:
 *
 *  1. a box that contains the point;
 *  2. else the nearest box within `snapPx` of the point, if `snapPx` is given;
 *  3. else `null`.
 */
class ReadingPlacement {
    /**
     * Registering again under the same index replaces the previous card.
     */
    fun cardPlaced(index: Int, coordinates: LayoutCoordinates, pageIndex: Int, region: RectF) {
        cards[index] = Card(coordinates, pageIndex, region)
    }

    fun cardGone(index: Int) {
        cards.remove(index)
    }

    var stickyAt by mutableStateOf<Offset?>(null)

    var band by mutableStateOf<Rect?>(null)

    /**
     * [point] is in [container]'s coordinates. Returns `null` when the point is
     * on no block and not within [snapPx] of one.
     */
    internal fun pointAt(
        container: LayoutCoordinates,
        point: Offset,
        geometry: ReadingColumnGeometry,
        items: List<ReadingItem>,
        sources: Map<String, SourceBlock>,
        snapPx: Float? = null,
    ): Placed? {
        val committed = boxes(container, items, geometry)
        // The first containing box wins, and HashMap order is unspecified, so overlapping boxes
        // give no fixed priority.
        val hit = committed.entries.firstOrNull { (_, r) -> r.contains(point) }?.key
            ?: (
                snapPx?.let { t ->
                    committed.entries.minByOrNull { (_, r) ->
                        val dx = max(0f, max(r.left - point.x, point.x - r.right))
                        val dy = max(0f, max(r.top - point.y, point.y - r.bottom))
                        // Distance from the point to the nearest edge of the box, zero on an axis
                        // where the point lies within the box's span; e.g. 30px left and 40px
                        // above gives 50px.
                        hypot(dx.toDouble(), dy.toDouble()).toFloat()
                    }?.takeIf { (_, r) ->
                        val dx = max(0f, max(r.left - point.x, point.x - r.right))
                        val dy = max(0f, max(r.top - point.y, point.y - r.bottom))
                        // The nearest box is kept only if it lies within snapPx; the distance is
                        // computed again here because minByOrNull returns the entry, not its
                        // distance.
                        hypot(dx.toDouble(), dy.toDouble()).toFloat() <= t
                    }?.key
                }
                )
            ?: return null
        // Unlike the two hit-tests, this lookup cannot miss, since hit is a key taken from
        // committed.
        val box = committed[hit] ?: return null

        // A registered card maps proportionally onto its region on the page.
        cards[hit]?.let { card ->
            val fx = ((point.x - box.left) / (box.right - box.left)).coerceIn(0f, 1f)
            val fy = ((point.y - box.top) / (box.bottom - box.top)).coerceIn(0f, 1f)
            val left = minOf(card.region.left, card.region.right)
            val right = maxOf(card.region.left, card.region.right)
            // PDF page space has y growing upward, so the region's larger y is its top edge;
            // sorting the edges lets a region given with either orientation map the same way.
            val top = maxOf(card.region.top, card.region.bottom)
            val bottom = minOf(card.region.top, card.region.bottom)
            return Placed(
                card.pageIndex,
                left + fx * (right - left),
                top - fy * (top - bottom),
            )
        }

        // Other blocks map through their source block's quads.
        val item = items.getOrNull(hit) ?: return null
        val quads = sources[item.sourceBlockId]?.quads().orEmpty()
        if (quads.isEmpty()) return null
        // Fractions are clamped because a snapped point lies outside its box; e.g. a point 10px
        // above a box at top 100 gives -0.1, which becomes 0.0, the block's first line.
        val v = ((point.y - box.top) / (box.bottom - box.top)).toDouble().coerceIn(0.0, 1.0)
        val h = ((point.x - box.left) / (box.right - box.left)).toDouble().coerceIn(0.0, 1.0)
        val pdf = ReadingCoordinateBridge.pdfPoint(
            kind = item.type,
            quads = quads,
            coordinate = ReadingCoordinateBridge.BlockCoordinate(fractionY = v, fractionX = h),
            captionText = item.captionText ?: item.text,
        ) ?: return null
        // The bridge reports 1-based pages, while Placed carries a 0-based index.
        return Placed(pdf.page - 1, pdf.x.toFloat(), pdf.y.toFloat())
    }

    /**
     * Bounds of each item in [container]'s coordinates: an attached registered
     * card's measured bounds, otherwise the block's slot from [geometry].
     * Boxes without width or height are left out.
     */
    private fun boxes(
        container: LayoutCoordinates,
        items: List<ReadingItem>,
        geometry: ReadingColumnGeometry,
    ): Map<Int, Rect> {
        val out = HashMap<Int, Rect>()
        for (index in items.indices) {
            val card = cards[index]
            // A registered card that is detached falls back to its column slot rather than stale
            // measured bounds.
            val box = if (card != null && card.coordinates.isAttached) {
                val o = container.localPositionOf(card.coordinates, Offset.Zero)
                val s = card.coordinates.size
                Rect(o, Size(s.width.toFloat(), s.height.toFloat()))
            } else {
                geometry.blockBounds(container, index)
            }
            // Empty boxes are dropped so the fractions in pointAt never divide by zero width or
            // height.
            if (box != null && box.width > 0f && box.height > 0f) {
                out[index] = box
            }
        }
        return out
    }

    private class Card(
        val coordinates: LayoutCoordinates,
        val pageIndex: Int,
        val region: RectF,
    )

    /** A position on the PDF: a 0-based [pageIndex] and the point on that page. */
    class Placed(val pageIndex: Int, val x: Float, val y: Float)

    /**
     * Changes here trigger no recomposition; the registry is read only when pointAt runs.
     */
    private val cards = HashMap<Int, Card>() // plain registry, not snapshot state

    companion object {
        const val MIN_AREA_PT = 8f

        val SNAP = 60.dp

        val SWEEP_MIN = 6.dp
    }
}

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
