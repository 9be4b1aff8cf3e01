package com.bradania.zotero.reading

import com.bradania.mendeley.reading.LineJoinBasis

/**
 * The seam between “where the lines break” and “what the words are”: [join] takes the
 * [DocumentStructureEstimator.Line]s of a block and produces the prepared text, in which a word split by a hyphen + line break is closed up as it is joined.
 */
class LineJoiner(private val vocab: HyphenVocabulary) {

    fun join(
        lines: List<DocumentStructureEstimator.Line>,
        keepEndHyphen: Boolean = true,
    ): JoinedLines {
        val sb = StringBuilder()
        val offsets = ArrayList<Int>(lines.size)
        val lineTexts = ArrayList<String>(lines.size)
        // The token the join point ends in, carried on across lines glued without a space.
        var run = ""
        for (i in lines.indices) {
            val line = lines[i]
            val t = line.text
            if (i == 0) {
                offsets.add(0)
                lineTexts.add(t)
                sb.append(t)
                run = lastToken(t)
                continue
            }

            val previous = lines[i - 1]
            val prev = lineTexts[i - 1]
            val prevLast = HyphenVocabulary.wordKey(lastToken(prev))
            val curFirst = HyphenVocabulary.wordKey(firstToken(t))
            val joinHyphen = (previous.joinsNext || (prevLast to curFirst) in vocab.joinPairs) &&
                // A marked break whose hyphen the text does not end in yet: put it back for the decision.
                (sb.isEmpty() || sb.last() != '-')
            // The restored hyphen lets lineBoundary see the break, and it also ends up in the run
            // that is carried on.
            val before = if (joinHyphen) "$prev-" else prev
            val runBefore = if (joinHyphen) "$run-" else run

            // A line that is neither on the row nor below where a word goes on gets the plain
            // separator, even after a hyphen.
            val goesOnTheRow = continuesOnTheRow(line, previous) ||
                // A line below the one it follows may still continue its word, unless it is an inline tail.
                (!line.isInlineTail && standsWhereAWordGoesOn(line, previous))
            val decision = if (goesOnTheRow) {
                lineBoundary(before, t, runBefore)
            } else {
                Boundary.Separator(DocumentStructureEstimator.joinSeparator(before, t))
            }
            var runSoFar = runBefore
            val sep: String
            when (decision) {
                is Boundary.Separator -> sep = (if (joinHyphen) "-" else "") + decision.text
                Boundary.KeepHyphen -> sep = if (joinHyphen) "-" else ""
                Boundary.DropHyphen -> {
                    if (!joinHyphen) {
                        // The hyphen is already in the text: take it out.
                        sb.deleteCharAt(sb.length - 1)
                        // lineTexts is kept equal to what sb holds, so offsets plus lengths still
                        // point at the right spans.
                        lineTexts[i - 1] = prev.dropLast(1)
                    }
                    // runSoFar ends in the hyphen here, either the one restored at line 38 or the
                    // one in the text.
                    runSoFar = runSoFar.dropLast(1)
                    sep = ""
                }
            }

            // The run goes on only across a tight join onto a line that is one single token.
            val continuedRun = sep.isEmpty() || (joinHyphen && sep == "-")
            // For example, run "multi-" dropped to "multi" joined to "purpose" becomes
            // "multipurpose". If "purpose" had a space after it, the run would restart with its
            // last token.
            run = if (continuedRun && t.all { !it.isWhitespace() }) runSoFar + t else lastToken(t)

            sb.append(sep)
            // Each offset is where its line starts in the joined text, after the separator.
            offsets.add(sb.length)
            lineTexts.add(t)
            sb.append(t)
        }

        val last = lines.lastOrNull()
        var endsWithHyphen = keepEndHyphen && last != null && last.joinsNext &&
            // Only a last line that ends in a letter gets its line-break hyphen back.
            lineTexts.last().let {
                it.isNotEmpty() && Character.isLetter(it.codePointBefore(it.length))
            }
        if (endsWithHyphen) {
            // The hyphen goes into both lineTexts and sb, so the last offset and line length still
            // add up to the text length.
            lineTexts[lineTexts.size - 1] = lineTexts.last() + "-"
            sb.append('-')
        }

        val joined = sb.toString()
        return JoinedLines(joined, lineTexts, offsets, endsWithHyphen)
    }

