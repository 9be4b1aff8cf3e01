/*
 * Splits a slide body into list items using row boundaries and text heuristics, and cuts one
 * item's text out of a source block. items walks consecutive pairs of rows. It tests each row with
 * opensItem, tests the previous row with closesSentence, tests the current row with opensSentence,
 * and checks the parser's marked rows, then returns the offsets where items begin. All text tests
 * work on code points, so characters outside the Basic Multilingual Plane are never split. piece
 * is used by SentenceLinkSource.joined to rebuild a single item's text from its block, with inline
 * math and script runs rebased to the slice.
 */
package com.bradania.mendeley.translation

import com.bradania.zotero.translation.TranslationSourceBlock

import com.bradania.mendeley.reading.InlineMathSpan
import com.bradania.zotero.reading.ScriptRun

/**
 * Finds where list items start in a slide's body text. A row starts an item when the parser
 * marked it, when it opens with a bullet glyph or number marker, or when the previous row closes
 * a sentence and this row opens a new one.
 */
object SlideListItems {
    /**
     * [lineStarts] are absolute offsets where each physical row starts. [marked] contains the
     * indexes of rows the parser already knows to start an item; those rows become items without
     * consulting text heuristics.
     */
    fun items(text: String, lineStarts: List<Int>, marked: Set<Int> = emptySet()): List<Start> {
        // The first item always starts at offset 0 on row 0, so the result is never empty.
        val starts = arrayListOf(Start(0, line = 0))
        // Malformed row offsets (unsorted, not starting at zero, or a last row past the text) fall
        // back to a single item covering the whole text rather than producing bad offsets.
        if (lineStarts.size < 2 || lineStarts.first() != 0 ||
            lineStarts.zipWithNext().any { (a, b) -> a >= b } ||
            lineStarts.last() >= text.length
        ) return starts

        fun lineText(index: Int): String {
            // A row's text ends where the next row starts, or at the end of the text for the last
            // row.
            val end = if (index + 1 < lineStarts.size) lineStarts[index + 1] else text.length
            return TranslationText.trimmed(text.substring(lineStarts[index], end))
        }

        // Row 0 is already an item, so the loop starts at row 1 and only decides whether each
        // later row opens a new one.
        var previous = lineText(0)
        for (index in 1 until lineStarts.size) {
            val current = lineText(index)
            val explicit = index in marked
            // Example: after "• First", the row "• Second" sets glyph; after "ends here.", the row
            // "Next point" sets reflow.
            val glyph = opensItem(current)
            val reflow = closesSentence(previous) && opensSentence(current)
            // Both rows must be non-empty after trimming, so a blank spacer row never becomes an
            // item and the row after it never does either.
            if (current.isNotEmpty() && previous.isNotEmpty() && (explicit || glyph || reflow)) {
                starts += Start(lineStarts[index], index)
            }
            previous = current
        }
        return starts
    }

    /**
     * offset is an absolute position in the text, and line is the index of the row that item
     * begins on.
     */
    data class Start(val offset: Int, val line: Int)

    /** Code points, not chars: astral characters survive the scan whole. */
    private fun codePoints(s: String): IntArray = s.codePoints().toArray()

    /** Whether a line opens like a list entry. */
    fun opensItem(line: String): Boolean {
        val cps = codePoints(line)
        if (cps.isEmpty()) return false
        val first = cps[0]
        // Private-use code points: bullets set in a symbol font.
        if (first in BULLETS || first in 0xE000..0xF8FF) return true
        /**
         * Dashes, arrows and similar marks count only when whitespace or the row's end follows, so
         * a row like "-5 degrees" does not open an item.
         */
        if (first in SPACED_BULLETS) return spaceOrEnd(cps, 1)
        if (first in 0x2460..0x2473) return true // ①..⑳ kept their number
        // 1. / 1) / 1）
        var digits = 0
        /**
         * At most two leading digits are read, so "1." through "99." qualify but "2024." does not.
         */
        while (digits < cps.size && digits < 2 && isDecimalDigit(cps[digits])) digits++
        if (digits > 0 && digits < cps.size && cps[digits] in NUMBER_ENDS) {
            return spaceOrEnd(cps, digits + 1)
        }
        // (1) / （a）
        val open = if (first in OPEN_PARENS) 1 else 0
        /**
         * After an optional opening paren, probe passes up to two digits, or else a single
         * lowercase letter. Example: "(a) text" passes '(' and 'a', finds ')' followed by a space,
         * and opens an item; "b) text" qualifies the same way without the paren.
         */
        var probe = open
        while (probe < cps.size && probe - open < 2 && isDecimalDigit(cps[probe])) probe++
        if (probe == open && probe < cps.size && cps[probe] in 'a'.code..'z'.code) probe++
        if (probe > open && probe < cps.size && cps[probe] in CLOSE_PARENS &&
            (open == 1 || !isDecimalDigit(cps[open]))
        ) return spaceOrEnd(cps, probe + 1)
        return false
    }

