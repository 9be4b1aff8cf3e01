/*
 * Splits a row's fragments into layers when the same text is drawn twice over itself on one line.
 * The entry point first tests every pair with setOver. setOver checks how much the two share
 * vertically, then hands the horizontal extents and the texts to drawnTwice and sameLetters. If
 * any pair qualifies, the fragments are walked once in firstChar order, and chooseLayer puts each
 * into a layer that holds nothing drawn over it, preferring the previous glyph's layer and layers
 * already showing its font. The layers and families lists grow together, so families[k] always
 * records the fonts of layers[k].
 */
package com.bradania.mendeley.pdf

import com.bradania.mendeley.reading.DocumentStructureEstimator
import com.bradania.mendeley.reading.longestCommonRun
import kotlin.math.max
import kotlin.math.min

/**
 * Splits a row that holds the same words drawn twice on the same line into
 * one line per layer.
 *
 * Two fragments count as drawn over each other when they share at least a
 * quarter of the shallower height, are wide enough, overlap by at least half
 * of the narrower width and carry the same letters. Neither copy is dropped;
 * each ends up in its own layer.
 */
object ReadingLineLayers {

    /**
     * Width floor in ems; drawnTwice multiplies it by the larger of the two fragments' sizes.
     */
    const val LAYER_MIN_WIDTH_EM = 1.5f
    const val LAYER_MIN_OVERLAP = 0.5f
    const val LAYER_MIN_HEIGHT_SHARE = 0.25f
    /**
     * Share of the shorter letter string that the longest common run must cover, with
     * LAYER_MIN_LETTERS as the floor.
     */
    const val LAYER_MIN_SHARED_LETTERS = 0.6f
    const val LAYER_MIN_LETTERS = 4

    /**
     * Splits one row into its drawing layers, in the order the layers were
     * opened. A row drawn only once comes back whole.
     */
    fun of(row: List<LineFragment>): List<List<LineFragment>> {
        // A fragment with a negative firstChar has no character order to sort by, so the row is
        // returned whole rather than layered.
        if (row.size < 2 || row.any { it.firstChar < 0 }) return listOf(row)
        // Sorting by firstChar lets the single pass below meet each drawing's glyphs in character
        // order, so a layer is opened at the first glyph that collides with an earlier one.
        val sorted = row.sortedBy { it.firstChar }
        // Every pair is tested, so a row of n fragments costs n*(n-1)/2 setOver calls before any
        // layering is done.
        val overlapping = sorted.indices.any { a ->
            (a + 1 until sorted.size).any { b -> setOver(sorted[a], sorted[b]) }
        }
        // Only a row where some pair is drawn over each other gets split; any other row keeps its
        // original order.
        if (!overlapping) return listOf(row)
        // Greedy single pass in character order, assigning each fragment to a layer.
        val layers = mutableListOf<MutableList<LineFragment>>()
        // families[k] holds the font families seen so far in layers[k]; chooseLayer appends to
        // both lists at once so their indexes stay aligned.
        val families = mutableListOf<MutableSet<String>>()
        // The layer the previous glyph joined, or -1 before the first glyph, when no layer exists
        // yet.
        var trunk = -1
        for (glyph in sorted) {
            val family = glyph.family
            // chooseLayer may append a new empty layer and family set, so target is always a valid
            // index into both lists.
            val target = chooseLayer(layers, families, glyph, family, trunk)
            layers[target].add(glyph)
            // A glyph without a family adds none, so a layer's font set can stay empty and then
            // accepts any font.
            if (family != null) families[target].add(family)
            trunk = target
        }
        return layers
    }

