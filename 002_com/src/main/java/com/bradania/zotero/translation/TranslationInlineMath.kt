package com.bradania.zotero.translation

import kotlin.ranges.IntRange
import com.bradania.mendeley.reading.InlineMathSpan
import com.bradania.mendeley.translation.TranslationText

/**
 * Shields inline-math spans from translation. The spans are swapped for numbered
 * `⟦N⟧` markers before the text is sent to the model, then put back verbatim
 * afterwards.
 */
object TranslationInlineMath {
    /** Per-batch cap on masks. */
    const val MAXIMUM_MASKS = 20

    /** Pattern matching any maths marker. */
    const val MARKER_PATTERN = """⟦\p{Nd}{1,2}⟧"""

    /** Pattern matching a maths marker, capturing its number. */
    const val NUMBERED_MARKER_PATTERN = """⟦(\p{Nd}{1,2})⟧"""

    /**
     * A masked expression: the exact text that was replaced and the span it
     * came from.
     */
    data class Mask(
        val text: String,
        val span: InlineMathSpan,
    )

    /**
     * Restoration result: [missing] counts markers the model dropped or mangled.
     * Those maths are gone from the output.
     *
     * [offsets] maps each mask to where it landed after substitution - present
     * only when every mask was placed.
     */
    data class Restored(
        val text: String,
        val missing: Int,
        val offsets: List<Int>? = null,
    )

    /** Model-facing marker text for mask [index]. */
    fun marker(index: Int): String = "⟦$index⟧"

    /** Whether [text] carries any maths marker at all. */
    fun carriesMarkers(text: String): Boolean = text.contains(MARKER)

    /**
     * Swaps each span's text for `⟦N⟧`, numbering from [first] in span order.
     * Overlapping spans keep the earlier one; empty spans and spans past the end
     * of [text] are skipped. No spans means no change.
     */
    fun mask(
        text: String,
        spans: List<InlineMathSpan>,
        first: Int,
    ): MaskedText {
        // With no spans there is nothing to mask, so the text comes back unchanged with an empty
        // mask list.
        if (spans.isEmpty()) return MaskedText(text, emptyList())
        val taken = mutableListOf<InlineMathSpan>()
        var consumedEnd = 0
        // Sorting by start lets one running end catch overlaps: a span that starts before the last
        // kept span's end is dropped, so the earlier span wins.
        for (span in spans.sortedBy { it.start }) {
            if (span.start < consumedEnd || span.length <= 0 || span.end > text.length) continue
            taken += span
            consumedEnd = span.end
        }
        if (taken.isEmpty()) return MaskedText(text, emptyList())
        // Mask text is cut from the untouched original, and the list index matches the marker
        // number (first + index).
        val masks = taken.map { Mask(text.substring(it.start, it.end), it) }
        // Replace back to front so earlier offsets stay valid.
        val result = StringBuilder(text)
        // Going from the last span back keeps earlier spans valid. With spans 2..5 and 8..10,
        // replacing 8..10 first leaves 2..5 where it was.
        for (index in taken.indices.reversed()) {
            val span = taken[index]
            result.replace(span.start, span.end, marker(first + index))
        }
        return MaskedText(result.toString(), masks)
    }

    /**
     * Puts each mask back in place of its marker, by marker number. A marker the
     * model dropped or mangled counts as missing and its mask is discarded.
     * Duplicates keep the first occurrence; extra copies are removed.
     */
    fun restore(
        translation: String,
        masked: List<String>,
        first: Int = 1,
    ): Restored {
        val restored = restoreTracking(translation, masked, first)
        return Restored(restored.text, restored.missing)
    }

    data class MaskedText(
        val text: String,
        val masks: List<Mask>,
    )

    private val MARKER = Regex("""⟦\p{Nd}{1,2}⟧""")

    /**
     * [restore] that also reports where each mask landed in [Restored.text].
     * Offsets are null unless every mask was placed.
     */
    fun restoreTracking(
        translation: String,
        masked: List<String>,
        first: Int = 1,
    ): Restored {
        /**
         * With nothing masked, nothing can go missing, and an empty offset list counts as every
         * mask placed.
         */
        if (masked.isEmpty()) return Restored(translation, 0, emptyList())
        val result = StringBuilder(translation)
        var missing = 0
        /**
         * One slot per mask. A slot stays null until its marker is found, so a missing mask leaves
         * a gap that the size check below detects.
         */
        val landed = arrayOfNulls<Int>(masked.size)
        for (index in masked.indices) {
            val marker = marker(first + index)
            // Only the first occurrence is used; any later copies are deleted below.
            val at = result.indexOf(marker)
            if (at < 0) {
                missing++
                continue
            }
            result.replace(at, at + marker.length, masked[index])
            // Shift masks already placed after this edit, then record this one.
            val shift = masked[index].length - marker.length
            shiftPlaced(landed, at, shift)
            landed[index] = at
            // Drop any extra copies of the marker.
            var extra = result.indexOf(marker)
            while (extra >= 0) {
                result.delete(extra, extra + marker.length)
                shiftPlaced(landed, extra, -marker.length)
                extra = result.indexOf(marker)
            }
        }
        /**
         * Offsets are kept only when every mask landed. One missing marker makes them null.
         */
        val offsets = landed.filterNotNull()
        return Restored(
            result.toString(),
            missing,
            offsets = offsets.takeIf { it.size == masked.size },
        )
    }

