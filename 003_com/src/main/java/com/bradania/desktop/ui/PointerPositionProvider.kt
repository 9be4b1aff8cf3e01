package com.bradania.desktop.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** A Popup position provider that places the popup at [at], clamped to the window so it never
 *  spills off the edge. */
internal class PointerPositionProvider(private val at: IntOffset) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // The upper bound is floored at 0 so coerceIn never gets max below min; a popup wider than
        // the window pins to x = 0, e.g. width 300 in a 200 window.
        val x = at.x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
        // Same clamp vertically: at.y 900, window 800, popup 200 gives y = 600.
        val y = at.y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0))
        return IntOffset(x, y)
    }
}
