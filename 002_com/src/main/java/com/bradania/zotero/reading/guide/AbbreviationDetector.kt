package com.bradania.zotero.reading.guide

/*  AbbreviationDetector.kt
 *
 *  Decides whether a selection is a short form, and finds the long forms a
 *  paragraph defines for its short forms, in two shapes tried in this order:
 *    - "long form (ABBR)": the long form is the words just before the opening
 *      parenthesis, read backwards, and accepted only when it spells the short form.
 *    - "ABBR (long form)": a short form just before the parenthesis has its
 *      letters matched against the words inside.
 */
object AbbreviationDetector {

    /** A short form, its long form and the phrase of the paragraph that defines them. */
    data class Found(val shortForm: String, val longForm: String, val phrase: String)

    const val LONGEST_SELECTION = 16

    /** The share of the long form's content words whose initials must be matched. */
    const val INITIALS_SHARE = 0.6

    /** Words that need not give an initial to the short form. */
    val STOP_WORDS = setOf(
        "a", "an", "the", "of", "for", "and", "or", "in", "on", "at", "to", "from", "by", "with",
        "via", "as", "into", "over", "under", "its", "their",
        "de", "der", "des", "du", "la", "le", "les", "et", "und", "y")

    fun isShortForm(text: String): Boolean {
        // Lengths are counted in code points, so a character outside the basic plane counts once.
        val bounds = text.codePointCount(0, text.length)
        if (bounds !in 2..8) return false
        val first = text.codePointAt(0)
        if (!first.isAsciiLetter()) return false
        // A short form does not end in a hyphen.
        if (text.last() == '-') return false
        var upper = 0; var lower = 0; var hyphens = 0
        for (ch in text) when {
            // Only ASCII letters, digits and one hyphen pass; any other character rejects the
            // whole text.
            ch in 'A'..'Z' -> upper++
            ch in 'a'..'z' -> lower++
            ch in '0'..'9' -> Unit
            ch == '-' -> hyphens++
            else -> return false
        }
        // At least two capitals, at most one lowercase letter and one hyphen.
        if (upper < 2 || lower > 1 || hyphens > 1) return false
        // Roman numerals are not short forms.
        if (text.all { it in "IVXLC" }) return false
        return true
    }

    /** The stem of a plural short form: "ULIRGs" gives "ULIRG", "CMBs" "CMB". */
    fun singular(shortForm: String): String? =
        if (shortForm.length < 3 || !shortForm.endsWith("s")) null
        else shortForm.dropLast(1).takeIf { isShortForm(it) }

    /** Trims the punctuation a selection carried beyond the word itself. */
    fun trimmed(selection: String): String =
        selection.trim { ch ->
            (ch.isWhitespace() || ch.isPunctuation() || ch.isSymbol()) && ch != '-'
        }.trim('-')

    /** Pairs the paragraph defines in either shape. */
    fun definitions(text: String): List<Found> {
        val found = ArrayList<Found>()
        var open = 0
        while (open < text.length) {
            open = text.indexOf('(', open)
            if (open < 0) break
            val close = text.indexOf(')', open + 1)
            if (close < 0) break
            val inside = text.substring(open + 1, close)
            // On a nested parenthesis, the search resumes one character later and reaches the
            // inner '(' next.
            if ('(' in inside) { open += 1; continue }
            (longFormBefore(open, close, inside, text) ?: longFormInside(open, close, inside, text))?.let {
                found.add(it)
            }
            open = close + 1
        }
        return found
    }

    /** "long form (ABBR)": the words just before the parenthesis, read backwards. */
    private fun longFormBefore(open: Int, close: Int, inside: String, text: String): Found? {
        // Only the text before the first ';' or ',' is taken as the short form, so "(ABC, 2001)"
        // still yields "ABC".
        val shortForm = inside.split(';', ',').first().trim(' ').takeIf { isShortForm(it) }
            ?: return null
        val letters = matchLetters(shortForm)
        val before = text.substring(0, open)
        // The long form must lie within the clause that ends at the parenthesis.
        val clause = clauseTail(before)
        val offset = before.length - clause.length
        val words = wordRanges(clause)
        if (words.isEmpty()) return null
        // The earliest word the long form may start at.
        val window = maxOf(0, words.size - minOf(letters.size + 5, letters.size * 2))
        // Stepping one word back at a time, the shortest accepted long form wins.
        for (start in words.indices.last downTo window) {
            val tail = words.subList(start, words.size)
            if (!accepts(tail, clause, letters)) continue
            val longForm = clause.substring(tail.first().first).trimmedLongForm()
            // An accepted long form that folds to the short form itself stops the search, and no
            // longer candidate is tried.
            if (longForm.isEmpty() || longForm.fold() == shortForm.fold()) return null
            // Word ranges are relative to the clause, so offset maps them back into the paragraph;
            // the phrase runs through the closing parenthesis.
            val phrase = collapse(text.substring(offset + tail.first().first, close + 1))
            return Found(shortForm, longForm, phrase)
        }
        return null
    }

