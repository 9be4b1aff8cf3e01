package com.bradania.mendeley.reading

/** What a page's ink items draw: a glyph run ([Text]) or a plain box ([Box]). */
sealed class InkGeometry(val width: Float, val height: Float) {
    /**
     * A row of glyphs laid out by [layout], with its em sizes [em] and [baseEm].
     *
     * [basis] is optional line-join evidence for the run; null when there is none.
     */
    internal class Text(
        val layout: ReadingTextLayout,
        val em: Float,
        val baseEm: Float,
        width: Float,
        height: Float,
        val basis: LineJoinBasis? = null,
    ) : InkGeometry(width, height)

    /** A box with only a size and no text. */
    internal class Box(width: Float, height: Float) : InkGeometry(width, height)
}