    /**
     * What goes at the boundary between two glued lines.
     *
     * @param previous the line above, with a line-break hyphen where [join] put one back.
     * @param next the line below.
     * @param run the token that ends [previous] as written across earlier joins; the last token
     *   of [previous] when null.
     */
    internal fun lineBoundary(previous: String, next: String, run: String? = null): Boundary {
        val ordinary = Boundary.Separator(DocumentStructureEstimator.joinSeparator(previous, next))
        // An empty next line, or one that starts with whitespace, always gets the ordinary
        // separator.
        val first = next.firstOrNull() ?: return ordinary
        if (first.isWhitespace()) return ordinary
        val firstCode = next.codePointAt(0)
        val firstIsLetter = Character.isAlphabetic(firstCode)
        val continuesWord = Character.isLowerCase(firstCode)
        val startsSentence = Character.isUpperCase(firstCode)
        val startsNumber = isSwiftNumber(firstCode)

        val left = run ?: lastToken(previous)
        val last = previous.lastOrNull()

        // Only a line ending in a hyphen — a visible one or a soft one — can hide a word the page
        // wrote solid.
        if (last != null && (last in LINE_BREAK_HYPHENS || last == SOFT_HYPHEN)) {
            val right = firstToken(next)
            val stem = previous.dropLast(1)
            // Combining marks are skipped, so an accented letter before the hyphen still counts as
            // a letter. Null means the stem is empty or holds only marks.
            val stemLast = lastBaseCodePoint(stem) ?: return ordinary
            if (Character.isWhitespace(stemLast) || Character.isSpaceChar(stemLast)) return ordinary
            val stemIsLetter = Character.isAlphabetic(stemLast)
            val stemIsDigit = isSwiftNumber(stemLast)

            // A soft hyphen goes between two letters when a word continues on the next line.
            if (last == SOFT_HYPHEN) {
                return if (stemIsLetter && firstIsLetter && isWordContinuation(right)) {
                    Boundary.DropHyphen
                } else {
                    ordinary
                }
            }

            // left always ends in the hyphen, because it is either the run with its hyphen or the
            // last token of previous.
            val runLeft = left.dropLast(1) // the half on the left, without the hyphen
            val halfL = HyphenVocabulary.lastUnit(runLeft)
            val halfR = HyphenVocabulary.firstUnit(right)

            // Links, paths and addresses are a world on their own:
            if (isAddress(left) || (isAddress(right) && (stemIsLetter || stemIsDigit))) {
                // A bracket opens new text; otherwise the hyphen goes only when the vocabulary
                // writes the halves solid.
                if (first == '(' || first == '[') return ordinary
                val headL = HyphenVocabulary.wordKey(HyphenVocabulary.lastSegment(halfL))
                val headR = HyphenVocabulary.wordKey(HyphenVocabulary.firstSegment(halfR))
                // If either head is empty, or the next line does not start lowercase, the address
                // keeps its hyphen.
                if (headL.isEmpty() || headR.isEmpty() || !continuesWord) return Boundary.KeepHyphen
                // The hyphen goes only when the joined heads are a word and the left head is not a
                // word by itself.
                if (vocab.writes(headL + headR) && !vocab.writes(headL)) {
                    return Boundary.DropHyphen
                }
                // Two letter-only halves, neither of which is a word on its own.
                if (stemIsLetter &&
                    HyphenVocabulary.characterBases(headL).all { Character.isAlphabetic(it) } &&
                    HyphenVocabulary.characterBases(headR).all { Character.isAlphabetic(it) } &&
                    !vocab.writes(headL) && !vocab.writes(headR)
                ) {
                    return Boundary.DropHyphen
                }
                return Boundary.KeepHyphen
            }

            if (stemIsLetter) {
                val hasWords = HyphenVocabulary.wordKey(halfL).isNotEmpty() &&
                    HyphenVocabulary.wordKey(halfR).isNotEmpty()
                if (firstIsLetter && continuesWord) {
                    if (!isWordContinuation(right) || !hasWords) return ordinary
                    // “short- and long-term”: a suspended hyphen, unless the page writes the pair solid.
                    if (halfR.lowercase() in SUSPENDED_HYPHEN_FOLLOWERS &&
                        !vocab.writes(HyphenVocabulary.wordKey(halfL) + HyphenVocabulary.wordKey(halfR))
                    ) {
                        return ordinary
                    }
                    // A one-letter left half keeps its hyphen, as in "e-" and "mail" joining to
                    // "e-mail".
                    val singleLetterEnd = HyphenVocabulary.characterCount(halfL) == 1
                    if (singleLetterEnd || HyphenVocabulary.endsInOneLetterAfterADigit(halfL)) {
                        return Boundary.KeepHyphen
                    }
                    return if (vocab.keepsHyphen(halfL, halfR)) {
                        Boundary.KeepHyphen
                    } else {
                        Boundary.DropHyphen
                    }
                }

                if (!hasWords) return ordinary
                if (firstIsLetter && startsSentence) {
                    // The hyphen goes only when the page writes the halves solid.
                    val writesClosed = if (HyphenVocabulary.opensTitleCasedPair(halfL, halfR)) {
                        vocab.writesWithItsCapitals(halfL, halfR) ||
                            vocab.writesOnlyWithCapitals(HyphenVocabulary.closedHalves(halfL, halfR))
                    } else {
                        vocab.writes(HyphenVocabulary.wordKey(halfL) + HyphenVocabulary.wordKey(halfR)) ||
                            vocab.writesWhatTheBreakParted(halfL, halfR)
                    }
                    if (writesClosed) {
                        return Boundary.DropHyphen
                    }

                    // A name on the left or an acronym on the right keeps its hyphen.
                    val firstContentCodePoint = HyphenVocabulary.characterBases(halfL).firstOrNull()
                    val namedLeft = firstContentCodePoint != null &&
                        (Character.isUpperCase(firstContentCodePoint) || isSwiftNumber(firstContentCodePoint))
                    val rightBases = HyphenVocabulary.characterBases(halfR)
                    // The right half counts as an acronym when it starts with two capitals or is
                    // one character.
                    val acronymicCase = rightBases.takeWhile { Character.isUpperCase(it) }.size >= 2 ||
                        rightBases.size == 1
                    return if (namedLeft || acronymicCase) Boundary.KeepHyphen else ordinary
                }
                if (startsNumber) {
                    // After a letter stem, a number keeps the hyphen when the left half holds a
                    // capital or a digit.
                    val isName = HyphenVocabulary.characterBases(halfL).any {
                        Character.isUpperCase(it) || isSwiftNumber(it)
                    }
                    return if (isName || vocab.writesCompound(halfL, halfR)) Boundary.KeepHyphen else ordinary
                }
                return ordinary
            }

            // After a digit, a closing bracket, a prime or an apostrophe the hyphen belongs to the text.
            if (!stemIsDigit &&
                (!Character.isBmpCodePoint(stemLast) || stemLast.toChar() !in ")]}\u2032\u2019")
            ) {
                return ordinary
            }
            // For example, "(a)-" followed by "b" keeps the hyphen. A stem like this followed by
            // anything other than a letter, a number or "(" gets the ordinary separator.
            return if (firstIsLetter || startsNumber || first == '(') Boundary.KeepHyphen else ordinary
        }

        // An address cut at a line end goes on without a space.
        val blocksLast = left.lastOrNull()?.takeIf { it in ADDRESS_BREAK_SIGNS }
        if (blocksLast == null) return ordinary

        // An empty separator glues the address with no space.
        if (continuesAddress(left, firstToken(next))) return Boundary.Separator("")
        return ordinary
    }

