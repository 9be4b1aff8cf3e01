package com.bradania.desktop.reader

import androidx.compose.ui.geometry.Offset

/**
 * Touch navigation callbacks: [pan] moves the view by an offset, and [zoom] zooms a page
 * row around a focus point by a multiplier. Both are no-ops until wired.
 */
internal class PageTouchNavigation {
    /**
     * Defaults let gestures fire safely before navigation is connected; replace both together.
     */
    var pan: (Offset) -> Unit = {}
    var zoom: (row: Int, focus: Offset, multiplier: Float) -> Unit = { _, _, _ -> }
}
