package com.bradania.mendeley.reading

import kotlin.math.max
import kotlin.math.min

/**
 * Rules for marking inline formulas inside prose paragraphs: finding
 * math runs in line text, grouping them into spans, and merging,
 * suppressing and clipping the span quads.
 */
object InlineMathRules {
    class Rect(val minX: Float, val minY: Float, val maxX: Float, val maxY: Float) {
        val width: Float get() = maxX - minX
        val height: Float get() = maxY - minY
        val area: Float get() = width * height
        /**
         * Edges that only touch yield a zero-size intersection, not null.
         */
        fun intersection(o: Rect): Rect? =
            Rect(max(minX, o.minX), max(minY, o.minY), min(maxX, o.maxX), min(maxY, o.maxY))
                .takeIf { !(it.maxX < it.minX) && !(it.maxY < it.minY) }

        companion object {
            /**
             * The orientation of the quad's corners is normalised, so minX ≤ maxX and minY ≤ maxY.
             */
            fun of(q: DocumentStructureEstimator.Quad) = Rect(
                min(q.left, q.right), min(q.top, q.bottom),
                max(q.left, q.right), max(q.top, q.bottom)
            )
        }
    }

    /** Characters that may stand between two math glyphs
     *  (operators, separators, brackets, spaces) when they connect
     *  them — bridged gaps are added to the covered span. */
    private val BRIDGE_CHARACTERS: Set<Char> =
        "0123456789()[]{}+-=*/^_|.,:;<>!'\u2032\u2033 \u00a0".toSet()
    const val MAX_BRIDGE = 3
    const val SMALL_SCRIPT_RATIO = 0.75f

    /** A detected math run within a line's text, with its quad. */
    data class Run(val textOffset: Int, val utf16Length: Int, val quad: DocumentStructureEstimator.Quad)

    /** Private-use or replacement-character scalars, which symbol fonts
     *  often extract into. */
    fun isSuspectScalar(value: Int): Boolean = value == 0xFFFD || value in 0xE000..0xF8FF

    private fun isMathish(isMathGlyph: BooleanArray, text: String, i: Int): Boolean =
        isMathGlyph[i] || isSuspectScalar(scalar(text, i))

    private fun scalar(text: String, i: Int): Int {
        return text[i].code
    }

    fun runRanges(text: String, isMathGlyph: BooleanArray, isSmallScript: BooleanArray): List<Pair<Int, Int>> {
        val n = text.length
        // Flag arrays whose length differs from the text yield no runs.
        if (n == 0 || isMathGlyph.size != n || isSmallScript.size != n) return emptyList()

        fun isBridge(i: Int) = BRIDGE_CHARACTERS.contains(text[i]) || DocumentStructureEstimator.MATH_SYMBOLS.contains(text[i])
        // Any Unicode space character or a tab blocks the small-script extension.
        fun isWhitespace(i: Int) = text[i] == '\t' || Character.isSpaceChar(text[i])

        val out = ArrayList<Pair<Int, Int>>()
        var i = 0
        while (i < n) {
            if (!isMathish(isMathGlyph, text, i)) { i++; continue }
            var end = i
            // Expand rightward over glyph + bridged units.
            var cursor = i + 1
            while (cursor < n) {
                if (isMathish(isMathGlyph, text, cursor)) { end = cursor; cursor++; continue }
                var bridgeEnd = cursor
                // Bridging stops after MAX_BRIDGE units and never consumes a math glyph, so the
                // loop ends either at the next glyph or on a non-bridge character.
                while (bridgeEnd < n && (bridgeEnd - cursor) < MAX_BRIDGE && !isMathish(isMathGlyph, text, bridgeEnd) && isBridge(bridgeEnd)) {
                    bridgeEnd++
                }
                // A bridge counts only when a math glyph follows it. For "x + y" with x and y as
                // math glyphs, the three units " + " are bridged and the span covers offsets 0..4.
                // "x + ab" with a prose letter after the space stops at x.
                if (bridgeEnd < n && bridgeEnd > cursor && (bridgeEnd - cursor) <= MAX_BRIDGE && isMathish(isMathGlyph, text, bridgeEnd)) {
                    end = bridgeEnd
                    cursor = bridgeEnd + 1
                } else break
            }
            var start = i
            // Small-script subscripts/superscripts ("2" in W2) extend the
            // adjacent span, except across whitespace (tab or any Unicode
            // space character).
            while (end + 1 < n && isSmallScript[end + 1] && !isWhitespace(end + 1)) end++
            while (start > 0 && isSmallScript[start - 1] && !isWhitespace(start - 1)) start--
            // Accept only spans well supported by math glyphs: two math
            // glyphs, one suspect scalar, or one glyph plus an explicit
            // operator. A lone detected letter remains italic prose.
            var glyphCount = 0; var suspectCount = 0; var operatorCount = 0
            for (k in start..end) {
                if (isMathish(isMathGlyph, text, k)) glyphCount++
                if (isSuspectScalar(scalar(text, k))) suspectCount++
                if (DocumentStructureEstimator.MATH_SYMBOLS.contains(text[k])) operatorCount++
            }
            val valid = glyphCount >= 2 || suspectCount >= 1 || (glyphCount >= 1 && operatorCount >= 1)
            if (valid) out += start to (end - start + 1)
            // Scanning resumes after the span even when it was rejected, so its units are never
            // rescanned as the start of another span.
            i = end + 1
        }
        return out
    }

