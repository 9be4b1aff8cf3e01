package com.bradania.desktop.reader

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import com.bradania.mendeley.reader.MarginComments

/**
 * Screen position of the margin marks. The bubble baseline comes from
 * [MarginComments]; [flow] and [place] give the page-to-screen mapping.
 */
object MarginMarks {
    /**
     * Screen top-left for [item], or null when its page is out of range or
     * scrolled off screen in a horizontal flow. [markerPx] is the marker
     * size in screen px.
     */
    fun topLeft(
        item: MarginComments.Item,
        flow: PageFlow,
        place: PageFlow.Place,
        crossScroll: Int,
        unit: Matrix,
        markerPx: Float,
    ): Offset? {
        // Guards the flow lookups below, which take a page index; a negative or too-large index
        // yields no mark.
        if (item.pageIndex !in 0 until flow.pageCount) return null
        val off = flow.scrollOf(place.pageIndex, place.offset)
        val main = flow.pageStart(item.pageIndex) - off
        val cross = flow.crossStart(item.pageIndex) - crossScroll
        // Only a horizontal flow culls pages outside the viewport; a vertical flow returns
        // positions even when off screen.
        if (flow.horizontal &&
            (main + flow.pageMain(item.pageIndex) < 0 || main > flow.viewportMain)
        ) return null
        val screenX = when {
            !flow.horizontal -> cross
            // In a mirrored horizontal flow pages run right to left, so the page's left edge is
            // the viewport width less its start and width.
            flow.mirrored -> flow.viewportWidth - main - flow.pageWidth(item.pageIndex)
            else -> main
        }
        val screenY = if (flow.horizontal) cross else main
        val a = unit.map(Offset(item.left, item.top))
        val b = unit.map(Offset(item.right, item.bottom))
        // The two mapped corners are ordered with minOf, so a unit matrix that flips or rotates
        // the item still yields its top-left edge.
        val ux = screenX + minOf(a.x, b.x) * flow.pxPerPoint
        val uy = MarginComments.pointedTop(item, screenY + minOf(a.y, b.y) * flow.pxPerPoint, markerPx)
        return Offset(ux, uy)
    }
}