    /**
     * Whether a line ends its sentence — a closing bracket or quote may trail the final mark. A
     * period ends a real sentence unless it belongs to an abbreviation ("see Fig." continues onto
     * the next row) or a single-letter initial like "A."; every other mark is unambiguous.
     */
    fun closesSentence(line: String): Boolean {
        // Trailing closers are stripped first, so "done.)" is judged by its period.
        val cps = codePoints(line).toMutableList()
        while (cps.isNotEmpty() && cps.last() in CLOSERS) cps.removeAt(cps.lastIndex)
        // A row that is empty, or made only of closers, does not close a sentence.
        val last = cps.lastOrNull() ?: return false
        if (last !in SENTENCE_ENDS) return false
        // Question and exclamation marks and the CJK stops end a sentence with no further checks.
        if (last != '.'.code) return true
        // The last word is taken from the code points with closers already stripped, so it ends in
        // the period.
        val word = cps.takeLastWhile { !TranslationText.isWhitespaceOrNewline(it) }
        // The abbreviation test uses the whole last word, so "Fig." blocks the break, while "fig"
        // without the period never reaches it because the final mark must be a period.
        if (String(word.toIntArray(), 0, word.size).lowercase() in ABBREVIATIONS) return false
        val letters = word.filter { it != '.'.code }
        // A single capital plus period, like "J." in "J. Smith", is treated as an initial and does
        // not end the sentence; "a." or "AB." still does.
        return letters.size != 1 || Character.getType(letters[0]) != Character.UPPERCASE_LETTER.toInt()
    }

    /** Whether a line reads as the start of a new statement: a capital, an uncased letter or a digit lead in. */
    fun opensSentence(line: String): Boolean {
        // Leading brackets and quotes are skipped, so "(Second point" is judged by 'S'. A
        // lowercase lead returns false, which keeps a wrapped sentence running on into the next
        // row.
        val lead = codePoints(line).firstOrNull { it !in OPENERS } ?: return false
        return when (Character.getType(lead)) {
            Character.UPPERCASE_LETTER.toInt(),
            Character.TITLECASE_LETTER.toInt(),
            Character.OTHER_LETTER.toInt(),
            Character.DECIMAL_DIGIT_NUMBER.toInt(),
            -> true
            else -> false
        }
    }

    /**
     * Only ASCII digits form number markers.
     */
    private fun isDecimalDigit(cp: Int): Boolean = cp in '0'.code..'9'.code

    /**
     * Reaching the end counts as a space, so a row that is only a marker qualifies.
     */
    private fun spaceOrEnd(cps: IntArray, index: Int): Boolean =
        index >= cps.size || TranslationText.isWhitespaceOrNewline(cps[index])

    private val SPACED_BULLETS = codePoints("-–—*·→○").toSet()
    private val NUMBER_ENDS = codePoints(".)．）").toSet()
    private val OPEN_PARENS = codePoints("(（").toSet()
    private val CLOSE_PARENS = codePoints(")）").toSet()
    private val CLOSERS = codePoints(")]}”’\"'」』）】》〉").toSet()
    private val SENTENCE_ENDS = codePoints(".?!。？！．").toSet()
    /**
     * Entries are lowercase and keep their period, matching the lowercased last word that
     * closesSentence compares.
     */
    private val ABBREVIATIONS = setOf(
        "e.g.", "i.e.", "al.", "cf.", "vs.", "fig.", "figs.", "eq.", "eqs.",
        "dr.", "mr.", "mrs.", "ms.", "prof.", "no.", "nos.", "pp.", "p.", "vol.",
        "ch.", "sec.", "approx.", "ca.", "st.", "jr.", "ref.", "refs."
    )
    private val BULLETS = codePoints(
        "•◦▪▫‣●■□◆◇►▶▸▹▻➢➣➤✓✔✗✘❖◉◎・"
    ).toSet()

    private val OPENERS = codePoints("([{“‘\"'「『（【《〈").toSet()

    /** A slice of a block, with offsets rebased to start at zero. */
    private class Piece(
        override val id: String,
        override val type: String,
        override val text: String?,
        override val inlineMath: List<InlineMathSpan>,
        override val scripts: List<ScriptRun>,
        override val sourcePage: Int?
    ) : TranslationSourceBlock {
        // A piece never has a caption and never continues into the next block.
        override val captionText: String? get() = null
        override val continuesIntoNext: Boolean get() = false
    }

    /** Carves `[range]` out of a block, re-basing offsets so the segment is self-contained. */
    fun piece(block: TranslationSourceBlock, range: IntRange): TranslationSourceBlock {
        // A block without text has nothing to slice and is returned unchanged.
        val body = block.text ?: return block
        // Out-of-range bounds are clamped, so a range past the text yields a shorter or empty
        // slice instead of throwing; hi never drops below lo.
        val lo = range.first.coerceIn(0, body.length)
        // Example: range 5..9 on a 7-character text gives lo 5 and hi 7, so the slice is the last
        // two characters.
        val hi = (range.last + 1).coerceIn(lo, body.length)
        // Inline math and script runs are kept only when they lie wholly inside the slice. A span
        // that crosses either bound is dropped, not cut.
        return Piece(
            id = block.id,
            type = block.type,
            text = body.substring(lo, hi),
            inlineMath = block.inlineMath
                .filter { it.start >= lo && it.start + it.length <= hi }
                .map { it.copy(start = it.start - lo) },
            scripts = block.scripts
                .filter { it.start >= lo && it.start + it.length <= hi }
                .map { it.copy(start = it.start - lo) },
            sourcePage = block.sourcePage
        )
    }
}
