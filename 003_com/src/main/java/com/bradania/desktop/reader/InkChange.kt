package com.bradania.desktop.reader

/** Strokes drawn on a page, or strokes erased from it. */
sealed class InkChange {
    /**
     * The list is mutable so strokes can be added to the same change while it is built.
     */
    class Drawn(val strokes: MutableList<DrawnInk>) : InkChange()
    /**
     * Defaults to 0 when no gesture is given.
     */
    class Erased(val strokes: List<ErasedInk>, val gesture: Long = 0) : InkChange()
}
