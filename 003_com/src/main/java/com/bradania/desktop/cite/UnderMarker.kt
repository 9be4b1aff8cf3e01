/*
 * Places a popup relative to a marker rectangle given in the anchor's own coordinates.
 * calculatePosition shifts the marker by the anchor's top-left, puts the popup GAP pixels below
 * it, flips it above only when below would overflow the window and above fits, then keeps x inside
 * EDGE margins.
 */
package com.bradania.desktop.cite

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Positions the popup just below the citation marker, clamped horizontally so
 * it stays within the window edges. The vertical flip to "above" handles
 * near-bottom clicks.
 */
internal class UnderMarker(private val marker: Rect) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val belowX = anchorBounds.left + marker.left.toInt()
        val belowY = anchorBounds.top + marker.bottom.toInt() + GAP
        val aboveY = anchorBounds.top + marker.top.toInt() - GAP - popupContentSize.height
        // With window height 600, a popup of 200 and belowY 450, the popup would end at 650, so it
        // is placed above the marker if aboveY is not negative.
        val y = if (belowY + popupContentSize.height > windowSize.height && aboveY >= 0) {
            aboveY
        } else {
            belowY
        }
        // The upper bound is raised to at least EDGE, so coerceIn never gets a minimum above its
        // maximum. A popup wider than the window minus both margins is pinned at EDGE.
        val x = belowX.coerceIn(EDGE, (windowSize.width - popupContentSize.width - EDGE).coerceAtLeast(EDGE))
        return IntOffset(x, y.coerceAtLeast(0))
    }

    private companion object {
        const val GAP = 6
        const val EDGE = 8
    }
}