    /**
     * The join the shipped reader does: the same line breaks, decided by the older word lists
     * and with no geometry.
     */
    fun shippedJoin(lines: List<DocumentStructureEstimator.Line>): JoinedLines {
        val sb = StringBuilder()
        val offsets = ArrayList<Int>(lines.size)
        val lineTexts = ArrayList<String>(lines.size)
        for (i in lines.indices) {
            val line = lines[i]
            val t = line.text
            if (i == 0) {
                offsets.add(0)
                lineTexts.add(t)
                sb.append(t)
                continue
            }

            val previous = lines[i - 1]
            val prev = lineTexts[i - 1]
            val prevLast = HyphenVocabulary.shippedWordKey(lastToken(prev))
            val curFirst = HyphenVocabulary.shippedWordKey(firstToken(t))
            val glued = previous.joinsNext || (prevLast to curFirst) in vocab.shippedJoinPairs
            if (glued) {
                // The shipped join takes the hyphen off first and puts it back only on a record
                // hit.
                if (sb.isNotEmpty() && sb.last() == '-') {
                    sb.deleteCharAt(sb.length - 1)
                    lineTexts[i - 1] = prev.dropLast(1)
                }
                // The hyphen stays when the next token has one, or when the old lists know the
                // pair only hyphenated.
                val recordHit = firstToken(t).contains('-') ||
                    (prevLast + curFirst) !in vocab.plainWords &&
                    (
                        HyphenVocabulary.shippedHyphenKey(lastToken(prev)) + "-" +
                            HyphenVocabulary.shippedHyphenKey(firstToken(t))
                        ) in vocab.hyphenWords
                if (recordHit) {
                    sb.append('-')
                }
            } else if (sb.isNotEmpty() && sb.last() == '-') {
                val firstChar = t.firstOrNull()
                if (firstChar != null && Character.isLowerCase(firstChar)) {
                    sb.deleteCharAt(sb.length - 1)
                    lineTexts[i - 1] = prev.dropLast(1)
                } else {
                    sb.append(DocumentStructureEstimator.joinSeparator(prev, t))
                }
            } else {
                sb.append(DocumentStructureEstimator.joinSeparator(prev, t))
            }
            offsets.add(sb.length)
            lineTexts.add(t)
            sb.append(t)
        }
        val joined = sb.toString()
        return JoinedLines(joined, lineTexts, offsets)
    }

