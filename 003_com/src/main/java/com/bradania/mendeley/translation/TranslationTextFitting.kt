package com.bradania.mendeley.translation

import java.text.BreakIterator
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

class TranslationTextFitting(private val measure: OverlayTextMeasure) {
    companion object {
        const val MINIMUM_FONT_SIZE = 5.0f
        const val MAXIMUM_FONT_SIZE = 17.0f
        const val PADDING = 2.0f
        const val PATCH_OUTSET = 1.0f
        const val MAXIMUM_LINE_HEIGHT_MULTIPLE = 1.6f

        // a box with a side at or below this takes no text
        const val MINIMUM_USABLE_SIDE = 4.0f

        // slack allowed before a block is treated as overflowing its box height
        const val FIT_TOLERANCE = 0.5f

        private val THAI = Locale.forLanguageTag("th")
        private const val STEP = 0.5f
        private const val MEMO_LIMIT = 2048

        // one kana and one Latin letter, measured on a single line to get the line
        // height of a font size
        private const val PROBE = "あA"

        // CJK punctuation closes a sentence too
        private const val SENTENCE_ENDS = "。．.!?！？"
        private const val SENTENCE_CLOSERS = ")]」』”’）"

        // usable text area inside a region, after padding
        fun usableBox(rect: PdfRect): Box =
            Box(
                w = max(rect.width - 2 * PADDING, 0f),
                h = max(rect.height - PADDING, 0f),
            )

        fun patchRect(region: PdfRect): PdfRect = region.insetBy(-PATCH_OUTSET, -PATCH_OUTSET)

        // line spacing multiple that spreads a block of natural height over most of the
        // region's height, capped at MAXIMUM_LINE_HEIGHT_MULTIPLE
        fun spreadMultiple(natural: Float, regionHeight: Float): Float {
            // Returns 1 when there is no text, the region has no height, or the block already
            // fills the region.
            if (!(natural > 0f && regionHeight > natural)) return 1f
            // A 0.98 factor leaves a small margin. For natural 50 and region 70 the multiple is
            // 1.372. For region 100 it is capped at 1.6.
            return minOf(regionHeight * 0.98f / natural, MAXIMUM_LINE_HEIGHT_MULTIPLE)
        }

        // the nearest line break at or before index, falling back to a grapheme
        // boundary when no break lies after start
        fun lineBreak(text: String, index: Int, start: Int): Int {
            if (index <= start || index >= text.length) return index
            // A line break iterator with the Thai locale is needed to find word breaks in Thai,
            // which has no spaces. Any other text uses the root locale.
            val thai = text.any { it in '\u0E00' until '\u0E80' }
            val iterator = BreakIterator.getLineInstance(if (thai) THAI else Locale.ROOT)
            iterator.setText(text)
            // preceding returns the last boundary before index. When that lies at or before start,
            // the cut would not advance.
            val safe = if (iterator.isBoundary(index)) index else iterator.preceding(index)
            if (safe > start) return safe
            // an unbreakable word wider than the box must still make progress, so cut
            // it at a grapheme boundary
            return maxOf(start, TranslationText.graphemeStart(text, index))
        }
    }

    data class Box(val w: Float, val h: Float)

    data class Flowed(val slices: List<String>, val fontSize: Float)

    private val memo = HashMap<MemoKey, Flowed>()

    // whether the text, wrapped at the box's width, fits the box's height
    fun fits(text: String, size: Float, box: Box): Boolean {
        if (box.w <= MINIMUM_USABLE_SIDE || box.h <= MINIMUM_USABLE_SIDE) return false
        return measure.height(text, size, box.w) <= box.h + FIT_TOLERANCE
    }

    // the largest font size, up to maximum, whose single line fits lineHeight
    fun largestSize(lineHeight: Float, maximum: Float = MAXIMUM_FONT_SIZE): Float {
        // the smallest size is kept even when a line of it does not fit
        if (probe(MINIMUM_FONT_SIZE) > lineHeight) return MINIMUM_FONT_SIZE
        if (probe(maximum) <= lineHeight) return maximum
        var low = MINIMUM_FONT_SIZE
        var high = maximum
        while (high - low > STEP) {
            val mid = (low + high) / 2
            // A larger size passes only while its probe line still fits lineHeight.
            if (probe(mid) <= lineHeight) low = mid else high = mid
        }
        return low
    }

