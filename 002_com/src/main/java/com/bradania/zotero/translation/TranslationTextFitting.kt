package com.bradania.zotero.translation

import java.text.BreakIterator
import java.util.Locale
import kotlin.math.abs
import com.bradania.mendeley.translation.OverlayTextMeasure
import com.bradania.mendeley.translation.TranslationText
import com.bradania.mendeley.translation.PdfRect

/**
 * Sizes translated text into the boxes of its source region so it fits the original geometry.
 *
 * Every sizing decision is made by MEASURING with the exact metric the overlay draws with
 * ([OverlayTextMeasure]), so the preview and the saved document agree.
 *
 * Per-column flow. When a line of source text is split into column segments, ONE translation for
 * the whole line is PARTITIONED by column, each column's text having to fit only its OWN box. A
 * column may end up EMPTY when text runs out; an empty column is skipped at draw time, never padded.
 */
class TranslationTextFitting(private val measure: OverlayTextMeasure) {
    /** One column's usable extent for the current band. */
    data class Box(val w: Float, val h: Float)

    data class Flowed(val slices: List<String>, val fontSize: Float)

    private val flowCache = HashMap<MemoKey, Flowed>()

    /**
     * Largest font size in `[MINIMUM_FONT_SIZE, maximum]` whose single probe line still
     * fits within [lineHeight]; [MINIMUM_FONT_SIZE] when even that is too tall.
     */
    fun largestSize(lineHeight: Float, maximum: Float = MAXIMUM_FONT_SIZE): Float {
        val threshold = lineHeight
        if (probeHeight(MINIMUM_FONT_SIZE) > threshold) return MINIMUM_FONT_SIZE
        var low = MINIMUM_FONT_SIZE
        var high = maximum
        var best = MINIMUM_FONT_SIZE
        /**
         * Returns the maximum at once when it already fits. Otherwise the search narrows to within
         * STEP, and best stays a size that fitted or the minimum.
         */
        if (probeHeight(high) <= threshold) return high
        while (high - low > STEP) {
            val mid = (low + high) / 2f
            if (probeHeight(mid) <= threshold) {
                best = mid
                low = mid
            } else {
                high = mid
            }
        }
        return best
    }

    /** True iff `text` at `size`, wrapped into a column of `box.w`, is at most `box.h` tall. */
    fun fits(text: String, size: Float, box: Box): Boolean =
        box.w > MINIMUM_USABLE_SIDE && box.h > MINIMUM_USABLE_SIDE &&
            measure.height(text, size, box.w) <= box.h + FIT_TOLERANCE

