/*
 * Decides whether a raised run in a block's text is a footnote or reference mark, rather than an
 * exponent, an ordinal suffix or an ion charge. It also splits a mark into its labels and finds a
 * mark at the start of a note's text. isMarker reads the run's text through markerText, then tries
 * ordinal and charge patterns against the characters around the run, then the mark's own
 * characters, and last the word or bracketed year before it. labels expands an accepted mark, and
 * opening with leadingMarker recognises the mark that begins a note body. The object keeps only
 * constant sets, so calls share no state.
 */
package com.bradania.mendeley.reading

import com.bradania.zotero.reading.isSwiftLetter

object FootnoteMarker {
    /**
     * Non-digit symbols that may form a mark on their own. canonical folds the star variants among
     * them into '*'.
     */
    private val SIGNS = "*∗⋆★†‡§¶#‖".toSet()
    /**
     * The only characters, besides signs, that a numeric mark may hold: digits, comma, semicolon,
     * three dash forms, square and round brackets, and space.
     */
    private val MARKER_DIGITS = "0123456789,;–-−[]() ".toSet()
    /**
     * Sentence punctuation and closing quotes; a mark placed right after one of these is accepted
     * without looking at the word before it.
     */
    private val CLAUSE_ENDS = ".,;:!?”’\"".toSet()

    // Longest digit run that is read as a label.
    private const val MAX_DIGITS = 3

    // A numeric range is expanded into its labels only when narrower than this.
    private const val MAX_RANGE = 100
    /**
     * A leading number glued to one of these openings is still read as a mark by leadingMarker.
     */
    private val URL_OPENINGS = listOf("http://", "https://", "www.")

    // English ordinal suffixes, raised after a number or a lone letter.
    private val ORDINAL_SUFFIXES = setOf("st", "nd", "rd", "th")

    // Words that commonly carry a raised exponent (sin², log²) rather than a note mark.
    private val POWER_TAKING_WORDS = setOf(
        "sin", "cos", "tan", "cot", "sec", "csc",
        "sinh", "cosh", "tanh", "coth",
        "log", "exp", "max", "min", "det", "dim", "mod",
        "lim", "sup", "inf", "arg", "erf", "sgn",
        "mol", "rad", "deg", "bar",
    )

