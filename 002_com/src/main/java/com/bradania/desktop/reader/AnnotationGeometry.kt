/*
 * Geometry helpers for editing annotations in the reader. They map view-space boxes and drag
 * deltas into page coordinates through a view-to-page matrix and put rectangles in one
 * orientation. They also hit-test free-text annotations with rotation and padding. Page rects are
 * built with top above bottom in value, and pageRect and moved produce that form whatever order
 * the input corners are in.
 */
package com.bradania.desktop.reader

import android.graphics.RectF
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Matrix
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reader.AreaHighlightEdit
import com.bradania.zotero.reader.FreeTextRotation
import com.bradania.zotero.reader.ViewBox
import kotlin.math.abs
import kotlin.math.min

object AnnotationGeometry {
    const val HANDLE_DP = 10f
    const val HANDLE_SLOP_DP = 5f
    const val BODY_SLOP_DP = 4f
    const val MOVE_SLOP_DP = 4f
    // Padding around a free-text box when testing a tap against it, in page points.
    const val FREE_TEXT_HIT_PAD_PT = 6.0
    const val FREE_TEXT_FONT_SIZE = 14.0

    /** The only row, if it is a resizable area; otherwise null. */
    fun editableArea(rows: List<StoredHighlight>): StoredHighlight? =
        rows.singleOrNull()?.takeIf { AreaHighlightEdit.isResizableArea(it.kind, it.pageRects, it.text) }

    /** True when the point lies in any of the row's rects, rotated by the row's rotation and
     * padded by FREE_TEXT_HIT_PAD_PT. */
    fun hitsFreeText(row: StoredHighlight, point: Offset): Boolean = row.pageRects.any { r ->
        FreeTextRotation.contains(FreeTextRotation.Point(point.x.toDouble(), point.y.toDouble()), r.box(), row.rotation ?: 0.0, FREE_TEXT_HIT_PAD_PT)
    }

    /**
     * Uses the smaller corner as the origin and absolute sizes, so a flipped RectF gives the same
     * box.
     */
    private fun RectF.box() = FreeTextRotation.Box(
        min(left, right).toDouble(), min(top, bottom).toDouble(),
        abs(right - left).toDouble(), abs(top - bottom).toDouble())

    /**
     * Absolute spans keep flipped rects positive; for example, left 10, right 4, top 2, bottom 8
     * gives 6×6=36.
     */
    fun area(r: RectF): Float = abs(r.right - r.left) * abs(r.top - r.bottom)

    fun viewBox(rect: Rect): ViewBox = ViewBox(rect.left, rect.top, rect.right, rect.bottom)

    fun pageRect(box: ViewBox, viewToPage: Matrix): RectF {
        val topLeft = viewToPage.map(Offset(box.left, box.top))
        val bottomRight = viewToPage.map(Offset(box.right, box.bottom))
        // Top takes the larger y; for example, mapped corners (5,100) and (50,20) give left 5, top
        // 100, right 50, bottom 20.
        return RectF(
            minOf(topLeft.x, bottomRight.x),
            maxOf(topLeft.y, bottomRight.y),
            maxOf(topLeft.x, bottomRight.x),
            minOf(topLeft.y, bottomRight.y)
        )
    }

    /**
     * Subtracting the mapped origin cancels the translation, so a pure pan matrix returns (dx, dy)
     * unchanged.
     */
    fun pageVector(dx: Float, dy: Float, viewToPage: Matrix): Offset {
        val origin = viewToPage.map(Offset.Zero)
        return viewToPage.map(Offset(dx, dy)) - origin
    }

    /**
     * Normalizes to the same orientation as pageRect, then shifts every edge by the delta.
     */
    fun moved(rect: RectF, dx: Float, dy: Float): RectF = RectF(
        minOf(rect.left, rect.right) + dx,
        maxOf(rect.top, rect.bottom) + dy,
        maxOf(rect.left, rect.right) + dx,
        minOf(rect.top, rect.bottom) + dy
    )
}
