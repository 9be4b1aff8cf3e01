package com.bradania.mendeley.pdf

import android.graphics.RectF
import com.bradania.mendeley.reading.DocumentStructureEstimator
import com.bradania.mendeley.reading.InlineMathRules
import com.bradania.mendeley.reading.keyWithLargestValue
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * A [ReadingLineSource] over the per-character styles and line rects that
 * [PdfiumProbe] collected. Each line's text is stitched together from the
 * glyphs whose centers fall inside its rect.
 */
class ProbeLineSource(
    private val styles: PdfiumProbe.CharStyles,
    private val rectValues: FloatArray,
) : ReadingLineSource {

    private val count = styles.count

    /** Glyph centers, indexed by character; set only for glyphs that show. */
    private val glyphCenterX = FloatArray(count)
    private val glyphCenterY = FloatArray(count)

    /** Text that replaces a character's own code; empty hides it. See [readTexMathCodes]. */
    private val readAs = arrayOfNulls<String>(count)

    /** Indices of showing glyphs, ordered by center y. */
    private val glyphsByCenterY: IntArray
    private val sortedCenterY: FloatArray

    init {
        readTexMathCodes()
        val usable = ArrayList<Int>(count)
        for (i in 0 until count) {
            val code = styles.unicode(i)
            // A math read of "" hides the glyph even when its code would show; a non-empty read
            // shows it even for a control code.
            val hasGlyph = readAs[i]?.isNotEmpty() ?: (code > 32 && code != 0xFFFE)
            if (!hasGlyph) continue
            // Glyphs with no positive extent on both axes are dropped, so they never count as
            // inside any line rect.
            if (!(styles.right(i) > styles.left(i) && styles.top(i) > styles.bottom(i))) continue
            glyphCenterX[i] = (styles.left(i) + styles.right(i)) / 2
            glyphCenterY[i] = (styles.top(i) + styles.bottom(i)) / 2
            usable += i
        }
        // Sorting by center y lets glyphsInside binary-search the vertical band rather than scan
        // every glyph.
        usable.sortBy { glyphCenterY[it] }
        glyphsByCenterY = usable.toIntArray()
        sortedCenterY = FloatArray(glyphsByCenterY.size) { glyphCenterY[glyphsByCenterY[it]] }
    }

    /**
     * Gives stand-in glyphs of TeX math fonts the text their code has in that
     * font's encoding, and folds the OMS negation and maps-to marks into the
     * neighbouring glyph they belong to.
     */
    private fun readTexMathCodes() {
        var arraySlots: MutableList<Int>? = null
        for (i in 0 until count) {
            if (!styles.isStandIn(i)) continue
            val encoding = TexMathCodes.encodingOf(styles.fontName(i)) ?: continue
            val code = styles.unicode(i)
            val mapped = TexMathCodes.text(encoding, code) ?: continue
            readAs[i] = mapped
            if (encoding == TexMathCodes.Encoding.OMS && (code == 54 || code == 55)) {
                (arraySlots ?: ArrayList<Int>().also { arraySlots = it }) += i
            }
        }
        // OMS slot 54 is a negation slash and 55 a maps-to stem: the mark
        // itself is hidden and its neighbour reads as the combined symbol.
        for (i in arraySlots ?: return) {
            val negated = styles.unicode(i) == 54
            readAs[i] = ""
            // With no positive font size, the glyph's own height serves as the size the tolerances
            // scale with.
            val size = styles.size(i).takeIf { it > 0f } ?: (styles.top(i) - styles.bottom(i))
            val column = (styles.left(i) + styles.right(i)) / 2
            // The next glyph is tried before the previous one.
            for (j in intArrayOf(i + 1, i - 1)) {
                if (j !in 0 until count) continue
                val base = characterText(j) ?: continue
                if (negated) {
                    // Negation characters sit centered over their letter.
                    if (abs((styles.left(j) + styles.right(j)) / 2 - column) > size * 0.5f) continue
                    readAs[j] = TexMathCodes.negated(base)
                } else if (j == i + 1 && base == "\u2192") {
                    // The maps-to stem joins only an arrow starting within 0.3 of a size to its
                    // right.
                    if (styles.left(j) - styles.right(i) > size * 0.3f) continue
                    readAs[j] = "\u21A6"
                } else {
                    continue
                }
                break // the first matching neighbour takes the mark
            }
        }
    }

    /** The text a glyph should read as, honoring the math-convention reads. */
    private fun characterText(i: Int): String? {
        readAs[i]?.let { return it.ifEmpty { null } }
        val code = styles.unicode(i)
        if (code <= 32 || code == 0xFFFE || code == 2) return null
        return buildString { appendCode(this, code) }
    }

    override suspend fun rects(): List<RectF> = (0 until rectValues.size / 4).map {
        RectF(rectValues[it * 4], rectValues[it * 4 + 1], rectValues[it * 4 + 2], rectValues[it * 4 + 3])
    }

    override suspend fun fragment(rect: RectF): LineFragment? {
        val inside = glyphsInside(rect)
        val (text, joinsNext) = textOf(inside)
        if (text.isEmpty()) return null
        return LineFragment(
            rect,
            dominantSize(inside) ?: nominalSize(rect),
            text,
            joinsNext,
        )
    }

    override suspend fun line(
        rect: RectF,
        size: Float,
        parts: List<LineFragment>,
    ): OpenPdfDocument.ReadingLine? {
        val inside = glyphsInside(rect)
        // A line counts as disordered only when its index order jumps left by more than 0.3 em,
        // for example 3 points at a 10-point size.
        val disordered = isDisordered(inside, size)
        val text = when {
            disordered -> visualOrderText(inside, size)
            else -> textOf(inside).first.ifEmpty { parts.joinToString(" ") { it.text } }
        }
        if (text.isEmpty()) return null

        // This reads the last element, so parts is expected to be non-empty.
        val joinsNext = parts.last().joinsNext
        if (inside.isEmpty()) {
            return OpenPdfDocument.ReadingLine(rect, text, size.toDouble(), joinsNext)
        }
        val voted = LineStyle.vote(styles, inside)
        // Math runs are only looked for when the line has a math font or a
        // character that [InlineMathRules] flags as suspect.
        val needsMath = voted.mathRatio != 0f || text.any { InlineMathRules.isSuspectScalar(it.code) }
        return OpenPdfDocument.ReadingLine(
            rect,
            text,
            (voted.size ?: size).toDouble(),
            joinsNext,
            inside[0],
            voted.fontName,
            voted.isBold,
            voted.mathRatio,
            voted.significantSizes,
            when {
                !needsMath -> emptyList()
                disordered -> mathRuns(
                    text,
                    inside.sortedWith(compareBy({ glyphCenterX[it] }, { it })).toIntArray(),
                    voted.size ?: size,
                    rect,
                )
                else -> mathRuns(text, inside, voted.size ?: size, rect)
            },
        )
    }

    // --- Geometry ---------------------------------------------------------

    /**
     * Glyphs whose center lies within [rect], with a small tolerance.
     *
     * @return glyph indices into [styles], sorted ascending (text order).
     */
    private fun glyphsInside(rect: RectF): IntArray {
        val tolerance = 1f
        // Rects have top above bottom here, so the band runs from bottom to top, widened by the
        // tolerance on each side.
        val from = lowerBound(rect.bottom - tolerance)
        val to = upperBound(rect.top + tolerance)
        if (from >= to) return IntArray(0)
        val result = ArrayList<Int>()
        for (k in from until to) {
            val i = glyphsByCenterY[k]
            if (glyphCenterX[i] >= rect.left - tolerance && glyphCenterX[i] <= rect.right + tolerance) {
                result += i
            }
        }
        // The band search yields y order; sorting back to index order restores the text order that
        // textOf and hyphenFollows rely on.
        result.sort()
        return result.toIntArray()
    }

    private fun lowerBound(y: Float): Int {
        var lo = 0
        var hi = sortedCenterY.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (sortedCenterY[mid] < y) lo = mid + 1 else hi = mid
        }
        return lo
    }

    private fun upperBound(y: Float): Int {
        var lo = 0
        var hi = sortedCenterY.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (sortedCenterY[mid] <= y) lo = mid + 1 else hi = mid
        }
        return lo
    }

    // --- Text -------------------------------------------------------------

    /**
     * Text of [inside] in index order. A space goes in wherever a skipped
     * character between two picked glyphs would have shown something. The
     * second value tells whether a hyphen follows the last glyph.
     */
    private fun textOf(inside: IntArray): Pair<String, Boolean> {
        if (inside.isEmpty()) return "" to false
        val sb = StringBuilder()
        var next = 0
        var gap = false
        val last = inside[inside.size - 1]
        // Every index between the first and last picked glyph is walked, so a skipped one that
        // shows something becomes a word gap.
        for (k in inside[0]..last) {
            val code = styles.unicode(k)
            if (inside[next] == k) {
                if (gap && sb.isNotEmpty()) sb.append(' ')
                gap = false
                val voiced = readAs[k]
                if (voiced != null) sb.append(voiced) else appendCode(sb, code)
                next++
            } else if (readAs[k] != "" && code != 2 && code != 0xFFFE) {
                // A skipped character that shows something separates words.
                gap = true
            }
        }
        // Whitespace runs collapse to one space; for example "a  \n b" becomes "a b".
        return ReadingLineMerger.WHITESPACE.replace(sb, " ").trim() to hyphenFollows(last)
    }

    /**
     * Whether a hyphen marker (code 2) follows [last] within three
     * characters, with only spaces before it.
     */
    private fun hyphenFollows(last: Int): Boolean {
        // Only the three characters after last are looked at, and never past the end of the
        // styles.
        val until = minOf(count - 1, last + 3)
        var j = last + 1
        while (j <= until) {
            val code = styles.unicode(j)
            when (code) {
                2 -> return true
                // A space is allowed only before the limit; a space in the last looked-at slot
                // ends the search with no hyphen.
                0x20 -> if (j == until) return false
                else -> return false
            }
            j++
        }
        return false
    }

    // --- Extraction ordering ----------------------------------------------

    /** Whether a line without RTL glyphs still steps back leftwards in index order. */
    private fun isDisordered(inside: IntArray, em: Float): Boolean =
        inside.size > 1 && inside.none { DocumentStructureEstimator.isRTL(styles.unicode(it)) } &&
            (0 until inside.size - 1).any { k ->
                glyphCenterX[inside[k + 1]] < glyphCenterX[inside[k]] - em * 0.3f
            }

    private fun visualOrderText(inside: IntArray, em: Float): String {
        val sb = StringBuilder()
        var prevRight = Float.NaN
        var prevCode = -1
        // The same x-then-index order as the math order in line keeps the text and the glyph map
        // aligned.
        for (i in inside.sortedWith(compareBy({ glyphCenterX[it] }, { it }))) {
            // Only the first code point of a math read is used for the CJK spacing test.
            val code = readAs[i]?.codePointAt(0) ?: styles.unicode(i)
            if (!prevRight.isNaN()) {
                val gap = styles.left(i) - prevRight
                val noSpaceWanted = DocumentStructureEstimator.isCJK(prevCode) &&
                    DocumentStructureEstimator.isCJK(code)
                // A gap wider than a quarter em gets a space, except between two CJK characters,
                // which are written without spaces.
                if (gap > em * 0.25f && !noSpaceWanted) sb.append(' ')
            }
            readAs[i]?.let { sb.append(it) } ?: appendCode(sb, code)
            prevRight = styles.right(i)
            prevCode = code
        }
        return sb.toString()
    }

    // --- Math localization ------------------------------------------------

    /**
     * Bounds of the inline math runs in [text], found by
     * [InlineMathRules.runRanges] from math-font and small-size glyphs.
     * [order] lists the glyphs in the order their text appears in [text].
     */
    private fun mathRuns(
        text: String,
        order: IntArray,
        dominantSize: Float,
        rect: RectF,
    ): List<OpenPdfDocument.MathRun> {
        val glyphAt = glyphMap(text, order) ?: return emptyList()
        val isMath = BooleanArray(text.length) { glyphAt[it] >= 0 && isMathFace(styles.fontName(glyphAt[it])) }
        val isSmall = BooleanArray(text.length) {
            // A glyph counts as small at three quarters of the line size or less, for example 7.5
            // at most when the line size is 10.
            glyphAt[it] >= 0 && styles.size(glyphAt[it]).let { s -> s > 0f && s <= dominantSize * 0.75f }
        }
        return InlineMathRules.runRanges(text, isMath, isSmall).mapNotNull { (start, length) ->
            val glyphs = (start until start + length).map { glyphAt[it] }.filter { it >= 0 }
            if (glyphs.isEmpty()) return@mapNotNull null
            val left = glyphs.minOf { styles.left(it) }
            val right = glyphs.maxOf { styles.right(it) }
            // A run spans at least the line's own height.
            val rectTop = max(rect.top, rect.bottom)
            val rectBottom = min(rect.top, rect.bottom)
            val top = max(rectTop, glyphs.maxOf { styles.top(it) })
            val bottom = min(rectBottom, glyphs.minOf { styles.bottom(it) })
            // Runs with no width or height are dropped.
            if (right <= left || top <= bottom) return@mapNotNull null
            OpenPdfDocument.MathRun(start, length, left, top, right, bottom)
        }
    }

    /**
     * Maps each char of [text] to the glyph it came from, -1 for whitespace;
     * null when [text] does not match the glyphs in [order].
     */
    private fun glyphMap(text: String, order: IntArray): IntArray? {
        val map = IntArray(text.length) { -1 }
        var ci = 0
        var g = 0
        while (ci < text.length) {
            // Whitespace maps to -1, since textOf and visualOrderText insert spaces that no glyph
            // stands for.
            if (text[ci].isWhitespace()) { ci++; continue }
            if (g >= order.size) return null

            val code = styles.unicode(order[g])
            val emitted = readAs[order[g]]
                ?: if (code in 0xD800..0xDFFF) code.toChar().toString()
                else String(Character.toChars(code))
            // Any mismatch with the text means the map cannot be trusted, and no math runs are
            // reported.
            if (!text.startsWith(emitted, ci)) return null

            for (k in emitted.indices) map[ci + k] = order[g]
            ci += emitted.length
            g++
        }
        return map
    }

    // --- Styling ----------------------------------------------------------

    private fun isMathFace(name: String): Boolean {
        val lower = name.lowercase(Locale.ROOT).replace(" ", "")
        return MATH_FONT_MARKERS.any { lower.contains(it) }
    }

    private fun dominantSize(inside: IntArray): Float? {
        val votes = HashMap<Float, Int>()
        for (i in inside) {
            val s = halfPoint(styles.size(i))
            if (s > 0) votes.merge(s, 1) { a, b -> a + b }
        }
        return votes.keyWithLargestValue()
    }

    /** The majority style of a line's glyphs. */
    private class LineStyle(
        val size: Float?,
        val fontName: String,
        val isBold: Boolean,
        val mathRatio: Float,
        val significantSizes: Set<Float>,
    ) {
        companion object {
            fun vote(styles: PdfiumProbe.CharStyles, inside: IntArray): LineStyle {
                val sizes = HashMap<Float, Int>()
                val names = HashMap<String, Int>()
                var bold = 0
                var math = 0
                for (i in inside) {
                    val s = halfPoint(styles.size(i))
                    // Sizes that round to zero are not counted, so size may be null when no glyph
                    // has a size.
                    if (s > 0) sizes.merge(s, 1) { a, b -> a + b }
                    val name = styles.fontName(i)
                    names.merge(name, 1) { a, b -> a + b }
                    val lower = name.lowercase(Locale.ROOT).replace(" ", "")
                    // The forced-bold font flag, else a bold-looking font name.
                    val heavy = (styles.flags(i) and 0x40000) != 0 ||
                        BOLD_MARKERS.any { lower.contains(it) }
                    if (heavy) bold++
                    if (MATH_FONT_MARKERS.any { lower.contains(it) }) math++
                }
                val total = inside.size
                return LineStyle(
                    size = sizes.keyWithLargestValue(),
                    fontName = names.keyWithLargestValue() ?: "",
                    isBold = bold * 2 > total,
                    mathRatio = math.toFloat() / total,
                    // Sizes shared by at least a quarter of the glyphs.
                    significantSizes = sizes.filterValues { it * 4 >= total }.keys,
                )
            }
        }
    }

    private companion object {
        // Font-name fragments of TeX and other math fonts.
        val MATH_FONT_MARKERS = listOf(
            "cmmi", "cmsy", "cmex", "msam", "msbm", "math", "symbol",
            "esint", "rsfs", "eufm", "wasy", "mtmi", "mtsy", "mtex",
        )
        val BOLD_MARKERS = listOf("bold", "cmbx", "sfbx", "cmssbx", "medi", "black", "heavy")

        /**
         * This rounds to the nearest half point, so 10.3 becomes 10.5 and 10.2 becomes 10.0.
         */
        fun halfPoint(size: Float) = Math.round(size * 2f) / 2f

        /** Appends [code] as a code point; a lone surrogate value goes in as a single char. */
        fun appendCode(sb: StringBuilder, code: Int) {
            if (code in 0xD800..0xDFFF) sb.append(code.toChar())
            else sb.appendCodePoint(code)
        }
    }
}
