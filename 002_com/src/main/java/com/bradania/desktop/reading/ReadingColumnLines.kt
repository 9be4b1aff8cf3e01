/*
 * Maps an item's text layout into the column's coordinates, using blockBounds for where the item
 * sits and layoutOf for its lines; if either is missing, both functions give up with an empty or
 * null result.
 */
package com.bradania.desktop.reading

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * The boxes of item [index]'s laid-out text lines, in order, in the column's coordinates; empty
 * when the item is not laid out and on screen.
 */
internal fun ReadingColumnGeometry.lineBoxes(container: LayoutCoordinates, index: Int): List<Rect> {
    val bounds = blockBounds(container, index) ?: return emptyList()
    val layout = layoutOf(index) ?: return emptyList()
    return (0 until layout.lineCount).map { line ->
        Rect(
            layout.getLineLeft(line),
            layout.getLineTop(line),
            layout.getLineRight(line),
            layout.getLineBottom(line),
        ).translate(bounds.topLeft)
    }
}

/**
 * The caret offset in item [index]'s text at column x-coordinate [x] on its text line [line];
 * null when the item is not laid out and on screen or has no such line.
 */
internal fun ReadingColumnGeometry.caretOnLine(container: LayoutCoordinates, index: Int, line: Int, x: Float): Int? {
    val bounds = blockBounds(container, index) ?: return null
    val layout = layoutOf(index) ?: return null
    if (line !in 0 until layout.lineCount) return null
    // The middle of the line picks it regardless of its neighbours' heights.
    val y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f
    // Only x moves from column to item coordinates, because y already comes from the item's own
    // layout; for example, x = 120 with bounds.left = 20 probes x = 100.
    return layout.getOffsetForPosition(Offset(x - bounds.left, y))
}