    /**
     * Which layer a glyph joins: keep it on the current layer when that is free,
     * unless another free layer already shows its font; otherwise take a free
     * layer with the same font, then any free layer, then open a new one.
     */
    private fun chooseLayer(
        layers: MutableList<MutableList<LineFragment>>,
        families: MutableList<MutableSet<String>>,
        glyph: LineFragment,
        family: String?,
        trunk: Int,
    ): Int {
        // A layer is free for this glyph only when none of its fragments is drawn over it, so no
        // layer ever holds two copies of one drawing.
        fun free(k: Int) = layers[k].none { setOver(it, glyph) }
        // A glyph with no family, or a layer with no fonts yet, matches any face.
        fun sameFace(k: Int) = family == null || families[k].isEmpty() || family in families[k]
        // For the first glyph trunk is -1, no layers exist, and the search below falls through to
        // open layer 0.
        if (trunk >= 0 && free(trunk)) {
            if (sameFace(trunk)) return trunk
            // Stay on the current layer unless another free layer already shows this font.
            if (layers.indices.none { it != trunk && free(it) && family in families[it] }) return trunk
        }
        // Prefer a free layer that already shows this glyph's font; otherwise
        // take the first free layer, or open a new one.
        val fontFree = layers.indices.firstOrNull { free(it) && family != null && family in families[it] }
        if (fontFree != null) return fontFree
        // When every layer already holds a fragment drawn over this glyph, a new layer and family
        // set are opened, and the glyph's index is the last one.
        return layers.indices.firstOrNull { free(it) } ?: run {
            layers.add(mutableListOf())
            families.add(mutableSetOf())
            layers.size - 1
        }
    }

    /**
     * The vertical share is tested here, and the horizontal extents and texts go to drawnTwice.
     * The text compared is ownText when it is present, and text otherwise.
     */
    private fun setOver(a: LineFragment, b: LineFragment): Boolean {
        // Heights are top minus bottom, so this expects top above bottom; height 12 against 10
        // needs 2.5 shared.
        val shallow = min(a.rect.top - a.rect.bottom, b.rect.top - b.rect.bottom)
        if (PageLineGeometry.overlap(a.rect, b.rect) < shallow * LAYER_MIN_HEIGHT_SHARE) return false
        return drawnTwice(
            a.rect.left, a.rect.right, b.rect.left, b.rect.right,
            max(a.size, b.size),
            a.ownText ?: a.text, b.ownText ?: b.text,
        )
    }

    /** Whether two horizontal extents with these texts show one drawing twice. */
    fun drawnTwice(
        aLeft: Float,
        aRight: Float,
        bLeft: Float,
        bRight: Float,
        size: Float,
        textA: String,
        textB: String,
    ): Boolean {
        // The narrower of the two extents is used, so a short fragment lying over a long one can
        // still qualify.
        val width = min(aRight - aLeft, bRight - bLeft)
        // The narrower extent must span 1.5 em of the larger size; at size 10 that is 15.
        if (width < size * LAYER_MIN_WIDTH_EM) return false
        // The overlap is negative when the extents lie apart, which always fails the next check.
        val horizontal = min(aRight, bRight) - max(aLeft, bLeft)
        // With a narrower width of 20, the extents must overlap by at least 10.
        if (horizontal < width * LAYER_MIN_OVERLAP) return false
        return sameLetters(textA, textB)
    }

    /** Whether two fragments draw the same letters on top of each other. */
    fun sameLetters(a: String, b: String): Boolean {
        // Both texts are reduced to lowercase letters and digits before any comparison.
        val x = lettersOf(a)
        val y = lettersOf(b)
        // short is the shorter letter string; on equal length the first text takes that role.
        val (short, long) = if (x.length <= y.length) x to y else y to x
        // Texts with fewer than four letters or digits never count as the same, whatever their
        // placement.
        if (short.length < LAYER_MIN_LETTERS) return false
        // When the whole shorter text appears inside the longer one, no run length check is
        // needed.
        if (short in long) return true
        // Otherwise require a long enough common run of letters.
        val shared = DocumentStructureEstimator.longestCommonRun(
            IntArray(short.length) { short[it].code },
            IntArray(long.length) { long[it].code },
        )
        // For a 10-letter short text, 6 common letters suffice; below 7 letters the floor of 4
        // applies.
        return shared >= max(LAYER_MIN_LETTERS.toFloat(), short.length * LAYER_MIN_SHARED_LETTERS)
    }

    /**
     * Spacing, punctuation and case are ignored, so "Fig. 1" and "fig1" match.
     */
    private fun lettersOf(s: String): String = s.filter { it.isLetterOrDigit() }.lowercase()
}