    /**
     * Only SUPERSCRIPT runs can pass, and the ordinal and charge checks may accept the mark before
     * its characters are tested. Example: in "result" followed by a raised "3", the mark has a
     * digit, the previous character is 't', and the walk back finds the six-letter word "result",
     * which is not in POWER_TAKING_WORDS, so the result is true. A raised "2" after "sin" gives
     * false.
     */
    fun isMarker(run: InlineScriptRules.BlockRun, text: String): Boolean {
        if (run.kind != InlineScriptRules.Kind.SUPERSCRIPT) return false
        val marker = markerText(run, text) ?: return false
        // Only horizontal spaces are trimmed here; line breaks stay and then fail the character
        // checks.
        val trimmed = marker.trim { it == ' ' || it == '\t' || it.category == CharCategory.SPACE_SEPARATOR }
        // A raised run holding only spaces is treated as a marker.
        if (trimmed.isEmpty()) return true
        // end steps back over whitespace before the run, so previous is the last non-whitespace
        // character before it, or null when only whitespace precedes it.
        var end = run.blockTextOffset
        while (charOrNull(text, end - 1)?.isWhitespace() == true) end -= 1
        val previous = charOrNull(text, end - 1)
        // An ordinal suffix only counts when it sits right against the preceding character, with
        // no whitespace between.
        if (trimmed.lowercase() in ORDINAL_SUFFIXES && end == run.blockTextOffset && previous != null) {
            if (previous in '0'..'9' || previous.category == CharCategory.DECIMAL_DIGIT_NUMBER) return true
            // A lone letter, with no letter before it or at the start of the text, may take an
            // ordinal suffix, as in "nth".
            val standsAlone = charOrNull(text, end - 2)?.let { !it.isSwiftLetter() } ?: true
            if (previous.isSwiftLetter() && standsAlone) return true
        }
        // A raised "+" right after a capital, with a digit directly after the run, is tested as a
        // charge. Example: in "x [AB" followed by a raised "+" and then "2", the walk back passes
        // "AB" and reaches '[', so the result is true.
        if (trimmed == "+" && end == run.blockTextOffset && previous != null && previous.isUpperCase()) {
            val followsDigit = charOrNull(text, run.blockTextOffset + run.utf16Length)?.isDigit() == true
            if (followsDigit) {
                var bracketStart = end
                // Walks back over at most eight letters, so a short ion name such as "[Na" can be
                // found before a charge mark.
                while (bracketStart > 0 && (charOrNull(text, bracketStart - 1)?.isSwiftLetter() == true) && end - bracketStart < 8) {
                    bracketStart -= 1
                }
                // A letter run opened by a bracket, space or list separator makes the raised "+" a
                // marker.
                if (charOrNull(text, bracketStart - 1)?.let { it in "[ ,;" } == true) return true
            }
        }
        // Example: "a, b" gives ["a", "b"] and "a,†" also counts as a letter list, but "†" alone
        // does not, because at least one lowercase letter is required.
        val groups = trimmed.split(',').map { it.trim(' ', '\t') }
        // A comma list of single lowercase letters, optionally mixed with signs, bypasses the
        // digit check.
        val letterList = groups.any { it.length == 1 && it[0].isLowerCase() } &&
            groups.all { it.length == 1 && (it[0].isLowerCase() || it[0] in SIGNS) }
        if (!letterList) {
            // A mark holding a sign may contain only signs and label punctuation.
            if (trimmed.any { it in SIGNS }) return trimmed.all { it in SIGNS || it in MARKER_DIGITS }
            if (!trimmed.all { it in MARKER_DIGITS }) return false
            // Without a sign, at least one digit is required.
            if (trimmed.none { it in '0'..'9' }) return false
        }
        // A mark opening with a dash is not a marker.
        if (trimmed[0] == '-' || trimmed[0] == '–') return false
        // Nothing but whitespace before the run, so there is no word to test and the mark is
        // accepted.
        if (previous == null) return true
        if (previous in CLAUSE_ENDS || previous in SIGNS) return true
        var token = end
        // A closing bracket before the mark is stepped over so the word or number inside it is
        // examined.
        var square = previous == ')' || previous == ']'
        // Exactly one closing bracket, round or square, is stepped over; in "))" the inner ')'
        // becomes last and the result is false.
        if (square) token -= 1
        val tokenEnd = token
        // With no character before the word or year, the mark is not a marker.
        val last = charOrNull(text, tokenEnd - 1) ?: return false
        return when {
            last.isSwiftLetter() -> {
                while (charOrNull(text, token - 1)?.isSwiftLetter() == true) token -= 1
                val wordLength = tokenEnd - token
                when {
                    // Three or more letters form a word; a mark after it is a
                    // marker unless the word takes exponents.
                    wordLength >= 3 -> text.substring(token, tokenEnd).lowercase() !in POWER_TAKING_WORDS
                    // A capitalised two-letter word such as "Li" counts, but not after a bracket
                    // or for a letter list.
                    !square && !letterList && wordLength == 2 && text[token].isUpperCase() && text[token + 1].isLowerCase() -> true
                    else -> false
                }
            }
            // After a bracket, a four-digit number such as a year makes the mark a marker.
            square && last in '0'..'9' -> {
                // Example: "(2020)" followed by a raised "1" steps back past ')' and counts four
                // digits, giving true; "(12)" counts two, giving false.
                while (charOrNull(text, token - 1)?.let { it in '0'..'9' } == true) token -= 1
                tokenEnd - token == 4
            }
            else -> false
        }
    }

    // The run's text within the block, or null when the run falls outside it.
    fun markerText(run: InlineScriptRules.BlockRun, text: String): String? {
        // end is exclusive, one past the run's last UTF-16 unit.
        val end = run.blockTextOffset + run.utf16Length
        // Out-of-range or empty runs give null, so callers never index past the text.
        return if (run.blockTextOffset >= 0 && run.utf16Length > 0 && end <= text.length) text.substring(run.blockTextOffset, end)
        else null
    }

    // The character at index, or null outside the text.
    private fun charOrNull(text: String, index: Int): Char? = if (index in text.indices) text[index] else null

    // Star-like signs all stand for the asterisk; every other sign stands for itself.
    private fun canonical(sign: Char): Char = when (sign) {
        '∗', '⋆', '★' -> '*'
        else -> sign
    }