    // distribute a block's translation across the group's regions at the largest
    // size, up to the ceiling, at which all of it fits; the search goes no lower than floor,
    // and the last glued characters stay in one slice with the word before them
    fun flow(
        text: String,
        boxes: List<Box>,
        weights: List<Int>,
        ceiling: Float,
        floor: Float = MINIMUM_FONT_SIZE,
        glued: Int = 0,
        maximum: Float = MAXIMUM_FONT_SIZE,
    ): Flowed {
        val cleaned = text.trim()
        if (boxes.isEmpty() || cleaned.isEmpty()) {
            return Flowed(List(boxes.size) { "" }, MINIMUM_FONT_SIZE)
        }
        // the ceiling is clamped to the font size range
        val top = ceiling.coerceIn(MINIMUM_FONT_SIZE, maximum.coerceAtLeast(MINIMUM_FONT_SIZE))
        val bottom = floor.coerceIn(MINIMUM_FONT_SIZE, top)
        val tail = glued.coerceIn(0, cleaned.length)
        // The key holds the clamped ceiling, not the raw one, so ceilings outside the range share
        // entries.
        val key = MemoKey(cleaned, boxes, weights, top, bottom, tail)
        memo[key]?.let { return it }

        var best = pass(cleaned, boxes, weights, top, tail)
        var size = top
        // The size search only runs when the ceiling leaves text over. It bisects in STEP
        // increments and keeps the largest size at which a pass leaves nothing over.
        if (best.leftover.isNotEmpty()) {
            var low = bottom
            var high = top
            while (high - low > STEP) {
                val mid = (low + high) / 2
                val attempt = pass(cleaned, boxes, weights, mid, tail)
                if (attempt.leftover.isEmpty()) {
                    low = mid
                    best = attempt
                    size = mid
                } else {
                    high = mid
                }
            }
            // When no size in the search fits everything, the minimum size is used and the
            // remainder is appended to the last box.
            if (best.leftover.isNotEmpty()) {
                size = MINIMUM_FONT_SIZE
                best = pass(cleaned, boxes, weights, size, tail)
            }
        }

        // an irreducible leftover overlaps on the last region rather than being dropped
        val slices = if (best.leftover.isEmpty()) {
            best.slices
        } else {
            val merged = best.slices.toMutableList()
            val last = merged.lastIndex
            // A space keeps the overflow from running into the last slice's final word.
            merged[last] = if (merged[last].isEmpty()) best.leftover else merged[last] + " " + best.leftover
            merged
        }

        val result = Flowed(slices, size)
        // When the memo reaches MEMO_LIMIT entries it is cleared whole rather than evicted one by
        // one. This keeps its memory bounded.
        if (memo.size >= MEMO_LIMIT) memo.clear()
        memo[key] = result
        return result
    }

    // share of the regions' total height that the slices fill at size
    fun fillRatio(slices: List<String>, boxes: List<Box>, size: Float): Float {
        var available = 0f
        var text = 0f
        boxes.forEachIndexed { i, box ->
            available += box.h
            // Each slice counts at most its box height, so overflow cannot push the ratio above 1.
            slices.getOrNull(i)?.let { if (it.isNotEmpty()) text += minOf(box.h, measure.height(it, size, box.w)) }
        }
        return if (available > 0f) text / available else 0f
    }

    private data class MemoKey(
        val text: String,
        val boxes: List<Box>,
        val weights: List<Int>,
        val top: Float,
        val bottom: Float = MINIMUM_FONT_SIZE,
        val glued: Int = 0,
    )

    // one slice per box at a given size, plus the text that found no room
    private class Pass(val slices: List<String>, val leftover: String)