    /** "ABBR (long form)": the words just inside the parenthesis against the initials before. */
    private fun longFormInside(open: Int, close: Int, inside: String, text: String): Found? {
        val longForm = inside.split(';').first().trimmedLongForm().ifEmpty { return null }
        val before = text.substring(0, open).trimEnd(' ', '\u00A0')
        var start = before.length
        // When trimming removed nothing, no space separates the word from '(', and "ABC(long
        // form)" is not taken as a definition.
        if (start >= text.substring(0, open).length) return null
        while (start > 0 && !before[start - 1].isSpace()) start--
        val shortForm = before.substring(start).takeIf { isShortForm(it) } ?: return null
        val letters = matchLetters(shortForm)
        val words = wordRanges(longForm)
        // The long form needs 2 words at least, and at most as many as the backwards window would
        // allow for the same letters.
        if (words.size !in 2..minOf(letters.size + 5, letters.size * 2)) return null
        if (!accepts(words, longForm, letters) || longForm.fold() == shortForm.fold()) return null
        return Found(shortForm, collapse(longForm), collapse(text.substring(start, close + 1)))
    }

    /** The lowercased letters and digits of a short form. */
    fun matchLetters(shortForm: String): List<Char> =
        shortForm.lowercase().filter { it.isLetterOrDigit() }.toList()

    /** Whether the words spell the short form's letters, the first one opening the first word. */
    fun accepts(words: List<IntRange>, text: String, letters: List<Char>): Boolean {
        if (letters.isEmpty()) return false
        // One cell per letter or digit of the words, marked when it starts a word or a part of one.
        val cells = ArrayList<Placed>()
        for ((index, word) in words.withIndex()) {
            var start = true
            for (ch in text.substring(word)) {
                when {
                    // A hyphen, slash or en dash starts a new part, so "X-ray" gives initials for
                    // both 'x' and 'r'.
                    ch == '-' || ch == '/' || ch == '–' -> start = true
                    ch.isLetterOrDigit() -> { cells.add(Placed(ch.lowercaseChar(), index, start)); start = false }
                    else -> {}
                }
            }
        }
        if (cells.isEmpty()) return false
        // The first letter must be the initial of the first word.
        val first = cells[0]
        if (!first.initial || first.char != letters[0]) return false

        // The first letter is already tied to cell 0, so the remaining letters are matched from
        // cell 1, and word 0 is counted as giving an initial.
        val taken = bestInitials(letters.drop(1), cells, 1)?.toMutableSet() ?: return false
        taken.add(0)
        // Enough of the content words must give an initial.
        val content = words.indices.filter { text.toString(words[it]).lowercase() !in STOP_WORDS }
        if (content.isEmpty()) return false
        // With 5 content words, 3 must give an initial (3 / 5 = 0.6), while 2 of 5 fail.
        return taken.count { it in content }.toDouble() / content.size >= INITIALS_SHARE
    }

    private class Placed(val char: Char, val word: Int, val initial: Boolean)