    /**
     * The shipped join as records over the prepared text: a dropped line end as an edit, a
     * different boundary as a separator. Null when both joins agree or when the records do not
     * rebuild the shipped text.
     */
    fun shippedRecords(
        lines: List<DocumentStructureEstimator.Line>,
        joined: JoinedLines = join(lines),
    ): List<LineJoinBasis.Line>? {
        val shipped = shippedJoin(lines)
        if (shipped.text == joined.text) return null
        val total = lines.size
        // join always adds one offset per line, but a joined value passed in may not.
        if (joined.offsets.size != total || shipped.offsets.size != total) return null

        val records = ArrayList<LineJoinBasis.Line>(total)
        for (k in 0 until total) {
            val start = joined.offsets[k]
            val end = start + joined.lineTexts[k].length
            val next = if (k + 1 < total) joined.offsets[k + 1] else joined.text.length
            val shippedStart = shipped.offsets[k]
            val shippedNext = if (k + 1 < total) shipped.offsets[k + 1] else shipped.text.length
            // These checks keep the substrings below within bounds. A record set that cannot be
            // cut up this way is refused.
            if (start > end || end > next || next > joined.text.length || shippedStart > shippedNext) return null

            val line = joined.text.substring(start, end)
            val boundary = joined.text.substring(end, next)
            val shippedAfter = shipped.text.substring(shippedStart, shippedNext)

            // The shipped span of a line covers the line plus its boundary. The common prefix
            // shows where shipped stopped copying the line. For example, line "multi-" against
            // shipped "multipurpose…" gives prefix 5 and an edit removing 1 char at 5.
            var prefix = 0
            while (prefix < line.length && prefix < shippedAfter.length && line[prefix] == shippedAfter[prefix]) {
                prefix++
            }
            val edits = if (prefix < line.length) {
                listOf(LineJoinBasis.Edit(prefix, line.length - prefix, ""))
            } else {
                emptyList()
            }
            // Whatever shipped has after the prefix stands in for the boundary, and it is recorded
            // only where it differs.
            val shippedBoundary = shippedAfter.substring(prefix)
            val boundaryDiff = if (shippedBoundary != boundary) shippedBoundary else null
            records.add(LineJoinBasis.Line(start, line.length, emptyList(), boundaryDiff, edits))
        }
        // The records count only when they rebuild the shipped text from the prepared one.
        val basis = LineJoinBasis.of(joined.text, records) ?: return null
        // Records that do not rebuild the shipped text exactly give null, not a partial result.
        return if (basis.lineJoinText == shipped.text) records else null
    }