    /**
     * The ranges in [text] covered by each restored mask, from [offsets]. Null
     * when the offsets are absent, do not match the masks in count or content,
     * or overlap.
     */
    fun restoredRanges(
        text: String,
        masks: List<String>,
        offsets: List<Int>?,
    ): List<IntRange>? {
        if (offsets == null || offsets.size != masks.size) return null
        val ranges = mutableListOf<IntRange>()
        // Offsets pair with masks by position in the two lists.
        for ((mask, start) in masks.zip(offsets)) {
            val end = start + mask.length
            // Each offset must point at a non-empty copy of exactly its own mask text.
            if (start < 0 || mask.isEmpty() || end > text.length || text.substring(start, end) != mask) return null
            // Overlapping ranges mean the offsets are inconsistent.
            if (ranges.any { it.first < end && start < it.last + 1 }) return null
            ranges += start until end
        }
        return ranges
    }

    /**
     * The ranges in [text] of each mask, found by aligning [text] with
     * [maskedText], whose markers are numbered from 1. Text outside the markers
     * must be identical in both. Empty when the texts do not align.
     */
    fun maskRanges(
        text: String,
        maskedText: String,
        masks: List<String>,
    ): List<IntRange> {
        if (masks.isEmpty()) return emptyList()
        val ranges = mutableListOf<IntRange>()
        var fromText = 0
        // Each marker is searched for after the previous one.
        var fromMasked = 0
        for (index in masks.indices) {
            val marker = marker(index + 1)
            // Each search starts after the previous marker, so the markers must appear in numeric
            // order.
            val cut = maskedText.indexOf(marker, fromMasked)
            if (cut < 0) return emptyList()
            // The gap before the marker has the same length in both texts. Example: fromText 4,
            // fromMasked 10, cut 13 gives start 7.
            val start = fromText + (cut - fromMasked)
            val end = start + masks[index].length
            // The text before the marker must match exactly, and the mask must
            // sit at its computed span in the original text.
            if (end > text.length ||
                !text.regionMatches(fromText, maskedText, fromMasked, cut - fromMasked) ||
                text.substring(start, end) != masks[index]
            ) {
                return emptyList()
            }
            ranges += start until end
            // The next gap starts after the mask in text and after the marker in maskedText.
            fromText = end
            fromMasked = cut + marker.length
        }
        // Whatever is after the last marker must be identical in both texts.
        if (text.substring(fromText) != maskedText.substring(fromMasked)) return emptyList()
        return ranges
    }

    // Shifts placed offsets after [location] by [delta].
    private fun shiftPlaced(placed: Array<Int?>, location: Int, delta: Int) {
        for (index in placed.indices) {
            val offset = placed[index] ?: continue
            // Only offsets strictly past the edit point move. A mask starting at the edit point
            // begins before the changed text.
            if (offset > location) placed[index] = offset + delta
        }
    }

    /**
     * Trims [restored] to match a trimmed translation, re-basing its offsets by
     * the leading cut. A trim that moved any offset out of the text drops the
     * offsets.
     */
    fun trimmed(restored: Restored): Restored {
        val trimmed = TranslationText.trimmed(restored.text)
        val offsets = restored.offsets ?: return Restored(trimmed, restored.missing)
        // An unchanged text keeps its offsets exactly as they were.
        if (trimmed == restored.text) return Restored(trimmed, restored.missing, offsets)
        // The leading cut is where the trimmed text first occurs in the original. An empty result
        // has no position, so nothing is shifted. Example: a cut of 2 moves offset 5 to 3.
        val lead = if (trimmed.isEmpty()) 0 else restored.text.indexOf(trimmed)
        val shifted = offsets.map { it - lead }
        // An offset equal to the length is allowed, since it marks the end of the text.
        val inside = shifted.all { it >= 0 && it <= trimmed.length }
        return Restored(trimmed, restored.missing, offsets = shifted.takeIf { inside })
    }
}