    /**
     * Split [text] across the columns (in READING ORDER) so that each column's text fits THAT
     * column's own box; the emitted size is the LARGEST (<= [ceiling]) at which all of the text is
     * placed. A column that cannot take its proportional share takes the longest part that fits, and
     * the rest moves on to the next column.
     *
     * Each split prefers the nearest sentence boundary, then a nearby word break, then a line break
     * from [BreakIterator]. `ownEnd` (translated length - [glued]) is the line's OWN share: no
     * column cut before the last column may pass it. Emptiness is possible: the caller drops blank
     * columns at draw time, never pads one.
     */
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
            // One empty slice per box, so callers can always index slices by column.
            return Flowed(List(boxes.size) { "" }, MINIMUM_FONT_SIZE)
        }
        val top = ceiling.coerceIn(MINIMUM_FONT_SIZE, maximum.coerceAtLeast(MINIMUM_FONT_SIZE))
        // Clamped to at least 1, so a glued length equal to or longer than the text still leaves
        // the line a share of one character and ownEnd - 1 stays a valid index.
        val ownEnd = (cleaned.length - glued).coerceIn(1, cleaned.length)
        val key = MemoKey(cleaned, boxes, weights, top, floor, ownEnd)
        flowCache[key]?.let { return it }
        // A column that can't reach even the floor size is SKIPPED -- unless no column can, in which
        // case all of them stay open.
        val usable = boxes.map { floor <= MINIMUM_FONT_SIZE || fits("あA", floor, it) }
        val open = if (usable.any { it }) usable else List(boxes.size) { true }
        val at = { size: Float -> pass(cleaned, boxes, weights, size, open, ownEnd) }

        // Largest size that places all of the text; if that leaves an open column empty, look for
        // the largest size between the floor and it that places everything and fills every open column.
        val sized = largestWhere(top, MINIMUM_FONT_SIZE, at) { it.leftover.isEmpty() }
            ?: (at(MINIMUM_FONT_SIZE) to MINIMUM_FONT_SIZE)
        var best = sized.first
        var size = sized.second
        // The rescue search runs only when there is room below the chosen size. It keeps the
        // result found above when no smaller size both places everything and leaves no open column
        // empty.
        if (size > floor && best.rescued(open)) {
            largestWhere(size, floor, at) { it.leftover.isEmpty() && !it.rescued(open) }
                ?.let { (rescue, rescueSize) -> best = rescue; size = rescueSize }
        }
        val out = if (best.leftover.isEmpty()) {
            best.slices
        } else {
            // The text couldn't all fit: the remainder overflows into the LAST open column, where the
            // draw clamps it to the region, rather than vanishing.
            best.slices.toMutableList().also { fill ->
                val last = open.lastIndexOf(true)
                // The last open column always exists here: open has at least one true entry
                // whenever boxes is non-empty.
                fill[last] = if (fill[last].isEmpty()) best.leftover else "${fill[last]} ${best.leftover}"
            }
        }
        return Flowed(out, size).also {
            // The memo is cleared wholesale once it holds FLOW_MEMO_LIMIT entries, so memory stays
            // bounded. The cost is that every later flow measures again.
            if (flowCache.size >= FLOW_MEMO_LIMIT) flowCache.clear()
            flowCache[key] = it
        }
    }

    /**
     * Share of the total box height covered by the non-empty slices at this size. Each slice's
     * height is capped at its own box, so an overflowing column counts as full, never more.
     * Missing slices count as empty, and the result is 0 when no height is offered.
     */
    fun fillRatio(slices: List<String>, boxes: List<Box>, size: Float): Float {
        var offered = 0f
        var used = 0f
        for ((index, box) in boxes.withIndex()) {
            offered += box.h
            val slice = slices.getOrNull(index) ?: ""
            if (slice.isNotEmpty()) used += minOf(box.h, measure.height(slice, size, box.w))
        }
        return if (offered > 0f) used / offered else 0f
    }

    /**
     * Largest size in `[lo, hi]` where `holds(at(size))`, by bisection down to [STEP]. `hi` itself
     * is probed first so the common case costs one measurement.
     */
    private fun <P> largestWhere(
        hi: Float,
        lo: Float,
        at: (Float) -> P,
        holds: (P) -> Boolean,
    ): Pair<P, Float>? {
        var low = lo
        var high = hi
        // When hi already holds, it is returned without bisecting. Otherwise lo itself is never
        // probed, so null means no probed size held.
        at(high).let { probed -> if (holds(probed)) return probed to high }
        var best: Pair<P, Float>? = null
        while (high - low > STEP) {
            val mid = (low + high) / 2f
            val probed = at(mid)
            if (holds(probed)) {
                best = probed to mid
                low = mid
            } else {
                high = mid
            }
        }
        return best
    }

    /**
     * One greedy partition pass at a single size (see [flow]): walks column by column, aiming each cut
     * at the column's cumulative weighted share of the text, snapped by [bestCut] -- or, when that
     * doesn't fit, taking the longest fit. A column that fits nothing is left empty and its text pushed on.
     */
    private fun pass(
        text: String,
        boxes: List<Box>,
        weights: List<Int>,
        size: Float,
        open: List<Boolean>,
        ownEnd: Int,
    ): Pass {
        val total = weights.sum().coerceAtLeast(1)
        val ends = boundaries(text)
        // The absorbing column: the last one that can take text at all.
        val last = open.lastIndexOf(true)
        val slices = ArrayList<String>(boxes.size)
        var cursor = 0
        var before = 0L
        for ((index, box) in boxes.withIndex()) {
            before += weights.getOrNull(index) ?: 0
            // A column is skipped once the text is used up or when it is closed. Its weight still
            // counts in before, so the later shares stay proportional.
            if (cursor >= text.length || !open[index]) {
                slices += ""
                continue
            }
            // Every column but the absorber aims at its cumulative proportional share of the text;
            // only the absorber runs to the end.
            val aim = if (index == last) text.length else {
                // Long arithmetic, because before is a Long, so the product cannot overflow.
                // Example: 120 characters, weights [3, 1] and the first column give 120 * 3 / 4 =
                // 90.
                val share = (text.length * before / total).toInt()
                bestCut(text, ends, share, cursor, ownEnd)
            }
            val slice = text.substring(cursor, aim.coerceIn(cursor, text.length))
            if (slice.isNotEmpty() && fits(slice, size, box)) {
                slices += slice.trim()
                cursor = aim
                continue
            }
            // The proportional cut didn't fit this column: take as much as the measure allows.
            val held = longestFit(text, ends, cursor, size, box, ownEnd)
            // Nothing fits here, so the column stays empty and the cursor stays put, and the next
            // column starts at the same point.
            if (held <= cursor) { slices += ""; continue }
            slices += text.substring(cursor, held).trim()
            cursor = held
        }
        return Pass(slices, text.substring(cursor.coerceAtMost(text.length)).trim())
    }

    /** Indices just past each sentence terminator (`。．.!?！？`, plus trailing closing quotes/brackets). */
    private fun boundaries(text: String): IntArray {
        val out = ArrayList<Int>()
        var i = 0
        while (i < text.length) {
            if (text[i] in SENTENCE_ENDS) {
                var end = i + 1
                // Closers are taken into the boundary, so a quote or bracket after a full stop
                // stays with its sentence.
                while (end < text.length && text[end] in SENTENCE_CLOSERS) end++
                out += end
                i = end
            } else i++
        }
        return IntArray(out.size) { out[it] }
    }

    /**
     * The column cut near the proportional `target`: the NEAREST sentence boundary within reach if it
     * lies before `ownEnd`, else the nearest whitespace within reach in `(start, ownEnd)`, else a line
     * break at or before the aim.
     */
    private fun bestCut(text: String, ends: IntArray, target: Int, start: Int, ownEnd: Int): Int {
        val len = text.length
        val aim = target.coerceIn(start, len)
        // The reach is at least 8 characters, else a fifth of the text. For 100 characters it is
        // 20.
        val radius = maxOf(8, len / 5)
        var near = -1
        for (end in ends) {
            if (end <= start) continue
            if (abs(end - aim) <= radius && (near < 0 || abs(end - aim) < abs(near - aim))) near = end
        }
        // A sentence boundary at or past ownEnd is rejected, so a column cut before the last never
        // lands in the glued tail.
        if (near >= 0 && near < ownEnd) return near
        for (off in 0 until radius) {
            for (c in intArrayOf(aim - off, aim + off)) {
                // The whitespace must lie strictly after start and strictly before ownEnd, so no
                // cut is empty and none reaches into the glued tail.
                if (c in (start + 1)..<ownEnd && text[c].isWhitespace()) return c
            }
        }
        // An aim past the line's own share breaks just inside it instead.
        val share = if (aim >= ownEnd && ownEnd < len) ownEnd - 1 else aim
        return lineBreak(text, share, start)
    }

    /** Longest prefix of `[start, len)` that fits `box`, by bisection, snapped to a break in reach. */
    private fun longestFit(text: String, ends: IntArray, start: Int, size: Float, box: Box, ownEnd: Int): Int {
        val len = text.length
        var low = start
        var high = len
        while (low < high) {
            // Rounds up so that low always advances. With low = mid this keeps the loop from
            // stalling when high = low + 1.
            val mid = (low + high + 1) / 2
            if (fits(text.substring(start, mid), size, box)) low = mid else high = mid - 1
        }
        if (low <= start) return start
        if (low >= len) return len
        // Never consume the glue while the line's own share is still pending (see [bestCut]).
        val idx = minOf(low, ownEnd - 1)
        if (idx <= start) return start
        // Prefer a sentence break within reach; else a word break; else a line break.
        var lastEnd = -1
        for (end in ends) if (end in (start + 1)..idx) lastEnd = end
        if (lastEnd >= 0) return lastEnd
        // Returns the index just past the whitespace, so the space stays with this column and is
        // trimmed off.
        for (p in idx downTo (start + 1)) if (text[p - 1].isWhitespace()) return p
        return lineBreak(text, idx, start)
    }

    private fun probeHeight(size: Float): Float =
        measure.height(PROBE, size, Float.POSITIVE_INFINITY)

    private class Pass(val slices: List<String>, val leftover: String)

    /** True when a column that can take text was left empty. */
    private fun Pass.rescued(open: List<Boolean>): Boolean =
        slices.indices.any { open[it] && slices[it].isEmpty() }

    private data class MemoKey(
        val text: String,
        val boxes: List<Box>,
        val weights: List<Int>,
        val top: Float,
        val floor: Float,
        val ownEnd: Int,
    )

    companion object {
        const val MINIMUM_FONT_SIZE = 5f
        const val MAXIMUM_FONT_SIZE = 17f
        /** Sample text measured by [largestSize] and the column check in [flow]. */
        private const val PROBE = "あA"
        /** Bisection step when searching the largest font size. */
        private const val STEP = 0.5f

        /** Slack on the fit test: glyph-raster rounding must not flip a line across the band. */
        const val FIT_TOLERANCE = 0.5f

        /** A box thinner than this on either side can't hold a line; never offer it. */
        const val MINIMUM_USABLE_SIDE = 4f

        /** Bound on the flow memo, cleared wholesale past it. */
        private const val FLOW_MEMO_LIMIT = 2048
        /**
         * Sentence terminators the line flow snaps to for a clean per-column break: the CJK full
         * stop `。`, the fullwidth full stop `．`, ASCII `.`, and the exclamation/question marks.
         */
        private const val SENTENCE_ENDS = "。．.!?！？"
        /** Closing brackets and quotes that may follow a terminator within the same sentence boundary. */
        private const val SENTENCE_CLOSERS = ")]」』”’）"
        private val THAI = Locale.forLanguageTag("th")

        /**
         * The patch rect is OUTSET one point past [region] on each side so the patch covers the faint
         * border just outside the glyph ink.
         */
        const val PATCH_OUTSET = 1f

        /**
         * A negative inset grows the region by PATCH_OUTSET on every side.
         */
        fun patchRect(region: PdfRect): PdfRect = region.insetBy(-PATCH_OUTSET, -PATCH_OUTSET)

        /** Vertical padding taken off a region's height for its usable text box. */
        const val PADDING = 2f

        /** Usable text box for flowing into [rect]. */
        fun usableBox(rect: PdfRect): Box = Box(
            w = (rect.width - MINIMUM_USABLE_SIDE).coerceAtLeast(0f),
            h = (rect.height - PADDING).coerceAtLeast(0f),
        )

        /** Upper bound for [spreadMultiple]. */
        const val MAXIMUM_LINE_HEIGHT_MULTIPLE = 1.6f

        /**
         * The line-height multiple to apply to a translation occupying [natural] points whose
         * region is [regionHeight] tall. 1 unless [regionHeight] is larger: spacing never compresses
         * text. Capped at [MAXIMUM_LINE_HEIGHT_MULTIPLE].
         */
        fun spreadMultiple(natural: Float, regionHeight: Float): Float = when {
            // 0.98 leaves a 2% margin under the region. Example: natural 10 and region 20 give
            // min(1.96, 1.6) = 1.6.
            natural > 0f && regionHeight > natural -> minOf(regionHeight * 0.98f / natural, MAXIMUM_LINE_HEIGHT_MULTIPLE)
            else -> 1f
        }

        /**
         * A line break in `(start, index]`, using Thai line-breaking rules when the text contains Thai;
         * falls back to the grapheme start at [index], never before [start].
         */
        fun lineBreak(text: String, index: Int, start: Int): Int {
            // Index values at or before start, or at or past the end, come back unchanged.
            if (index <= start || index >= text.length) return index
            // Thai rules apply when any character falls in the Thai block, U+0E00 to U+0E7F.
            val th = text.any { it.code in 0x0E00..0x0E7F }
            val it = BreakIterator.getLineInstance(if (th) THAI else Locale.ROOT)
            it.setText(text)
            val b = if (it.isBoundary(index)) index else it.preceding(index)
            // If the preceding boundary is not past start, the cut falls back to the grapheme
            // start at index, floored at start. It can therefore equal start, and the caller
            // treats that as an empty column.
            return if (b > start) b else maxOf(start, TranslationText.graphemeStart(text, index))
        }
    }
}