    private fun lastBaseCodePoint(text: String): Int? {
        var length = text.length
        while (length > 0) {
            val codePoint = text.codePointBefore(length)
            val width = Character.charCount(codePoint)
            val type = Character.getType(codePoint)
            if (type != Character.NON_SPACING_MARK.toInt() &&
                type != Character.COMBINING_SPACING_MARK.toInt() &&
                type != Character.ENCLOSING_MARK.toInt()
            ) {
                return codePoint
            }
            length -= width
        }
        return null
    }

    /** What stands at the boundary between two glued lines. */
    sealed class Boundary {
        object KeepHyphen : Boundary()
        object DropHyphen : Boundary()
        data class Separator(val text: String) : Boundary()
    }

    companion object {
        /**
         * The hyphens a line can end with at a line break; the soft hyphen is [SOFT_HYPHEN].
         */
        private val LINE_BREAK_HYPHENS = setOf(
            '-', // hyphen-minus
            '\u058A', // Armenian hyphen
            '\u1400', // Canadian syllabics hyphen
            '\u1806', // Mongolian todo soft hyphen
            '\u2010', // hyphen
            '\u2E17', // double oblique hyphen
            '\u2E1A', // hyphen with diaeresis
            '\u30A0', // katakana-hiragana double hyphen
            '\uFE63', // small hyphen-minus
            '\uFF0D', // fullwidth hyphen-minus
        )

        private const val SOFT_HYPHEN = '\u00AD'

        /** Signs at which URLs and paths are cut at a line end. */
        private val ADDRESS_BREAK_SIGNS = setOf('/', '.', '_', '=', '?', '&', '#', '%', ':', '~', '+')

        /**
         * Largest baseline difference, as a share of the font size, for lines on one visual row.
         */
        private const val SAME_ROW_BASELINE_SLACK = 0.25f

        /** Maximum normalized abutting gap for text in the same visual row. */
        private const val SAME_ROW_ABUTTING_GAP = 0.6f

        /**
         * Words after which a line-end hyphen is a suspended one, as in “short- and long-term”.
         */
        private val SUSPENDED_HYPHEN_FOLLOWERS = setOf("and", "or", "und", "oder", "et", "ou")

        /** Whether [text] ends in a hyphen a line break may have put there. */
        fun endsInLineBreakHyphen(text: String): Boolean {
            val last = text.lastOrNull() ?: return false
            return last in LINE_BREAK_HYPHENS || last == SOFT_HYPHEN
        }

        /** The last token of [text]: what follows its last whitespace. */
        fun lastToken(text: String): String = text.takeLastWhile { !it.isWhitespace() }

        fun firstToken(text: String): String = text.takeWhile { !it.isWhitespace() }

        /** A link, a path or an e-mail address: over line breaks they glue solid. */
        fun isAddress(token: String): Boolean {
            if ("://" in token) return true
            val lower = token.lowercase()
            if (lower.startsWith("www.") || "doi.org/" in lower) return true
            val at = token.indexOf('@')
            return at > 0 && at < token.length - 1 &&
                token.substring(0, at).any(Char::isLetter) &&
                token.substring(at + 1).any(Char::isLetter)
        }

        /**
         * Whether an address that [run] ends, cut after one of the break signs, goes on in
         * [right] without a space. A `.` only counts before a lowercase letter, a long run of
         * digits or a path; a period ending a sentence keeps its space.
         */
        fun continuesAddress(run: String, right: String): Boolean {
            val last = run.lastOrNull() ?: return false
            if (last !in ADDRESS_BREAK_SIGNS) return false
            val n = right.firstOrNull() ?: return false
            if (n == '[' || n == '(' || n == '<' || !isAddress(run)) return false
            // A new address on the next line starts afresh.
            val opening = right.lowercase()
            if (!run.endsWith("://") &&
                (opening.startsWith("http") || opening.startsWith("www.") || opening.startsWith("doi:"))
            ) {
                return false
            }
            if (last in "=?&%:~+_#") return true
            val digits = right.takeWhile(Character::isDigit).length
            return when (last) {
                '.' -> when {
                    // After a ".", a digit continues only with four or more digits or a "/". For
                    // example, "12" keeps the space, and "2024" or "5/x" glues.
                    n.isDigit() -> digits >= 4 || '/' in right
                    else -> n.isLetter() && Character.isLowerCase(n)
                }
                else -> when {
                    // This branch is "/", the only break sign left. Digits glue from four on, with
                    // a "/", or with a "." after at least two digits.
                    n.isDigit() -> digits >= 4 || '/' in right || ('.' in right && digits >= 2)
                    else -> right.trim('.', ',', ';', ':', ')', ']', '\u201D', '\u2019', '"', '\'').let { core ->
                        core.isNotEmpty() && core.any { !it.isLetter() || it.isDigit() }
                    }
                }
            }
        }

        /**
         * Whether [token] reads as the rest of a word: two or more letters, or a single ASCII
         * letter that is not followed by a math sign.
         */
        fun isWordContinuation(token: String): Boolean {
            var letters = 0
            var onlyAscii = false
            var unit = -1
            var continuesWithOperator = false
            var i = 0
            // Letters are counted only up to the first non-letter. unit marks that position, and
            // everything after it is ignored.
            while (i < token.length) {
                val codePoint = token.codePointAt(i)
                val end = i + Character.charCount(codePoint)
                // A character takes the combining marks after it along.
                var cursor = end
                while (cursor < token.length) {
                    val next = token.codePointAt(cursor)
                    if (!HyphenVocabulary.isCombiningMark(next)) break
                    cursor += Character.charCount(next)
                }
                when {
                    unit >= 0 -> Unit
                    Character.isAlphabetic(codePoint) -> {
                        letters++
                        if (letters == 1) onlyAscii = codePoint < 128 && cursor - i == 1
                    }
                    else -> {
                        unit = i
                        // A single letter before a math sign is a symbol, not the rest of a word.
                        continuesWithOperator = codePoint < Character.MIN_SUPPLEMENTARY_CODE_POINT &&
                            codePoint.toChar() in DocumentStructureEstimator.MATH_SYMBOLS ||
                            InlineMathRules.isSuspectScalar(codePoint)
                    }
                }
                i = cursor
            }
            // No letters means no continuation. Two or more letters always continue. A single
            // non-ASCII letter never does.
            return when {
                letters == 0 -> false
                letters != 1 -> true
                !onlyAscii -> false
                else -> unit < 0 || !continuesWithOperator
            }
        }

        /**
         * Whether [line] stands where the word of [previous] may go on: on another page, without
         * a baseline, or clearly below it and either later in the text or overlapping it
         * horizontally.
         */
        fun standsWhereAWordGoesOn(
            line: DocumentStructureEstimator.Line,
            previous: DocumentStructureEstimator.Line,
        ): Boolean {
            // Without a baseline on either line the position cannot rule out a continuation, so it
            // counts as one.
            val b = line.baseline ?: return true
            val k = previous.baseline ?: return true
            if (line.pageIndex != previous.pageIndex) return true
            val depth = maxOf(line.fontSize, previous.fontSize)
            // Baselines here are smaller further down. For example, with font size 10 and a
            // previous baseline of 700, the line must sit below 695.
            if (b >= k - depth * 0.5f) return false
            // Below the previous line, the line must also come later in character order or overlap
            // it horizontally.
            return line.startCharIndex > previous.startCharIndex ||
                minOf(line.right, previous.right) > maxOf(line.left, previous.left)
        }

        /**
         * Whether line continues previous on the same visual row: same page, later in character
         * order, baselines close, and a small gap.
         */
        fun continuesOnTheRow(
            line: DocumentStructureEstimator.Line,
            previous: DocumentStructureEstimator.Line,
        ): Boolean {
            val baseline = line.baseline ?: return false
            val overBaseline = previous.baseline ?: return false
            if (line.pageIndex != previous.pageIndex) return false
            // A negative start index on previous, or a line not after it in character order, never
            // counts as the same row.
            if (previous.startCharIndex < 0 || line.startCharIndex <= previous.startCharIndex) return false
            val scale = maxOf(line.fontSize, previous.fontSize)
            val gap = line.left - previous.right
            // For example, at font size 10 the baselines may differ by up to 2.5, and the gap may
            // run from -2.5 (a slight overlap) to 6.
            return kotlin.math.abs(baseline - overBaseline) <= scale * SAME_ROW_BASELINE_SLACK &&
                gap >= -scale * SAME_ROW_BASELINE_SLACK &&
                gap <= scale * SAME_ROW_ABUTTING_GAP
        }
    }
}
