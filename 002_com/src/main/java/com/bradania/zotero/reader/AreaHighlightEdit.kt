package com.bradania.zotero.reader

import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Geometry for editing an AREA highlight in place (move by the body, resize by any of the four
 * corners) and for classifying an annotation's rects as an area.
 */
object AreaHighlightEdit {
    const val HANDLE_SIZE_DP = 14f

    /** Touch slop for grabbing a resize handle (dp). */
    const val HANDLE_SLOP_DP = 16f

    /** Touch slop for grabbing the body (dp). */
    const val BODY_SLOP_DP = 8f

    /** Smallest side of a rect produced by [areaRect] (pt). */
    const val MIN_SIDE_PT = 16f

    /** The smallest side [hasAreaShape] accepts on either axis. */
    const val AREA_SHAPE_MIN_SIDE_PT = 15.5f

    /** The smallest short side of a highlight with text that still counts as an area (pt). */
    const val WORDED_AREA_MIN_SIDE_PT = 40f

    /**
     * A long thin band: short side ≤ [STAMP_BAND_MAX_SHORT_SIDE_PT] and long side at least
     * [STAMP_BAND_MIN_ASPECT] times the short side.
     */
    const val STAMP_BAND_MAX_SHORT_SIDE_PT = 24f
    const val STAMP_BAND_MIN_ASPECT = 8f

    /** See [STAMP_BAND_MAX_SHORT_SIDE_PT] — long thin bands are not treated as areas. */
    fun isStampBand(width: Float, height: Float): Boolean {
        val short = minOf(abs(width), abs(height))
        val long = maxOf(abs(width), abs(height))
        // Example: 20 by 160 pt has short side 20 ≤ 24 and 160 ≥ 20 × 8, so it is a band; 20 by
        // 150 pt is not.
        return short <= STAMP_BAND_MAX_SHORT_SIDE_PT && long >= short * STAMP_BAND_MIN_ASPECT
    }

    /** A single rect at least [AREA_SHAPE_MIN_SIDE_PT] on each side that is not a stamp band. */
    fun hasAreaShape(rects: List<RectF>): Boolean {
        // Several rects, as a multi-line text highlight produces, never count as an area.
        val rect = rects.singleOrNull() ?: return false
        val width = abs(rect.right - rect.left)
        val height = abs(rect.top - rect.bottom)
        // The 15.5 pt floor sits just under MIN_SIDE_PT, so a rect built by areaRect still counts
        // as an area after rounding.
        return width >= AREA_SHAPE_MIN_SIDE_PT && height >= AREA_SHAPE_MIN_SIDE_PT && !isStampBand(width, height)
    }

    /**
     * A highlight of area shape that either has no text or whose short side reaches
     * [WORDED_AREA_MIN_SIDE_PT].
     */
    fun isAreaHighlight(kind: String, rects: List<RectF>, text: String?): Boolean =
        kind == "highlight" && hasAreaShape(rects) &&
            (text.isNullOrBlank() ||
                min(abs(rects[0].right - rects[0].left), abs(rects[0].top - rects[0].bottom)) >= WORDED_AREA_MIN_SIDE_PT)

    /** An image annotation with a single rect, or an area highlight. */
    fun isResizableArea(kind: String, rects: List<RectF>, text: String?): Boolean =
        if (kind == "image") rects.size == 1 else isAreaHighlight(kind, rects, text)

