package com.bradania.mendeley.translation

/**
 * A dependency-free sentence boundary detector working on character ranges of a [String].
 *
 * Returned ranges exclude leading/trailing whitespace and are disjoint.
 *
 *  - Terminators: . ? ! Devanagari danda/double danda, the Arabic question mark and the Arabic
 *    full stop end a sentence when followed by whitespace or the end of input. The east-Asian
 *    。！？．｡ end a sentence directly.
 *  - Closing brackets/quotes right after a terminator stay with the sentence they close.
 *  - Citation markers between the terminator and the space ("text.[12, 13] Next", "text.12 Next")
 *    are kept with the sentence they cite, and the split lands after them.
 *  - No split inside a protected range, before a piece with too few letters, after an unclosed
 *    bracket, after an abbreviation or a numbered label (Fig. 2., Eq. IV:), or before a lowercase
 *    word following a period.
 */
object SentenceSplitter {
    /** Pieces with fewer letters than this are merged into a neighbouring piece. */
    const val MINIMUM_LETTERS = 2

    /**
     * Matches whitespace plus no-break, thin and narrow no-break spaces, which \s alone may miss.
     */
    private const val SPACE = "[\\s\\u00A0\\u2009\\u202F]"

    /**
     * Entries are lowercase and compared with the lowercased word before the final period.
     */
    val abbreviations = setOf(
        // Reference and document abbreviations.
        "al", "fig", "figs", "eq", "eqs", "e.g", "i.e", "cf", "vs", "ref", "refs", "sec", "secs", "tab", "tabs",
        "no", "nos", "vol", "vols", "pp", "p", "ch", "chap", "approx", "ca", "resp",
        // Honorifics, titles, and general Latin abbreviations.
        "dr", "prof", "mr", "mrs", "ms", "st", "jr", "sr", "inc", "ltd", "co", "corp",
        "dept", "univ", "ed", "eds", "suppl", "supp", "viz", "ex",
        // Numbered mathematical blocks and scientific nomenclature.
        "art", "fn", "app", "thm", "def", "prop", "lem", "cor",
        "alg", "ser", "spp", "sp", "var", "subsp", "abb",
        // German abbreviations.
        "bzw", "vgl", "z.b", "d.h", "u.a", "usw", "ggf", "nr", "gl", "kap", "bd", "hrsg",
        // Further German abbreviations and single letters.
        "evtl", "inkl", "bspw", "sog", "ebd", "z", "d", "u"
    )

    /** A piece that is only a numbered label: a short word followed by a number or roman
     *  numeral and a period or colon, such as "Fig. 2." or "Eq. IV:". */
    private val label = Regex("^\\p{L}{1,12}\\.?$SPACE*[0-9IVX]{1,4}[a-z]?[.:]$")

    // Terminators that end a sentence only when followed by whitespace or the end of input.
    private fun isSpacedStop(c: Char) =
        c == '.' || c == '!' || c == '?' || c == '।' || c == '॥' || c == '؟' || c == '۔'

    // Terminators that end a sentence directly.
    private fun isCjkStop(c: Char) =
        c == '。' || c == '！' || c == '？' || c == '．' || c == '｡'

    // Closing brackets/quotes kept with the sentence they close.
    private fun isCloser(c: Char) = c == '"' || c == '\'' || c == ')' || c == ']' ||
        c == '”' || c == '’' || c == '»' || c == '」' || c == '』' ||
        c == '）' || c == '】' || c == '］' || c == '\u3009' || c == '》'

    /**
     * isSpaceChar adds Unicode space separators such as no-break space that isWhitespace excludes.
     */
    private fun isSpace(c: Char) = Character.isWhitespace(c) || Character.isSpaceChar(c)

