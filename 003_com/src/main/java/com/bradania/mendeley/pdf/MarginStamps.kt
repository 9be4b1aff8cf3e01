/*
 * Decides which page-text characters belong to vertical stamps along the margin, and cuts
 * selections around them. mask sorts run rects into vertical candidates and ordinary text rects,
 * then marks glyphs whose centres fall in text rects as owned by the body. It masks the unowned
 * glyphs of each vertical run whose letters are mostly non-CJK, and finally spreads the mask over
 * adjoining zero-area glyphs. keptRuns and selectedRuns split index ranges into the stretches that
 * BitSet leaves clear. Rects and boxes are flat float arrays, four values per entry.
 */
package com.bradania.mendeley.pdf

import com.bradania.mendeley.text.CjkText
import java.util.BitSet
import kotlin.math.abs

/**
 * Finds margin stamps: text runs set vertically along the page edge.
 *
 * Only a run's shape and the letters in it decide:
 *   * Latin rotated stamp → glyphs lying on their sides along the run.
 *     Masked.
 *   * CJK vertical column → vertical writing, read like page text. Kept.
 *   * A horizontal run of any glyph is never a candidate and stays.
 */
object MarginStamps {

    /** A run is stamp-shaped when it is at least this much taller than
     *  it is wide, and reaches this tall. */
    const val VERTICAL_ASPECT = 3f
    /**
     * A 10 by 30 point run has the aspect but falls short of this height, so it stays.
     */
    const val MIN_HEIGHT = 48f
    /** Slack in points around a run's rect when testing whether a glyph
     *  center lies inside it. */
    private const val SLACK = 1f
    /** Share of CJK among a run's letters at or above which the run is
     *  vertical writing rather than a stamp. */
    const val MAX_CJK_SHARE = 0.5f

    /**
     * Example: a 10 by 60 run passes (60 ≥ 30 and 60 ≥ 48), while a 20 by 50 run fails the aspect
     * test.
     */
    fun isVerticalRun(width: Float, height: Float): Boolean =
        height >= width * VERTICAL_ASPECT && height >= MIN_HEIGHT

    /** True when [text] has letters and fewer than [MAX_CJK_SHARE] of
     *  them are CJK. */
    fun isStampText(text: CharSequence): Boolean {
        // Example: with 4 letters of which 2 are CJK, 2 is not below 2, so this is false and
        // isVerticalWriting is true. The two checks never both hold.
        val (letters, cjk) = letters(text)
        // Text with no letters, such as digits or punctuation only, is neither stamp text nor
        // vertical writing.
        return letters > 0 && cjk < letters * MAX_CJK_SHARE
    }

    /** True when [text] has letters and at least [MAX_CJK_SHARE] of
     *  them are CJK. */
    fun isVerticalWriting(text: CharSequence): Boolean {
        val (letters, cjk) = letters(text)
        return letters > 0 && cjk >= letters * MAX_CJK_SHARE
    }

    /**
     * Returns the count of alphabetic code points and how many of them are CJK. Digits, spaces and
     * punctuation count toward neither.
     */
    private fun letters(text: CharSequence): Pair<Int, Int> {
        var letters = 0
        var cjk = 0
        var i = 0
        while (i < text.length) {
            // Step by code point so a supplementary CJK character counts as one letter, not two
            // surrogates.
            val cp = Character.codePointAt(text, i)
            if (Character.isAlphabetic(cp)) {
                letters++
                if (CjkText.isCjk(cp)) cjk++
            }
            i += Character.charCount(cp)
        }
        return letters to cjk
    }

    /**
     * Whether any rect in [rects] is shaped like a vertical run.
     * Geometry only, so it needs no text.
     */
    fun hasVerticalRun(rects: FloatArray): Boolean =
        (0 until rects.size / 4).any {
            // Integer division reads whole four-float entries, so a trailing partial entry is
            // ignored.
            isVerticalRun(width = dx(rects, it), height = dy(rects, it))
        }

