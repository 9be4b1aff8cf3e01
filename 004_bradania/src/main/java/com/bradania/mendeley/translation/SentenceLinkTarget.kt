/*
 * Places rendered overlay slices within the flat translation text so that ranges can be moved
 * between the two. sliceRangesOfTexts walks the slices in order with one cursor, looking for each
 * slice's visible text at or after the point where the previous match ended. Matching therefore
 * relies on the slices coming in the same order as the translation. local then intersects a
 * translation range with one slice's range and rebases it, giving the characters of that slice to
 * mark.
 */
package com.bradania.mendeley.translation

import com.bradania.zotero.translation.TranslationPageOverlayLayout

/**
 * Works out which characters of the **translation** each output slice covers,
 * so a slice can say which part of *itself* belongs where.
 *
 * [sliceRangesOfTexts] maps each slice, cut at its label start, onto a range of
 * the flat translation text; [local] turns such a range back into positions
 * inside a single slice.
 */
object SentenceLinkTarget {

    /**
     * Marker (U+2009 THIN SPACE + ⚠︎) that may sit at the end of a rendered
     * slice but is not part of the translation. Strip it before searching, or
     * the slice never matches.
     */
    private const val OCR_LOW_CONFIDENCE_TAIL = "\u2009\u26A0\uFE0E"

    /**
     * Each slice's range in [translation], **shrunk to the prefix before its
     * label start** (the whole slice when it has none). `null` for every slice
     * once one could not be found, and for slices that are only whitespace.
     */
    fun sliceRanges(slices: List<TranslationPageOverlayLayout.Item>, translation: String): List<IntRange?> =
        sliceRangesOfTexts(slices.map { it.text to it.labelStart }, translation)

    /** [sliceRanges] over the (render text, label position) pairs themselves. */
    @JvmName("sliceRangesOfTexts")
    fun sliceRangesOfTexts(slices: List<Pair<String, Int?>>, translation: String): List<IntRange?> {
        // cursor is the exclusive end of the last matched slice, and the search for the next slice
        // starts there.
        var cursor = 0
        // lost latches to true at the first miss and stays set for the rest of the mapping.
        var lost = false
        return slices.map { (rendered, labelStart) ->
            if (lost) return@map null
            // The label position is clamped so an out-of-range value cannot throw. A label at 0
            // leaves nothing to search, so that slice becomes null.
            val searched = labelStart?.let { rendered.substring(0, it.coerceIn(0, rendered.length)) } ?: rendered
            // Trailing whitespace is trimmed first so the marker is found at the very end. The
            // second trim removes any space that stood before the marker.
            val shown = searched.trimEnd()
                .let { if (it.endsWith(OCR_LOW_CONFIDENCE_TAIL)) it.dropLast(OCR_LOW_CONFIDENCE_TAIL.length) else it }
                .trim()
            // An empty slice yields null but leaves the cursor alone and does not set lost.
            if (shown.isEmpty()) return@map null
            // The search starts at the cursor, so a repeated sentence maps to its next occurrence
            // and the ranges stay in increasing order.
            val start = translation.indexOf(shown, cursor)
            if (start < 0) {
                // Once a slice is not found, leave the rest unmatched rather than
                // place them somewhere wrong.
                lost = true
                return@map null
            }
            // Example: slices "Hello." and "World." against "Hello. World." give 0 until 6, then a
            // search from 6 finds index 7, giving 7 until 13.
            cursor = start + shown.length
            // The range is half-open, so it covers exactly the trimmed, marker-free text that was
            // found and not the trimmed whitespace.
            start until cursor
        }
    }

    /**
     * The part of [range] that overlaps [slice], relative to the slice's start,
     * or `null` if they do not overlap.
     */
    fun local(range: IntRange, slice: IntRange): IntRange? {
        val start = maxOf(range.first, slice.first)
        // Ends are exclusive so touching ranges give null. For range 5..9 and slice 8..12, start
        // is 8 and end is 10, which yields 0 until 2.
        val end = minOf(range.last + 1, slice.last + 1)
        // end is exclusive, so equality means the two ranges share no character.
        if (end <= start) return null
        // Subtracting slice.first makes the result index into the slice's own text.
        return (start - slice.first) until (end - slice.first)
    }
}