    private fun tokenized(text: String): List<IntRange> {
        val ranges = mutableListOf<IntRange>()
        var start = 0
        var index = 0
        val length = text.length
        while (index < length) {
            val character = text[index]
            val isCjk = isCjkStop(character)
            if (!isCjk && !isSpacedStop(character)) {
                index += 1
                continue
            }
            var end = index + 1
            // Runs of terminators ("?!", "...") are consumed together so the split lands after the
            // last one.
            while (end < length && (isSpacedStop(text[end]) || isCjkStop(text[end]))) end += 1
            while (end < length && isCloser(text[end])) end += 1
            // A point ．between digits is a decimal/ordinal (3．14), not a sentence end.
            if (character == '．' && end < length && text[end].isDigit() &&
                index > 0 && text[index - 1].isDigit()) {
                // Resuming at end skips any closers already consumed, and start stays put, so the
                // number stays within one piece.
                index = end
                continue
            }
            // A CJK stop splits even when a letter follows directly; a spaced stop before a
            // non-space (e.g. "3.14", "e.g") is skipped.
            if (isCjk || end >= length || isSpace(text[end])) {
                // Trailing whitespace belongs to the finished piece, so the next piece starts on
                // its first visible character.
                while (end < length && isSpace(text[end])) end += 1
                if (end > start) ranges += start until end
                start = end
            }
            index = end
        }
        // Whatever follows the last accepted terminator becomes the final piece, even without a
        // terminator of its own.
        if (start < length) ranges += start until length
        // Text without any terminator (or all whitespace) still yields one range covering the
        // whole input, so the result is never empty for non-empty text.
        if (ranges.isEmpty()) ranges += 0 until length
        return ranges
    }

    private fun mergedFalseStops(pieces: List<IntRange>, text: String, prot: List<IntRange>): List<IntRange> {
        val merged = mutableListOf<IntRange>()
        for (piece in pieces) {
            val previous = merged.lastOrNull()
            if (previous == null) {
                merged += piece
            } else if (continuesSentence(previous, piece, text, prot)) {
                // Merging chains: the grown range becomes the previous piece for the next check,
                // so several false stops in a row collapse into one sentence.
                merged[merged.size - 1] = previous.first until piece.last + 1
            } else {
                merged += piece
            }
        }
        // A first piece with too few letters joins the piece after it.
        if (merged.size > 1 && letterCount(merged[0], text) < MINIMUM_LETTERS) {
            // Only the first piece is checked here; later short pieces were already joined to the
            // left by continuesSentence.
            merged[1] = merged[0].first until merged[1].last + 1
            merged.removeAt(0)
        }
        return merged
    }

    /**
     * Whether [next] continues the sentence in [piece]: the boundary lies inside a protected
     * range, [next] has too few letters, [piece] leaves a bracket open, ends in an abbreviation
     * or a numbered label, or ends in a period followed by a lowercase word.
     */
    private fun continuesSentence(piece: IntRange, next: IntRange, text: String, prot: List<IntRange>): Boolean {
        val boundary = next.first
        // Only a boundary strictly inside a protected range counts; one that falls exactly on a
        // protected range's first index or just past its last is a real split.
        if (prot.any { it.first < boundary && boundary < it.last + 1 }) return true
        val previous = text.substring(piece.first, piece.last + 1)
        val nextPiece = text.substring(next.first, next.last + 1)
        // Too-short remnants join left.
        if (letterCount(next, text) < MINIMUM_LETTERS) return true
        // An unmatched opening bracket (round or square) keeps the next piece attached.
        if (opensMoreThanItCloses(previous)) return true
        val sentence = previous.trim { isSpace(it) }
        // An abbreviation before the terminator is not a sentence end.
        if (endsInAbbreviation(sentence)) return true
        // Numbered labels (Fig. 2., Eq. IV:) do not end a sentence.
        if (isLabel(sentence)) return true
        // A period followed directly by a lowercase word continues the sentence.
        if (sentence.endsWith(".")) {
            // Only space and no-break space separate words here; other whitespace stays inside the
            // first word.
            val first = nextPiece.trim { isSpace(it) }.split(' ', '\u00A0').firstOrNull { it.isNotEmpty() } ?: return false
            // A word without any letter is not a sentence start, break in doubt.
            if (first.none { isLetter(it) }) return false
            // All-caps acronyms and camelCase/internal capitals are not a lowercase continuation.
            val capitalStart = first.any { isUpper(it) } || !Character.isLowerCase(first.codePointAt(0))
            // The next piece starting with a lowercase word keeps the sentence going, e.g.
            // "approx. three" or "see p. ten".
            if (!capitalStart) return true
        }
        return false
    }

    fun isLabel(piece: String) = label.containsMatchIn(piece)

    /**
     * Whether [ending] ends in a period preceded by a known abbreviation from [abbreviations]
     * or by a single capital letter.
     */
    fun endsInAbbreviation(ending: String): Boolean {
        if (!ending.endsWith(".")) return false
        // Splitting on '(' and '[' lets "(cf." or "[Fig." match; "e.g." keeps its inner period,
        // matching the "e.g" entry.
        val word = ending.dropLast(1).split(' ', '(', '[', '\u00A0').lastOrNull { it.isNotEmpty() } ?: return false
        if (word.isEmpty()) return false
        val key = word.lowercase()
        if (key in abbreviations) return true
        // A single capital letter ("E.") is taken as an initial.
        return word.codePointCount(0, word.length) == 1 && isUpper(word[0])
    }