    /** Clip a quad taller than MAX_HEIGHT_EM font sizes to a band of
     *  that height around the quad's vertical midpoint. */
    fun clippedInlineQuad(quad: DocumentStructureEstimator.Quad, fontSize: Float): DocumentStructureEstimator.Quad {
        val maxHeight = fontSize * 3f
        // Both orders of top and bottom are accepted. The returned quad always has top above
        // bottom.
        val top = max(quad.top, quad.bottom)
        val bottom = min(quad.top, quad.bottom)
        if (top - bottom <= maxHeight) return quad
        // With fontSize 10 and a quad from 50 to 100, the height of 50 exceeds 30. The centre is
        // 75, so the band becomes 60..90.
        val center = (top + bottom) / 2
        return DocumentStructureEstimator.Quad(
            quad.page, quad.left, center + maxHeight / 2,
            quad.right, center - maxHeight / 2
        )
    }

    /** A formula-only tail is a span when it contains no prose words
     *  and carries enough math font, a math symbol, or a suspect scalar. */
    fun tailIsInlineMath(text: String, mathFontRatio: Float): Boolean {
        // Any prose word rules the tail out, whatever its font evidence.
        if (DocumentStructureEstimator.proseWordCount(text) != 0) return false
        if (mathFontRatio >= TAIL_MATH_FONT_RATIO) return true
        // Without font evidence, fall back to math symbols or suspect
        // scalars in the text itself.
        if (text.any { DocumentStructureEstimator.MATH_SYMBOLS.contains(it) }) return true
        return text.any { isSuspectScalar(it.code) }
    }

    /** Minimum math-font fraction for a formula-only tail. */
    const val TAIL_MATH_FONT_RATIO = 0.2f

    data class Span(
        val blockTextOffset: Int,
        val utf16Length: Int,
        val quad: DocumentStructureEstimator.Quad,
        /** Body font size near the span. */
        val fontSize: Float,
        /** Set when the span's quad is mostly covered by a larger span
         *  on the same page, whose quad then includes this one. */
        val suppressed: Boolean = false,
    )

    fun spans(
        buffer: List<DocumentStructureEstimator.Line>,
        joined: JoinedLines
    ): List<Span>? {
        val bodySize = dominantFontSize(buffer)
        val result = ArrayList<Span>()
        for ((index, line) in buffer.withIndex()) {
            val lineOffset = joined.offsets[index]
            val lineLength = joined.lineTexts[index].length
            // With no dominant size (empty weights or zero), each line anchors on its own font
            // size.
            val anchor = if (bodySize > 0f) bodySize else line.fontSize
            if (line.isInlineTail && tailIsInlineMath(line.text, line.mathFontRatio)) {
                result += Span(lineOffset, lineLength, clippedInlineQuad(lineQuad(line), line.fontSize), anchor)
                continue
            }
            for (run in line.mathRuns) {
                // Runs reaching past the line's joined text are dropped rather than clipped.
                if (run.textOffset + run.utf16Length <= lineLength) {
                    result += Span(lineOffset + run.textOffset, run.utf16Length, run.quad, anchor)
                }
            }
        }
        val consolidated = consolidate(result)
        /**
         * Callers receive null rather than an empty list when no span survives.
         */
        return consolidated.ifEmpty { null }
    }

    /**
     * Quad pages are one greater than the line's pageIndex.
     */
    private fun lineQuad(line: DocumentStructureEstimator.Line) = DocumentStructureEstimator.Quad(
        line.pageIndex + 1, line.left, line.top, line.right, line.bottom
    )

