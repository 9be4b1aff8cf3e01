package com.bradania.mendeley.text

import kotlin.math.max
import kotlin.math.min

/** Removes whitespace that text extraction leaves between CJK characters. */
object CjkText {
    /** Gaps below this fraction of the glyph or line size count as touching. */
    const val TOUCHING = 0.15f

    /** Boxes overlapping by at least this fraction of the smaller one's extent share a line. */
    private const val LINE_OVERLAP = 0.5f

    /**
     * Like [collapseSpaces] without boxes, and also drops a whitespace run next to a non-CJK
     * word when the character boxes around it, looked up by char index through [boxOf], touch.
     */
    fun collapseSpaces(s: String, boxOf: (Int) -> FloatArray?): String = collapse(s, boxOf)

    /** Drops whitespace runs between characters that [joinsWithoutSpace]. */
    fun collapseSpaces(s: String): String = collapse(s, null)

    /**
     * Box arrays are read as left, bottom, right, top, so top is above bottom and larger y is
     * higher.
     */
    private const val LEFT = 0
    private const val BOTTOM = 1
    private const val RIGHT = 2
    private const val TOP = 3

    /** Does the text contain any CJK at all? Cheaper than collapsing to find out. */
    fun hasCjk(s: String): Boolean {
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            if (isCjk(cp)) return true
            i += Character.charCount(cp)
        }
        return false
    }

    /**
     * Stays allocation-free until the first run is dropped, and returns the input itself when
     * nothing is dropped.
     */
    private fun collapse(s: String, boxOf: ((Int) -> FloatArray?)?): String {
        var out: StringBuilder? = null
        var copiedUpTo = 0
        var i = 0
        val n = s.length
        var lines: LineSizes? = null

        while (i < n) {
            if (!isGeneratedSpace(s[i])) {
                i++
                continue
            }
            val runStart = i
            while (i < n && isGeneratedSpace(s[i])) i++
            val runEnd = i
            // Whitespace at the start or end of the string has no neighbour on one side and is
            // always kept.
            if (runStart == 0 || runEnd == n) continue

            // Code points are used so a surrogate pair on either side is judged as one character.
            val before = s.codePointBefore(runStart)
            val after = s.codePointAt(runEnd)
            val drop = if (joinsWithoutSpace(before, after)) {
                true
            } else if (boxOf != null) {
                // The line-size cache is built only when the first run needs geometry, and it is
                // shared by every run in the string.
                val sizes = lines ?: LineSizes(s, boxOf).also { lines = it }
                closesUpByBoxes(s, runStart, runEnd, before, after, boxOf, sizes)
            } else {
                false
            }
            if (drop) {
                val sb = out ?: StringBuilder(n).also { out = it }
                // Copies the text since the last dropped run, up to this run. The run itself is
                // skipped by moving copiedUpTo past it.
                sb.append(s, copiedUpTo, runStart)
                copiedUpTo = runEnd
            }
        }

        val sb = out ?: return s
        sb.append(s, copiedUpTo, n)
        return sb.toString()
    }

    /**
     * Whether the whitespace run between [before] and [after] can be dropped on geometry alone:
     * at least one side must be a non-CJK letter or digit, no character of the run may have a
     * box with area, and the boxes on both sides must share a line with a gap below [TOUCHING]
     * of the glyph or line size. A side without a box keeps the space.
     */
    private fun closesUpByBoxes(
        s: String, runStart: Int, runEnd: Int, before: Int, after: Int,
        boxOf: (Int) -> FloatArray?, lines: LineSizes,
    ): Boolean {
        // Only a word on at least one side is considered.
        if (!isWord(before) && !isWord(after)) return false
        // A space with its own ink is one, whatever the tolerances.
        for (idx in runStart until runEnd) if (hasArea(boxOf(idx))) return false
        // The box of the character before the run starts at the first unit of that code point, so
        // a surrogate pair steps back two indices.
        val b = boxOf(runStart - Character.charCount(before))?.takeIf(::hasArea) ?: return false
        val a = boxOf(runEnd)?.takeIf(::hasArea) ?: return false
        // The two boxes must share a line, either horizontally or vertically.
        val horizontal = sharesLine(b, a, horizontal = true)
        // Vertical sharing is tried only when horizontal fails, so a box pair that qualifies both
        // ways is measured horizontally.
        val vertical = !horizontal && sharesLine(b, a, horizontal = false)
        if (!horizontal && !vertical) return false
        // The gap is negative when the boxes overlap. Either order is covered, so mirrored or
        // right-to-left placement still measures correctly.
        val gap =
            if (horizontal) maxOf(a[LEFT] - b[RIGHT], b[LEFT] - a[RIGHT])
            else maxOf(b[BOTTOM] - a[TOP], a[BOTTOM] - b[TOP])
        // Example: glyph heights 10 and 12 give a glyph size of 12, and gaps below 1.8 count as
        // touching.
        val glyph = maxOf(extent(b, horizontal), extent(a, horizontal))
        if (gap < TOUCHING * glyph) return true
        // Otherwise measure the gap against the largest glyph on the line.
        return gap < TOUCHING * lines.of(b, horizontal)
    }

    /**
     * Largest glyph extent among the boxes in [s] that share a line with a given box. The last
     * line measured is remembered and reused while the next box lies on it in the same direction.
     */
    private class LineSizes(
        private val s: String,
        private val boxOf: (Int) -> FloatArray?,
    ) {
        /**
         * The cache holds a single line, so boxes that alternate between two lines rescan the
         * whole string each time.
         */
        private var ref: FloatArray? = null
        private var horizontal = true
        private var size = 0f

        fun of(box: FloatArray, horizontal: Boolean): Float {
            val last = ref
            if (last != null && this.horizontal == horizontal && sharesLine(last, box, horizontal)) {
                // The cached box can be smaller than the new one, so the new box's own extent is
                // taken into account.
                return max(size, extent(box, horizontal))
            }
            var best = extent(box, horizontal)
            var idx = 0
            while (idx < s.length) {
                val other = boxOf(idx)
                // The scan steps by code point and only looks up boxes at the first unit of each
                // pair.
                if (hasArea(other) && sharesLine(box, other!!, horizontal)) {
                    best = max(best, extent(other, horizontal))
                }
                idx += Character.charCount(s.codePointAt(idx))
            }
            ref = box
            this.horizontal = horizontal
            size = best
            return best
        }
    }

    /**
     * Example: heights 10 and 20 share a line when their vertical overlap is at least 5.
     */
    private fun sharesLine(b: FloatArray, a: FloatArray, horizontal: Boolean): Boolean =
        if (horizontal) overlapY(b, a) >= LINE_OVERLAP * min(height(b), height(a))
        else overlapX(b, a) >= LINE_OVERLAP * min(width(b), width(a))

    /** Size across the reading direction: the height in horizontal text, the width in vertical. */
    private fun extent(b: FloatArray, horizontal: Boolean): Float =
        if (horizontal) height(b) else width(b)

    /** Letters and digits outside the CJK ranges. */
    private fun isWord(cp: Int): Boolean = !isCjk(cp) && Character.isLetterOrDigit(cp)

    /**
     * Missing, short or zero-area boxes all count as having no box, so a run touching them is
     * kept.
     */
    private fun hasArea(b: FloatArray?): Boolean =
        b != null && b.size >= 4 && b[RIGHT] > b[LEFT] && b[TOP] > b[BOTTOM]

    private fun width(b: FloatArray): Float = b[RIGHT] - b[LEFT]

    private fun height(b: FloatArray): Float = b[TOP] - b[BOTTOM]

    private fun overlapX(b: FloatArray, a: FloatArray): Float =
        min(b[RIGHT], a[RIGHT]) - maxOf(b[LEFT], a[LEFT])

    private fun overlapY(b: FloatArray, a: FloatArray): Float =
        min(b[TOP], a[TOP]) - maxOf(b[BOTTOM], a[BOTTOM])

    // --- space vs. no-space seams ---

    /**
     * Whether two characters join without a space: CJK next to CJK or next to punctuation, or
     * two punctuation marks of which one is CJK punctuation.
     */
    fun joinsWithoutSpace(before: Int, after: Int): Boolean {
        val beforeCjk = isCjk(before)
        val afterCjk = isCjk(after)
        // Two CJK characters join even across a line break, because any whitespace run counts.
        if (beforeCjk && afterCjk) return true
        val beforePunct = isPunctuation(before)
        val afterPunct = isPunctuation(after)
        if ((beforeCjk && afterPunct) || (beforePunct && afterCjk)) return true
        // Two marks join only if one of them is CJK punctuation.
        return beforePunct && afterPunct && (isCjkPunctuation(before) || isCjkPunctuation(after))
    }

    /** Space, tab and line breaks. */
    private fun isGeneratedSpace(c: Char): Boolean =
        c == ' ' || c == '\t' || c == '\r' || c == '\n'

    /**
     * Full-width ASCII letters and digits in the full-width forms block count as CJK, so they join
     * with neighbouring ideographs.
     */
    fun isCjk(codePoint: Int): Boolean = codePoint in 0x1100..0x11FF || // Hangul Jamo
        codePoint in 0x2E80..0x2FDF || // CJK radicals
        codePoint in 0x3000..0x303F || // CJK punctuation
        codePoint in 0x3040..0x309F || // Hiragana
        codePoint in 0x30A0..0x30FF || // Katakana
        codePoint in 0x3100..0x312F || // Bopomofo
        codePoint in 0x3130..0x318F || // Hangul compatibility Jamo
        codePoint in 0x31A0..0x31BF || // Bopomofo Extended
        codePoint in 0x31F0..0x31FF || // Katakana Phonetic Extensions
        codePoint in 0x3200..0x33FF || // Enclosed CJK letters, CJK compatibility
        codePoint in 0x3400..0x4DBF || // CJK Extension A
        codePoint in 0x4E00..0x9FFF || // CJK Unified Ideographs
        codePoint in 0xA960..0xA97F || // Hangul Jamo Extended-A
        codePoint in 0xAC00..0xD7AF || // Hangul Syllables
        codePoint in 0xD7B0..0xD7FF || // Hangul Jamo Extended-B
        codePoint in 0xF900..0xFAFF || // CJK Compatibility Ideographs
        codePoint in 0xFE30..0xFE4F || // CJK Compatibility Forms
        codePoint in 0xFF00..0xFFEF || // Halfwidth/Fullwidth Forms
        codePoint in 0x20000..0x3134F // supplementary ideographic planes

    /** ASCII and Latin-1 symbols, general punctuation, and [isCjkPunctuation]. */
    fun isPunctuation(codePoint: Int): Boolean = codePoint in 0x21..0x2F || // ! " # $ % & ' ( ) * + , - . /
        codePoint in 0x3A..0x40 || codePoint in 0x5B..0x60 || codePoint in 0x7B..0x7E || // : ; < = > ? @ [ \ ] ^ _ ` { | } ~
        codePoint in 0xA1..0xBF || // ¡..¿
        codePoint in 0x2010..0x2027 || // hyphens, dashes, quotes
        codePoint in 0x2030..0x205E ||
        isCjkPunctuation(codePoint)

    /** Fullwidth forms and ideographic punctuation. */
    fun isCjkPunctuation(codePoint: Int): Boolean = codePoint in 0x3001..0x3003 ||
        codePoint in 0x3008..0x3011 || codePoint in 0x3014..0x301F || // 〈〉《》「」『』【】〔〕〖〗〘〙〚〛
        codePoint == 0x3030 || codePoint == 0x303D || // 〰 〽
        codePoint in 0xFE10..0xFE1F || // vertical forms
        codePoint in 0xFE30..0xFE4F || // CJK compatibility forms
        codePoint in 0xFF01..0xFF0F || // ！＂＃＄％＆＇（）＊＋，－．／
        codePoint in 0xFF1A..0xFF20 || // ：；＜＝＞？＠
        codePoint in 0xFF3B..0xFF40 || // ［＼］＾＿｀
        codePoint in 0xFF5B..0xFF65 // ｛｜｝～｟｠｡
}
