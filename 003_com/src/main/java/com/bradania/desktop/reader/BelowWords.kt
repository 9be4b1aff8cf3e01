package com.bradania.desktop.reader

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places a popup directly under the selected words — falling back above them
 * when it would overflow the window below and there is room above. The result
 * is clamped into the window.
 */
internal class BelowWords(private val words: Rect) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val gap = 6
        val edge = 8
        val below = anchorBounds.top + words.bottom.toInt() + gap
        val above = anchorBounds.top + words.top.toInt() - gap - popupContentSize.height
        // Stays below when it fits, or when above would start off the top edge anyway.
        var y = if (below + popupContentSize.height <= windowSize.height || above < 0) below else above
        val x = (anchorBounds.left + words.left.toInt())
            .coerceIn(edge, (windowSize.width - popupContentSize.width - edge).coerceAtLeast(edge))
        // Final clamp keeps the popup inside the window even when neither side fully fits.
        y = y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0))
        return IntOffset(x, y)
    }
}