    /**
     * The stamp runs as a mask over page-text indices.
     *
     * [text] is only asked for the glyphs of candidate vertical runs.
     */
    fun mask(
        rects: FloatArray,
        boxes: FloatArray,
        text: (IntRange) -> String,
    ): BitSet {
        val mask = BitSet()

        val vertical = ArrayList<Int>()
        val kept = ArrayList<Int>()
        // Each rect is classed at most once, and the vertical shape wins when both tests would
        // pass.
        for (r in 0 until rects.size / 4) {
            val w = dx(rects, r)
            val h = dy(rects, r)
            when {
                isVerticalRun(width = w, height = h) -> vertical += r
                // A rect that is neither vertical nor text-shaped is ignored and owns no glyphs.
                ReadingLineMerger.isTextRect(width = w, height = h) -> kept += r
            }
        }
        // With no vertical candidate the text callback is never called.
        if (vertical.isEmpty()) return mask

        // A glyph whose center lies in a kept text rect belongs to the
        // body and is never masked.
        val owned = BooleanArray(boxes.size / 4)
        // A glyph's centre is the midpoint of its box. Zero-area boxes are skipped here and
        // handled by the last pass.
        for (g in owned.indices) {
            if (!hasArea(boxes, g)) continue
            val cx = (boxes[g * 4] + boxes[g * 4 + 2]) / 2
            val cy = (boxes[g * 4 + 1] + boxes[g * 4 + 3]) / 2
            owned[g] = kept.any { contains(rects, it, cx, cy) }
        }

        for (run in vertical) {
            val glyphs = owned.indices.filter {
                // A glyph inside both a kept rect and a vertical run stays with the body.
                hasArea(boxes, it) && !owned[it] && contains(rects, run, (boxes[it * 4] + boxes[it * 4 + 2]) / 2, (boxes[it * 4 + 1] + boxes[it * 4 + 3]) / 2)
            }
            // Each run is judged on its own letters, so a CJK column beside a Latin stamp keeps
            // its glyphs.
            if (glyphs.isNotEmpty() && isStampText(textOf(glyphs, text))) {
                // The mask uses the same indices the text callback receives.
                glyphs.forEach(mask::set)
            }
        }
        // With nothing masked, the zero-area pass has nothing to attach to.
        if (mask.isEmpty()) return mask

        // Zero-area glyphs (such as spaces) next to a masked glyph are
        // masked with it; they never start a masked run on their own.
        var i = 0
        // Example: with glyphs 3 and 4 zero-area and glyph 5 masked, indices 3 through 4 are set.
        // If neither neighbour were masked, they would stay clear.
        while (i < owned.size) {
            if (hasArea(boxes, i)) { i++; continue }
            var j = i
            // Extend over the whole block of zero-area glyphs so it is masked or kept as one.
            while (j < owned.size && !hasArea(boxes, j)) j++
            if ((i > 0 && mask[i - 1]) || (j < owned.size && mask[j])) mask.set(i, j)
            i = j
        }
        return mask
    }

    /**
     * The maximal sub-ranges of [range] that [mask] keeps, as
     * page-text indices.
     */
    fun keptRuns(range: IntRange, mask: BitSet?): List<IntRange> {
        if (range.isEmpty()) return emptyList()
        // No masked index inside the range: keep it whole.
        if (mask == null || mask.isEmpty || mask.nextSetBit(range.first).let { it < 0 || it > range.last }) {
            return listOf(range)
        }
        val runs = ArrayList<IntRange>()
        var i = range.first
        while (i <= range.last) {
            // Skip masked indices to the next kept one; past the range end there is nothing left
            // to keep.
            val kept = mask.nextClearBit(i)
            if (kept > range.last) break
            // A set bit past the range end also clamps the run to the range end.
            val stamp = mask.nextSetBit(kept)
            // A negative result means no set bit follows, so the run reaches the range end.
            val end = if (stamp in 0..range.last + 1) stamp else range.last + 1
            // Example: range 0..9 with indices 3..4 masked yields 0..2, then 5..9.
            runs += kept until end
            i = end
        }
        return runs
    }

    /**
     * [keptRuns] across several spans. Falls back to [ranges] when
     * nothing survives the cut.
     */
    fun selectedRuns(ranges: List<IntRange>, mask: BitSet?): List<IntRange> {
        val out = ArrayList<IntRange>()
        for (range in ranges) out += keptRuns(range, mask)
        // A span masked entirely still yields its full range rather than no selection.
        return out.ifEmpty { ranges }
    }

    /**
     * A single-range form with the same fallback: a fully masked range comes back as itself.
     */
    fun selectedRuns(range: IntRange, mask: BitSet?): List<IntRange> =
        selectedRuns(listOf(range), mask)

    /**
     * Expects ascending, non-empty indices. Each contiguous stretch is fetched as one range.
     */
    private fun textOf(indices: List<Int>, text: (IntRange) -> String): String {
        // Fetch the text once per maximal contiguous run of indices.
        val sb = StringBuilder()
        var start = indices[0]
        var last = indices[0]
        // Running one past the end with -1 as a sentinel flushes the final run.
        for (k in 1..indices.size) {
            val g = indices.getOrElse(k) { -1 }
            // Example: indices 2, 3, 7 call text(2..3) and then text(7..7), the sentinel forcing
            // the last call.
            if (g != last + 1) {
                sb.append(text(start..last))
                start = g
            }
            last = g
        }
        return sb.toString()
    }

    /**
     * The absolute value makes widths and heights independent of corner order in the array.
     */
    private fun dx(rects: FloatArray, r: Int) = abs(rects[r * 4 + 2] - rects[r * 4])
    private fun dy(rects: FloatArray, r: Int) = abs(rects[r * 4 + 1] - rects[r * 4 + 3])

    /**
     * SLACK widens each side by one point, so a centre just outside an edge still counts.
     */
    private fun contains(rects: FloatArray, r: Int, x: Float, y: Float): Boolean {
        val left = minOf(rects[r * 4], rects[r * 4 + 2])
        val right = maxOf(rects[r * 4], rects[r * 4 + 2])
        val bottom = minOf(rects[r * 4 + 1], rects[r * 4 + 3])
        val top = maxOf(rects[r * 4 + 1], rects[r * 4 + 3])
        // Rects may list their corners in either order, so bounds are normalized first.
        return x in left - SLACK..right + SLACK && y in bottom - SLACK..top + SLACK
    }

    /**
     * A box whose third value does not exceed its first, or whose fourth does not exceed its
     * second, counts as zero-area.
     */
    private fun hasArea(boxes: FloatArray, i: Int) =
        boxes[i * 4 + 2] > boxes[i * 4] && boxes[i * 4 + 3] > boxes[i * 4 + 1]
}