    /** The paragraph's most common body size. Empty → 0. */
    private fun dominantFontSize(lines: List<DocumentStructureEstimator.Line>): Float {
        val weight = HashMap<Float, Int>()
        for (line in lines) {
            // Weight by text bulk so a display formula's glyph heights
            // do not set the anchor.
            weight.merge(line.fontSize, maxOf(line.text.length, 1)) { a, b -> a + b }
        }
        return weight.maxByOrNull { it.value }?.key ?: 0f
    }

    /** Merges adjacent spans of the same formula, suppresses spans
     *  mostly covered by a larger one, and clips the surviving quads.
     *  - MERGE_GAP: largest UTF-16 gap between spans that may merge.
     *  - SUPPRESS_COVER_RATIO: share of a span's area that a larger
     *    span must cover to suppress it. */
    fun consolidate(spans: List<Span>): List<Span> {
        // Zero or one span is returned unchanged, without clipping.
        if (spans.size <= 1) return spans
        // sortedBy is stable, so spans at equal offsets keep their input order.
        val sorted = spans.sortedBy { it.blockTextOffset }
        // Merge: text-adjacent spans on the same page that also touch
        // geometrically become one span carrying the union of the quads.
        val merged = ArrayList<Span>()
        for (span in sorted) {
            val last = merged.lastOrNull()
            // A suppressed span in the input never absorbs later spans.
            val adjacent = last != null && !last.suppressed &&
                    span.blockTextOffset - (last.blockTextOffset + last.utf16Length) <= MERGE_GAP &&
                    span.quad.page == last.quad.page
            if (adjacent && last != null) {
                // Vertically overlapping and at most one font size apart.
                val a = Rect.of(last.quad)
                val b = Rect.of(span.quad)
                // Strictly positive overlap is required, so quads that only share an edge do not
                // merge.
                val verticallyAligned = min(a.maxY, b.maxY) - max(a.minY, b.minY) > 0f
                // A negative value means the quads overlap horizontally.
                val horizontalGap = max(b.minX - a.maxX, a.minX - b.maxX)
                if (verticallyAligned && horizontalGap <= max(last.fontSize, span.fontSize)) {
                    merged[merged.lastIndex] = last.copy(
                        utf16Length = span.blockTextOffset + span.utf16Length - last.blockTextOffset,
                        quad = union(last.quad, span.quad)
                    )
                    continue
                }
            }
            merged += span
        }
        // Suppress: a span mostly inside a larger span on the same page
        // is marked suppressed, and the container's quad is extended to
        // include it.
        for (i in merged.indices) {
            val r = Rect.of(merged[i].quad)
            // A zero-width or zero-height quad is never suppressed. Its zero area would otherwise
            // be "covered" by any intersecting span.
            if (!(r.width > 0f) || !(r.height > 0f)) continue
            for (j in merged.indices) {
                if (j == i || merged[j].suppressed || merged[j].quad.page != merged[i].quad.page) continue
                val o = Rect.of(merged[j].quad)
                val cover = r.intersection(o) ?: continue
                // The strict area test means two spans of equal area never suppress each other, so
                // mutual suppression cannot occur.
                if (cover.area >= InlineMathRules.SUPPRESS_COVER_RATIO * r.area && r.area < o.area) {
                    merged[i] = merged[i].copy(suppressed = true)
                    // The container grows to include the suppressed quad, which can change the
                    // cover ratios for later spans in this loop.
                    merged[j] = merged[j].copy(quad = union(merged[j].quad, merged[i].quad))
                    // Only the first qualifying container absorbs the span.
                    break
                }
                }
            }
        // Clip each surviving quad's vertical extent to a band around its
        // center. Suppressed spans keep their quads.
        for (i in merged.indices) {
            if (!merged[i].suppressed) {
                merged[i] = merged[i].copy(quad = clippedInlineQuad(merged[i].quad, merged[i].fontSize))
            }
        }
        return merged
    }

    private fun union(a: DocumentStructureEstimator.Quad, b: DocumentStructureEstimator.Quad): DocumentStructureEstimator.Quad {
        val ra = Rect.of(a); val rb = Rect.of(b)
        // Quads are stored with top as the larger Y and bottom as the smaller. The union keeps the
        // page of a.
        return DocumentStructureEstimator.Quad(
            a.page, min(ra.minX, rb.minX), max(ra.maxY, rb.maxY),
            max(ra.maxX, rb.maxX), min(ra.minY, rb.minY)
        )
    }

    /** Maximum span height, in font sizes, before a quad is clipped. */
    const val MAX_HEIGHT_EM = 3f
    const val MERGE_GAP = 1
    const val SUPPRESS_COVER_RATIO = 0.7f
}