    /**
     * [rect] normalized to PDF space (top above bottom) with each side at least [MIN_SIDE_PT],
     * shifted into [within] when given and cut to it.
     */
    fun areaRect(rect: RectF, within: RectF?): RectF {
        var left = min(rect.left, rect.right)
        var bottom = min(rect.top, rect.bottom)
        // A side under 16 pt is grown to 16, keeping left and bottom fixed, so the rect grows
        // right and up.
        val width = max(abs(rect.right - rect.left), MIN_SIDE_PT)
        val height = max(abs(rect.top - rect.bottom), MIN_SIDE_PT)
        if (within != null) {
            val pageLeft = min(within.left, within.right)
            val pageRight = max(within.left, within.right)
            val pageBottom = min(within.top, within.bottom)
            val pageTop = max(within.top, within.bottom)
            if (left < pageLeft) left = pageLeft
            if (bottom < pageBottom) bottom = pageBottom
            // Clamping the right and top edges last means that, when the rect is wider than the
            // page, it ends up flush with the right or top edge and hangs past the left or bottom
            // one.
            if (left + width > pageRight) left = pageRight - width
            if (bottom + height > pageTop) bottom = pageTop - height
            val cutLeft = max(left, pageLeft)
            val cutRight = min(left + width, pageRight)
            val cutBottom = max(bottom, pageBottom)
            val cutTop = min(bottom + height, pageTop)
            // When the cut is empty, which only happens for a degenerate page, the unclipped rect
            // is returned instead.
            if (cutRight > cutLeft && cutTop > cutBottom) {
                return pageRect(cutLeft, cutTop, cutRight, cutBottom)
            }
        }
        // PDF space has y growing upward, so top is bottom + height rather than bottom - height.
        return pageRect(left, bottom + height, left + width, bottom)
    }

    private fun pageRect(left: Float, top: Float, right: Float, bottom: Float): RectF =
        RectF().apply {
            this.left = left
            this.top = top
            this.right = right
            this.bottom = bottom
        }

    /**
     * The handle under ([x], [y]), corners taking precedence over the body. Null means the point is
     * outside the box and its body slop.
     */
    fun handleAt(
        box: ViewBox,
        x: Float,
        y: Float,
        cornerReach: Float,
        bodySlop: Float,
    ): AreaHandle? {
        // When several corners are in reach, the nearest one wins.
        return listOf(
            AreaHandle.TOP_LEFT to (box.left to box.top),
            AreaHandle.TOP_RIGHT to (box.right to box.top),
            AreaHandle.BOTTOM_LEFT to (box.left to box.bottom),
            AreaHandle.BOTTOM_RIGHT to (box.right to box.bottom),
        ).filter { (_, c) -> abs(x - c.first) <= cornerReach && abs(y - c.second) <= cornerReach }
            .minByOrNull { (_, c) -> (x - c.first) * (x - c.first) + (y - c.second) * (y - c.second) }
            ?.first?.let { return it }
        // The body slop widens the hit area around the box, so a touch just outside it still
        // starts a move.
        return if (box.contains(x, y, bodySlop)) AreaHandle.BODY else null
    }

    /** [start] resized by dragging [handle] corner through ([dx], [dy]) in view pixels; normalized. */
    fun resized(start: ViewBox, handle: AreaHandle, dx: Float, dy: Float): ViewBox {
        var l = start.left; var t = start.top; var r = start.right; var b = start.bottom
        when (handle) {
            AreaHandle.BODY -> return start.offset(dx, dy)
            AreaHandle.TOP_LEFT -> { l += dx; t += dy }
            AreaHandle.TOP_RIGHT -> { r += dx; t += dy }
            AreaHandle.BOTTOM_LEFT -> { l += dx; b += dy }
            AreaHandle.BOTTOM_RIGHT -> { r += dx; b += dy }
        }
        // Min and max normalize the box, so a corner dragged past the opposite one flips the box
        // instead of giving a negative size.
        return ViewBox(minOf(l, r), minOf(t, b), maxOf(l, r), maxOf(t, b))
    }

    /**
     * [rect] grown to at least [minSide] per side and shifted back inside [page] where it
     * overshoots.
     */
    fun clamped(rect: ViewBox, page: ViewBox, minSide: Float): ViewBox {
        var l = rect.left; var t = rect.top
        // Short sides are grown from the left and top edges, so the right and bottom edges move.
        var r = if (rect.width < minSide) l + minSide else rect.right
        var b = if (rect.height < minSide) t + minSide else rect.bottom
        if (l < page.left) { r += page.left - l; l = page.left }
        if (t < page.top) { b += page.top - t; t = page.top }
        // A right or bottom overshoot is undone by moving the whole box back, which can push the
        // left or top edge off the page again; the final cut below catches that.
        if (r > page.right) { l -= r - page.right; r = page.right }
        if (b > page.bottom) { t -= b - page.bottom; b = page.bottom }
        // Cut to the page in case the rect is larger than it.
        return ViewBox(max(l, page.left), max(t, page.top), min(r, page.right), min(b, page.bottom))
    }
}