    // The labels a mark stands for, with numeric ranges expanded; empty when
    // the mark holds anything besides labels and separators.
    fun labels(marker: String): List<String> {
        // Example: "1,3–5 †" gives "1", "3", "4", "5", "†". The comma flushes "1", the dash
        // flushes "3" and keeps it as the range start, the space expands "5" to "4" and "5", and
        // the sign is added as itself.
        val labels = mutableListOf<String>()
        var digits = StringBuilder()
        var rangeFrom: String? = null
        // Runs longer than MAX_DIGITS are dropped rather than split, so "1234" yields no label.
        fun flushDigits() {
            val number = digits.toString()
            digits = StringBuilder()
            if (number.isEmpty() || number.length > MAX_DIGITS) return
            val from = rangeFrom?.toIntOrNull()
            val to = number.toIntOrNull()
            // Example: "3–5" keeps "3", then adds "4" and "5"; "5–3" or a span of 100 or more
            // keeps only the upper bound as one label.
            if (from != null && to != null && from < to && to - from < MAX_RANGE) {
                // The lower bound was already added; add the rest of the range.
                for (value in (from + 1)..to) labels.add(value.toString())
            } else labels.add(number)
            rangeFrom = null
        }
        // Brackets and letters are not label characters here, so a mark such as "[1]" gives an
        // empty list.
        for (character in marker) when (character) {
            in '0'..'9' -> digits.append(character)
            in SIGNS -> {
                flushDigits()
                labels.add(canonical(character).toString())
            }
            '–', '-', '—' -> {
                val from = digits.toString()
                flushDigits()
                // The digits before the dash become the range start; a dash with no digits before
                // it starts no range.
                rangeFrom = from.ifEmpty { null }
            }
            ',', ';' -> flushDigits()
            // Whitespace separates labels; anything else means the mark is not a label list.
            else -> if (character.isWhitespace()) flushDigits() else return emptyList()
        }
        flushDigits()
        return labels
    }

    // Whether a superscript run starts at the first non-whitespace character of the text.
    fun opensWithARaisedMark(text: String, scripts: List<InlineScriptRules.BlockRun>): Boolean {
        var contentStart = 0
        while (contentStart < text.length && text[contentStart].isWhitespace()) contentStart += 1
        // Zero-length runs are ignored, so an empty superscript at the text start does not count.
        return scripts.any { it.kind == InlineScriptRules.Kind.SUPERSCRIPT && it.utf16Length > 0 && it.blockTextOffset == contentStart }
    }

    // The marker that opens the text, or null when there is none or no letter follows it.
    fun opening(text: String): String? {
        // Example: "  † See above" gives "†". "12 34" gives null because no letter follows the
        // number.
        val body = text.trimStart()
        val run = leadingMarker(body) ?: return null
        val rest = body.substring(run.second)
        // A marker followed only by non-letters, as in a bare number line, is not an opening.
        if (rest.isEmpty() || rest.all { !it.isLetter() }) return null
        return run.first
    }

    // A leading run of signs or of up to MAX_DIGITS digits, with its length in the text.
    private fun leadingMarker(text: String): Pair<String, Int>? {
        val first = text.firstOrNull() ?: return null
        if (first in SIGNS) {
            val run = text.takeWhile { it in SIGNS }
            // The returned length is that of the raw signs, so the caller can cut the text even
            // though signs are canonicalised.
            return run.map { canonical(it) }.joinToString("") to run.length
        }
        val digits = text.takeWhile { it in '0'..'9' }
        // A run of four or more digits, such as "1234", is not a mark, so opening returns null for
        // it.
        if (digits.isEmpty() || digits.length > MAX_DIGITS) return null
        val marker = digits to digits.length
        val rest = text.substring(digits.length)
        // Digits that end the text are returned, but opening then rejects them because nothing
        // follows.
        val next = rest.firstOrNull() ?: return marker
        if (next.isWhitespace()) return marker
        // "3. " counts, but "3.5" does not, because the dot must be followed by whitespace.
        if (next == '.' && rest.getOrNull(1)?.isWhitespace() == true) return marker
        // Digits directly followed by a capital, as in "2The", are read as a marker glued to the
        // sentence.
        if (next.isUpperCase()) return marker
        if (URL_OPENINGS.any { rest.startsWith(it) }) return marker
        // Code point type of the first following character; an opening bracket or opening quote
        // also ends the marker.
        return when (Character.getType(rest.codePointAt(0))) {
            // Example: "12(" or "12“" returns the marker; "3.5" fails here because '.' is other
            // punctuation.
            Character.START_PUNCTUATION.toInt(), Character.INITIAL_QUOTE_PUNCTUATION.toInt() -> marker
            else -> null
        }
    }
}