    /**
     * A pass splits text into one slice per box, aiming each cut at the box's cumulative weight
     * share. The last box always aims at the text's end. A box too small for even one character
     * gets an empty slice, and the next box starts from the same offset.
     */
    private fun pass(text: String, boxes: List<Box>, weights: List<Int>, size: Float, glued: Int = 0): Pass {
        /**
         * An all-zero or empty weights list would divide by zero, so the total is at least 1.
         * Missing weights count as 0, which makes those boxes aim at the previous cut.
         */
        val total = weights.sum().coerceAtLeast(1)
        val ends = boundaries(text)
        val slices = ArrayList<String>(boxes.size)
        var start = 0
        var cum = 0L
        for ((i, box) in boxes.withIndex()) {
            cum += weights.getOrElse(i) { 0 }
            if (start >= text.length) {
                slices.add("")
                continue
            }
            val aim =
                if (i == boxes.lastIndex) text.length
                else keepGlued(text, bestCut(text, ends, (text.length.toLong() * cum / total).toInt(), start), start, glued)
            val candidate = text.substring(start, aim.coerceIn(start, text.length))
            if (candidate.isNotEmpty() && fits(candidate, size, box)) {
                slices.add(candidate.trim())
                start = aim
                continue
            }
            // the weighted share overfills the box: take the longest prefix that fits
            // and carry the rest over
            val held = keepGlued(text, longestFit(text, ends, start, size, box), start, glued)
            if (held <= start) {
                slices.add("")
                continue
            }
            slices.add(text.substring(start, held).trim())
            start = held
        }
        return Pass(slices, text.substring(start.coerceAtMost(text.length)).trim())
    }

    // a cut inside the last glued characters moves back to the whitespace before the word they
    // follow, so that word and the glued text stay in one slice; start when there is none
    private fun keepGlued(text: String, cut: Int, start: Int, glued: Int): Int {
        val tail = text.length - glued
        if (glued <= 0 || cut < tail || cut >= text.length) return cut
        for (k in (tail - 1) downTo (start + 1)) if (text[k - 1].isWhitespace()) return k
        return start
    }

    // offsets just after a sentence end: any terminator, plus the closing brackets
    // or quotes riding on it
    private fun boundaries(text: String): IntArray {
        val ends = ArrayList<Int>()
        var i = 0
        while (i < text.length) {
            if (text[i] in SENTENCE_ENDS) {
                var j = i + 1
                while (j < text.length && text[j] in SENTENCE_CLOSERS) j++
                ends.add(j)
                i = j
            } else i++
        }
        return ends.toIntArray()
    }

    // the best cut for the region that should end at `target`: a sentence boundary
    // if one lies within a slack scaled to the text, else whitespace within that
    // slack, else a line break at or before the target
    private fun bestCut(text: String, ends: IntArray, target: Int, start: Int): Int {
        val len = text.length
        val aim = target.coerceIn(start, len)
        // The slack is a fifth of the text, with at least 8 characters. For a 200-character text a
        // boundary up to 40 characters from the target is accepted.
        val slack = max(8, len / 5)
        var best = -1
        for (end in ends) {
            // Boundaries at or before start would give an empty or backward slice.
            if (end <= start) continue
            val d = abs(end - aim)
            if (d <= slack && (best < 0 || d < abs(best - aim))) best = end
        }
        if (best >= 0) return best
        // no boundary in reach: the whitespace closest to the target
        var d = 0
        while (d < slack) {
            for (c in intArrayOf(aim - d, aim + d)) {
                // Position start itself is excluded, so a cut always advances by at least one
                // character.
                if (c in (start + 1) until len && text[c].isWhitespace()) return c
            }
            d++
        }
        return lineBreak(text, aim, start)
    }

    // the longest prefix of text from start that fits the box, backed off to a
    // sentence end, whitespace or line break
    private fun longestFit(text: String, ends: IntArray, start: Int, size: Float, box: Box): Int {
        val len = text.length
        var low = start
        var high = len
        while (low < high) {
            // Rounding up the midpoint lets low advance when high is low + 1. Without it the loop
            // would not terminate.
            val mid = (low + high + 1) / 2
            if (fits(text.substring(start, mid), size, box)) low = mid else high = mid - 1
        }
        // Returning start tells pass that nothing fits, and pass gives this box an empty slice.
        if (low <= start) return start
        if (low >= len) return len
        var cut = -1
        // The last sentence end that still fits wins, so the kept prefix is as long as possible.
        for (end in ends) if (end in (start + 1)..low) cut = end
        if (cut >= 0) return cut
        // A cut at k falls just after a whitespace character, so the slice ends on a word gap.
        for (k in low downTo (start + 1)) if (text[k - 1].isWhitespace()) return k
        return lineBreak(text, low, start)
    }

    // the height of one unwrapped line of the probe text at size
    private fun probe(size: Float): Float =
        measure.height(PROBE, size, Float.POSITIVE_INFINITY)
}