    /** The words whose initials carry the letters when all of them are matched in order from
     *  cell `from` on, choosing the match with the most initials; null when they cannot all be matched. */
    private fun bestInitials(letters: List<Char>, cells: List<Placed>, from: Int): List<Int>? {
        val count = letters.size
        val width = cells.size
        if (count == 0) return emptyList()
        // best[i][p]: the most initials with which letters i.. can be matched from cell p on, or -1.
        val best = Array(count + 1) { IntArray(width + 1) { -1 } }
        /**
         * With no letters left, any position matches with zero initials; -1 elsewhere marks an
         * unmatchable rest.
         */
        for (p in 0..width) best[count][p] = 0
        /**
         * Cells before from are never filled, so best[0][from] is the only starting value read.
         */
        for (i in count - 1 downTo 0) for (p in width - 1 downTo from) {
            var value = best[i][p + 1]
            if (cells[p].char == letters[i] && best[i + 1][p + 1] >= 0)
                value = maxOf(value, best[i + 1][p + 1] + (if (cells[p].initial) 1 else 0))
            best[i][p] = value
        }
        /**
         * from beyond the cells, or no full match, gives null rather than a partial list.
         */
        if (from > width || best[0][from] < 0) return null
        val words = ArrayList<Int>()
        var i = 0; var p = from
        while (i < count && p < width) {
            // A letter is taken at a cell only when that strictly beats skipping it; ties skip
            // ahead, which still reaches the same number of initials.
            val keeps = cells[p].char == letters[i] && best[i + 1][p + 1] >= 0 &&
                best[i + 1][p + 1] + (if (cells[p].initial) 1 else 0) > best[i][p + 1]
            if (keeps) { if (cells[p].initial) words.add(cells[p].word); i++ }
            p++
        }
        return if (i == count) words else null
    }

    /** The part of a paragraph that can hold its own short-form definition: everything after
     *  the last bracket, semicolon, colon, '!' or '?' and the last sentence-ending full stop. */
    fun clauseTail(text: String): String {
        var from = text.length
        while (from > 0) {
            val ch = text[from - 1]
            // A full stop ends a sentence only when whitespace follows it, so "e.g." inside a word
            // and decimals like "3.5" do not cut the clause; the length check keeps text[from] in
            // range.
            if (ch in "([])[]{}" || ch in ";:!?" || (ch == '.' && from < text.length && text[from].isWhitespace())) break
            from--
        }
        return text.substring(from)
    }

    /** The ranges of the whitespace-separated words, without their edge punctuation. */
    fun wordRanges(text: String): List<IntRange> {
        val out = ArrayList<IntRange>()
        var start = -1
        fun close(end: Int) {
            if (start < 0) return
            var s = start; var e = end
            // Punctuation other than hyphens and quotation marks at either end are not part of the word.
            while (s < e && (text[s].isPunctuation() && text[s] != '-' || text[s] in "\u201C\u201D\"'\u2018\u2019"))
                s++
            while (e > s && (text[e - 1].isPunctuation() && text[e - 1] != '-' || text[e - 1] in "\u201C\u201D\"'\u2018\u2019"))
                e--
            if (e > s) out.add(s until e)
            start = -1
        }
        for (i in text.indices) {
            if (text[i].isSpace()) close(i) else if (start < 0) start = i
        }
        close(text.length)
        return out
    }

    /**
     * Inclusive IntRange is turned into the end-exclusive bounds substring expects.
     */
    private fun CharSequence.toString(range: IntRange) = substring(range.first, range.last + 1)

    private fun Char.isSpace() = this == ' ' || this == '\n' || this == '\t' || this == '\u00A0' || this == '\r'
    private fun Int.isAsciiLetter() = this in 'A'.code..'Z'.code || this in 'a'.code..'z'.code

    // Unicode general categories of punctuation and symbols.
    internal fun Char.isPunctuation(): Boolean {
        val type = Character.getType(this)
        return type == Character.CONNECTOR_PUNCTUATION.toInt() ||
            type == Character.DASH_PUNCTUATION.toInt() ||
            type == Character.START_PUNCTUATION.toInt() ||
            type == Character.END_PUNCTUATION.toInt() ||
            type == Character.INITIAL_QUOTE_PUNCTUATION.toInt() ||
            type == Character.FINAL_QUOTE_PUNCTUATION.toInt() ||
            type == Character.OTHER_PUNCTUATION.toInt()
    }
    internal fun Char.isSymbol(): Boolean {
        val type = Character.getType(this)
        return type == Character.MATH_SYMBOL.toInt() || type == Character.CURRENCY_SYMBOL.toInt() ||
            type == Character.MODIFIER_SYMBOL.toInt() || type == Character.OTHER_SYMBOL.toInt()
    }
    private fun String.fold() = lowercase().filter { it.isLetterOrDigit() }
    /** Collapses runs of whitespace to single spaces and drops them at the ends. */
    fun collapse(text: String) = text.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
    private fun String.trimmedLongForm() = collapse(trim { it.isWhitespace() || it in "“”\"'‘’,.:;" })
}
