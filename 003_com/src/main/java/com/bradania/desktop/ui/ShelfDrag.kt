package com.bradania.desktop.ui

/**
 * A shelf tile's drag, measured from where the drag began.
 */
private data class ShelfDrag(
    /** The dragged tile's id. */
    val id: String,
    /** The position it stood at when the drag began. */
    val from: Int,
    /** The horizontal distance dragged so far. */
    val dx: Float,
)
