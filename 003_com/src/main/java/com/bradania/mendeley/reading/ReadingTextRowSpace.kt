package com.bradania.mendeley.reading

import androidx.compose.ui.geometry.Offset

/**
 * The shared frame every stored row is kept in.
 *
 * A row is anchored to a character of the page's text layout, with each point expressed relative
 * to that character's origin in **em units** so it scales with type size.
 *
 * Character indices are stored in the line-join frame and converted to and from the displayed
 * frame through an optional [LineJoinBasis].
 */
object ReadingTextRowSpace {

    /**
     * Maps a stored (line-join) character index to its displayed index. Indices past the joined
     * text are shifted by the difference in length; unmapped indices are returned unchanged.
     */
    fun displayIndex(stored: Int, basis: LineJoinBasis?): Int {
        if (basis == null) return stored
        val count = basis.lineJoinUnitCount
        // Past the joined text, the offset beyond the end is kept. For example, with 10 join
        // units, 8 display units and stored 12, the result is 8 + 2 = 10.
        if (stored >= count) return basis.displayUnitCount + (stored - count)
        return basis.display(stored) ?: stored
    }

    /**
     * Maps a displayed character index back to its stored (line-join) index. Indices past the
     * displayed text are shifted by the difference in length; unmapped indices fall back to the
     * last stored unit.
     */
    fun storedIndex(display: Int, basis: LineJoinBasis?): Int {
        if (basis == null) return display
        val count = basis.displayUnitCount
        // This is the mirror of displayIndex. With 8 display units, 10 join units and display 9,
        // the result is 10 + 1 = 11.
        if (display >= count) return basis.lineJoinUnitCount + (display - count)
        // Unmapped indices clamp to the last stored unit. The max with 0 keeps an empty join text
        // from yielding -1.
        return basis.lineJoin(display) ?: Math.max(basis.lineJoinUnitCount - 1, 0)
    }

    /**
     * The points re-expressed against the anchor's character: the first entry carries the anchor
     * itself, each later entry carries its point's delta from the stroke's centre. Returns null when
     * [points] is empty or no character origin can be found in [layout].
     *
     * The anchor is the character nearest the centre of the points' bounding box, so the em scale
     * is taken from a glyph close to the points it is applied to.
     */
    fun anchor(
        points: List<Offset>,
        layout: ReadingTextLayout,
        rawEm: Float,
        basis: LineJoinBasis? = null,
    ): List<Offset>? {
        if (points.isEmpty()) return null
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        // This is the bounding-box centre, not the mean, so one outlying point shifts it only by
        // half the box.
        val centre = Offset((minX + maxX) / 2f, (minY + maxY) / 2f)
        // The nearest character is stored in the line-join frame; its origin is read at the index
        // that stored character maps back to in the displayed layout.
        val nearest = ReadingTextAnchor.nearestCharacter(centre, layout) ?: return null
        val charIndex = ReadingTextRowSpace.storedIndex(nearest.charIndex, basis)
        // Reuse the origin already found only when the round trip lands back on the same displayed
        // index. An unmapped index falls back to the last stored unit, so its origin must be read
        // at the index that unit maps to.
        val nearestOrigin = ReadingTextRowSpace
            .displayIndex(charIndex, basis)
            .takeIf { it == nearest.charIndex }
            ?.let { nearest.origin }
            ?: ReadingTextAnchor.characterOrigin(ReadingTextRowSpace.displayIndex(charIndex, basis), layout)
            ?: return null
        // A floor of 1 keeps the divisions below from blowing up when the em is zero or tiny.
        // rowPoints applies the same floor, so round trips agree.
        val em = rawEm.coerceAtLeast(1f)
        val relative = ArrayList<Offset>(points.size + 1)
        // The vertical offset is divided by the em like the horizontal one, despite its name.
        relative += ReadingTextAnchor.encode(
            charIndex = charIndex,
            dxEm = (centre.x - nearestOrigin.x) / em,
            dyLines = (centre.y - nearestOrigin.y) / em,
        )
        for (point in points) {
            relative += ReadingTextAnchor.encodeRelative(
                Offset((point.x - centre.x) / em, (point.y - centre.y) / em),
            )
        }
        return relative
    }

    /**
     * Recover the absolute points of an anchored row at the current layout and font scale. Null
     * when [stored] is empty or the named character is no longer in the layout.
     */
    fun rowPoints(
        stored: List<Offset>,
        layout: ReadingTextLayout,
        rawEm: Float,
        basis: LineJoinBasis? = null,
    ): List<Offset>? {
        val first = stored.firstOrNull() ?: return null
        val anchor = ReadingTextAnchor.decode(first)
        val origin = ReadingTextAnchor.characterOrigin(
            ReadingTextRowSpace.displayIndex(anchor.charIndex, basis),
            layout,
        ) ?: return null
        val em = rawEm.coerceAtLeast(1f)
        val centre = Offset(
            x = origin.x + anchor.dxEm * em,
            y = origin.y + anchor.dyLines * em,
        )
        // Skip the anchor entry; only the later entries are point deltas from the centre.
        return stored.drop(1).map { encoded ->
            val relative = ReadingTextAnchor.decodeRelative(encoded)
            Offset(centre.x + relative.x * em, centre.y + relative.y * em)
        }
    }

    /**
     * A rendered width in px at [em] converted to hundredths of an em, so it is independent of
     * the current type size.
     */
    fun storedWidth(widthPx: Float, em: Float): Float =
        widthPx / em.coerceAtLeast(1f) * 100f

    /**
     * The paint width for a [stored] width (hundredths of an em) at the current [em].
     */
    fun pointWidth(stored: Float, em: Float): Float =
        stored / 100f * em.coerceAtLeast(1f)
}
