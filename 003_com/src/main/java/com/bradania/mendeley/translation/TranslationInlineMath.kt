package com.bradania.mendeley.translation

import androidx.compose.runtime.internal.StabilityInferred
import com.bradania.mendeley.reading.InlineMathSpan
import kotlin.text.Regex

@StabilityInferred(parameters = 1)
/**
 * Protects inline math from translation. Each masked run is replaced by a unique, indexed,
 * bracketed token, and the original text is put back where the token survives.
 */
object TranslationInlineMath {
    /** The token for the run numbered [index]. */
    fun marker(index: Int): String = "⟦$index⟧"

    /** Pattern form of [marker]: ⟦1⟧ … ⟦99⟧; the numbered form captures the index. */
    const val MARKER_PATTERN = "⟦\\p{Nd}{1,2}⟧"
    const val NUMBERED_MARKER_PATTERN = "⟦(\\p{Nd}{1,2})⟧"

    /** Maximum number of masked runs. */
    const val MAXIMUM_MASKS = 20

    private val MARKER = Regex(MARKER_PATTERN)

    data class Mask(val text: String, val span: InlineMathSpan)

    data class MaskedText(val text: String, val masks: List<Mask>)

    /** Whether [text] contains any marker. */
    fun carriesMarkers(text: String): Boolean = MARKER.containsMatchIn(text)

    /**
     * Masks every inline run with a distinct marker, numbered from [first]. Spans that overlap
     * an earlier one, are empty, or run past the end of [text] are not masked.
     */
    fun mask(text: String, spans: List<InlineMathSpan>, first: Int): MaskedText {
        // No spans means no markers; the text is returned unchanged.
        if (spans.isEmpty()) return MaskedText(text, emptyList())

        // Keep non-overlapping, non-empty spans that fit inside the text, in start order.
        val chosen = mutableListOf<InlineMathSpan>()
        var cursor = 0
        for (span in spans.sortedBy { it.start }) {
            // Sorting by start and requiring start at or past the previous end keeps the first of
            // overlapping spans, e.g. spans 2..5 and 4..7 keep only 2..5.
            if (span.start >= cursor && span.length > 0 && span.end <= text.length) {
                chosen += span
                cursor = span.end
            }
        }
        if (chosen.isEmpty()) return MaskedText(text, emptyList())

        val masks = chosen.map { span -> Mask(text.substring(span.start, span.end), span) }
        val masked = StringBuilder(text)
        // Later runs replace first so earlier offsets — which index the untouched prefix —
        // stay valid for the run before them.
        for (i in chosen.indices.reversed()) {
            val span = chosen[i]
            // Markers are numbered by chosen order, not by the caller's span order, so restore
            // must pass originals in the same order with the same first.
            masked.replace(span.start, span.end, marker(first + i))
        }
        return MaskedText(masked.toString(), masks)
    }

    /** Result of putting protected formulas back: the text plus what could not be placed. */
    data class Restored(val text: String, val missing: Int, val offsets: List<Int>? = null)

    /** Puts each original back where its marker was kept; [missing] counts dropped ones. */
    fun restore(translation: String, masked: List<String>, first: Int = 1): Restored =
        restoreTracking(translation, masked, first).let { r -> Restored(r.text, r.missing) }

    /**
     * [restore] plus, when every mask was placed, the offset of each restored run in the final
     * text. Offsets are shifted as later placements change the text's length. Any miss leaves
     * the offsets null.
     */
    fun restoreTracking(translation: String, masked: List<String>, first: Int = 1): Restored {
        // With nothing to restore, the translation is returned as is with an empty offset list
        // rather than null.
        if (masked.isEmpty()) return Restored(translation, 0, emptyList())
        val out = StringBuilder(translation)
        var missing = 0
        val offsets = arrayOfNulls<Int>(masked.size)
        masked.forEachIndexed { i, original ->
            val token = marker(first + i)
            // First occurrence wins; the model may have moved or duplicated a marker, and any copy
            // counts as kept.
            val at = out.indexOf(token)
            if (at < 0) {
                missing += 1
                return@forEachIndexed
            }
            out.replace(at, at + token.length, original)
            // Shift earlier placements before recording this one, since the one at the change
            // itself does not move.
            shiftPlaced(offsets, at, original.length - token.length)
            offsets[i] = at
            // Further copies of the same marker are removed so the formula appears only once.
            var copy = out.indexOf(token)
            while (copy >= 0) {
                // Deleting shortens the text by the token length, so placed offsets after the copy
                // move left.
                out.delete(copy, copy + token.length)
                shiftPlaced(offsets, copy, -token.length)
                copy = out.indexOf(token)
            }
        }
        // Offsets are handed out only when every mask was placed; a partial list would misalign
        // with the masks.
        val allPlaced = offsets.filterNotNull()
        return Restored(
            out.toString(),
            missing,
            offsets = if (allPlaced.size == masked.size) allPlaced else null,
        )
    }

    /**
     * The character ranges of the restored formulas in [text], one per mask, in mask order.
     * Null when the offsets are missing or don't match the masks, when a range falls outside
     * [text], doesn't carry exactly its mask's text, or overlaps an earlier range.
     */
    fun restoredRanges(text: String, masks: List<String>, offsets: List<Int>?): List<IntRange>? {
        offsets ?: return null
        if (offsets.size != masks.size) return null
        val ranges = mutableListOf<IntRange>()
        masks.zip(offsets).forEach { (mask, at) ->
            val end = at + mask.length
            // An empty mask would give an empty range that cannot be checked against the text.
            if (at < 0 || mask.isEmpty() || end > text.length) return null
            if (text.substring(at, end) != mask) return null
            // Half-open overlap test: IntRange.last is inclusive, so last + 1 is the exclusive
            // end.
            if (ranges.any { it.first < end && at < it.last + 1 }) return null
            ranges += at until end
        }
        return ranges
    }

    /**
     * Trims the text and moves each offset left by the leading trim; if any moved offset falls
     * outside the trimmed text, the offsets are dropped.
     */
    fun trimmed(restored: Restored): Restored {
        val trimmedText = TranslationText.trimmed(restored.text)
        val offsets = restored.offsets
        // Offsets stay valid when nothing was trimmed; null offsets have nothing to shift.
        if (offsets == null || trimmedText == restored.text) {
            return Restored(trimmedText, restored.missing, offsets)
        }
        // An empty trim leaves no prefix to locate, so no offset is moved; otherwise the first
        // occurrence of the trimmed text gives the leading trim length.
        val lead = if (trimmedText.isEmpty()) 0 else restored.text.indexOf(trimmedText)
        val shifted = offsets.map { it - lead }
        return Restored(
            trimmedText,
            restored.missing,
            offsets = shifted.takeIf { all -> all.all { it >= 0 && it <= trimmedText.length } },
        )
    }

    /**
     * Adjusts already-placed offsets for a change of [delta] characters at [location]: offsets
     * after it shift by [delta]; the one at the change itself does not move.
     */
    private fun shiftPlaced(offsets: Array<Int?>, location: Int, delta: Int) {
        for (i in offsets.indices) {
            val at = offsets[i] ?: continue
            if (at > location) offsets[i] = at + delta
        }
    }

}