    private fun opensMoreThanItCloses(text: String): Boolean {
        var round = 0
        var square = 0
        var index = 0
        while (index < text.length) {
            when (text[index]) {
                '(', '（' -> round += 1
                ')', '）' -> round -= 1
                '[' -> square += 1
                ']' -> square -= 1
            }
            index += 1
        }
        // Only an excess of openers counts; a stray closer drives the count negative and never
        // keeps the next piece attached.
        return round > 0 || square > 0
    }

    // Letters, including combining marks such as vowel signs.
    private fun isLetter(c: Char) = c.isLetter() ||
        Character.getType(c).toByte().let { it == Character.NON_SPACING_MARK || it == Character.COMBINING_SPACING_MARK || it == Character.ENCLOSING_MARK }

    /** Strict uppercase (Lu or Lt) only, so that an uncased letter (虚) stays false. */
    private fun isUpper(c: Char) = c.isUpperCase() || c.isTitleCase()

    private fun letterCount(range: IntRange, text: String): Int {
        var count = 0
        var index = range.first
        // Steps by code point so a surrogate pair counts as one letter rather than two halves.
        while (index <= range.last) {
            val code = text.codePointAt(index)
            if (Character.isLetter(code) || Character.getType(code).toByte().let { it == Character.NON_SPACING_MARK || it == Character.COMBINING_SPACING_MARK || it == Character.ENCLOSING_MARK }) count += 1
            index += Character.charCount(code)
        }
        return count
    }

    // A terminator followed directly by a citation marker: a bracketed number list
    // ("[12, 13]", "[490-495]", en dash) or a bare numeric superscript.
    private val citationStop = Regex(
        """(?<=[\p{L})\]])[.!?]""" + // the sentence terminator
        """(?:\[[0-9,\s\u00A0\u2013\u2212-]+\]""" + // [12] or [12, 13] or [490-495]
        """|[0-9]{1,3}(?:[,\u2013\u2212-][0-9]{1,3})*)""" + // numeric superscript without brackets
        """$SPACE+(?=\p{Lu})""") // then whitespace and a capital sentence start

    /** Splits a piece after each citation marker directly following its terminator. */
    private fun splitAfterCitations(piece: IntRange, text: String): List<IntRange> {
        // The region starts at 0 so the lookbehind sees the character before the piece,
        // and ends with the piece so no match runs past it.
        val scope = text.substring(0, piece.last + 1)
        // Scanning starts at the piece's first index inside a prefix ending at the piece, so the
        // lookbehind can see the character before the piece while every match stays within it.
        val stops = citationStop.findAll(scope, startIndex = piece.first).toList()
        if (stops.isEmpty()) return listOf(piece)
        val split = mutableListOf<IntRange>()
        var start = piece.first
        for (stop in stops) {
            // Each piece ends after the citation and the following whitespace; the capital letter
            // stays with the next piece.
            val end = stop.range.last + 1
            split += start until end
            start = end
        }
        // The remainder after the last citation stays a piece of its own.
        if (start <= piece.last) split += start..piece.last
        return split
    }

    private fun trimmed(range: IntRange, text: String): IntRange? {
        var start = range.first
        var end = range.last + 1
        // Both ends shrink until a visible character; a range of pure whitespace yields null and
        // is dropped.
        while (start < end && isSpace(text[start])) start += 1
        while (end > start && isSpace(text[end - 1])) end -= 1
        return if (end > start) start until end else null
    }

    /**
     * language is not used by the splitting; protected ranges are index ranges into text that must
     * not contain a boundary.
     */
    fun sentences(text: String, language: String? = null, protected: List<IntRange> = emptyList()): List<IntRange> {
        if (text.isEmpty()) return emptyList()
        val tokenized = tokenized(text)
        // False stops are merged before citation splits, so an abbreviation boundary is resolved
        // first and citation splits can only cut merged pieces further.
        val spaced = mergedFalseStops(tokenized, text, protected)
        // Citation splits and trimming run last, so returned ranges never start or end with
        // whitespace.
        return spaced.flatMap { splitAfterCitations(it, text) }.mapNotNull { trimmed(it, text) }
    }
}
