package com.bradania.desktop.ui.help

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** Places a card centered on the target's x, below it - or above when it wouldn't fit below but does above. */
internal class HintPositionProvider(
    private val target: Rect,
    private val gap: Int,
    private val placed: MutableState<HintPlacement?>,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // The target is in window coordinates, so with a target centered at 400 and a card 200
        // wide, centeredX is 300.
        val centeredX = target.center.x - popupContentSize.width / 2f
        // At least 'gap' from the left edge, and from the right edge where the card fits: the
        // upper bound is kept at least 'gap' because coerceIn throws when min > max, which
        // happens on windows narrower than the card plus both margins.
        val x = centeredX.toInt().coerceIn(
            gap, (windowSize.width - popupContentSize.width - gap).coerceAtLeast(gap),
        )
        // The card flips above only when it overflows the bottom and also fits entirely above.
        // When it fits neither way it stays below and may run off the bottom edge.
        val below = target.bottom.toInt() + gap
        val flip = below + popupContentSize.height > windowSize.height &&
            target.top.toInt() - gap - popupContentSize.height >= 0
        val y = if (flip) target.top.toInt() - gap - popupContentSize.height else below
        // The arrow keeps pointing at the target center even when the card is clamped onto an
        // edge: both are in window coordinates, and the card's left edge is at x.
        val next = HintPlacement(above = flip, arrowX = target.center.x - x)
        // Writing only on change keeps a repeated layout pass from invalidating readers of this
        // state with an equal value, which would otherwise cause needless recomposition.
        if (placed.value != next) placed.value = next
        return IntOffset(x, y)
    }
}
