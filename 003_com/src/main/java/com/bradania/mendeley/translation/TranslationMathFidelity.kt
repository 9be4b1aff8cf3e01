/*
 * Finds and compares the math in text so a translation can be checked against its source.
 * signature reduces a text to per-sign counts, a set of Greek and indexed names, and dash and
 * minus tallies, all on folded code points. compare diffs two signatures and, when the source has
 * any, lists English function words left beside symbols in a non-Latin translation. exposedMath
 * scans in three passes (code points, ASCII runs, then relations) up to a limit, and
 * fragmentEvidence and isEquationFragment weigh its token count against prose words.
 * operandBefore, operandAfter and classify drive most neighbour decisions, so changing them shifts
 * both views.
 */
package com.bradania.mendeley.translation

import java.text.Normalizer

object TranslationMathFidelity {
    /**
     * Result of compare. changed lists the sign keys whose counts differ, then the names present
     * on one side only, then the minus-sign key. untranslated lists English function words found
     * beside symbols in the translation.
     */
    data class Comparison(
        val changed: List<String> = emptyList(),
        val untranslated: List<String> = emptyList(),
    ) {
        /**
         * True when either list has an entry; both lists empty means the math matched.
         */
        val differs: Boolean get() = changed.isNotEmpty() || untranslated.isNotEmpty()
    }

    /**
     * Mutable tally filled only by signature(); compare reads two of them side by side.
     */
    class Signature {
        /**
         * Occurrences per sign key. A key is a folded sign, an accent key, or a composite such as
         * a closing bracket or marker followed by index digits.
         */
        val counts: MutableMap<String, Int> = HashMap()
        /**
         * A set, so repeats collapse: a Greek letter used once in the source and three times in
         * the translation still matches. It holds Greek letters, Greek letters with a digit index,
         * and short names such as "x1".
         */
        val names: MutableSet<String> = HashSet()
        /**
         * Minus signs not read as a hyphen between words; compare checks them against the other
         * side's dashes.
         */
        var minuses = 0
        /**
         * Every dash-like code point, minus signs included, so a minus rendered as a hyphen in a
         * translation still balances.
         */
        var dashes = 0
        /**
         * Arrows that read as prose. Each one is also in counts, and carriesMath subtracts them.
         */
        var proseArrows = 0

        /**
         * Dashes and prose arrows are not checked here. Each prose arrow is also in counts,
         * though, so in effect only dashes that are not minuses leave a text empty.
         */
        val isEmpty: Boolean get() = counts.isEmpty() && names.isEmpty() && minuses == 0
    }

    /**
     * Counts beyond the prose arrows, any minus, or a Greek name make it true; indexed ASCII names
     * such as "x1" alone do not. For "A → B" the arrow is prose: counts holds one arrow and
     * proseArrows is 1, so 1 > 1 fails.
     */
    fun carriesMath(text: String): Boolean {
        val signature = signature(text)
        return signature.counts.values.sum() > signature.proseArrows ||
            signature.minuses > 0 ||
            signature.names.any { it.isNotEmpty() && isGreek(it.codePointAt(0)) }
    }

    /**
     * Sorted keys make the output order stable, and a key missing on one side counts as zero.
     * Example: source "x = y = z" against translation "x = y" gives "=" counts of 2 and 1, so "="
     * is changed.
     */
    fun compare(source: String, translation: String): Comparison {
        val s = signature(source)
        val t = signature(translation)
        val changed = ArrayList<String>()
        for (key in (s.counts.keys + t.counts.keys).sorted()) {
            if ((s.counts[key] ?: 0) != (t.counts[key] ?: 0)) changed.add(key)
        }
        // Symmetric difference of the name sets, sorted, appended after the count keys.
        changed += ((s.names - t.names) + (t.names - s.names)).sorted()
        // A translation may write a minus as any dash. It is flagged only when it has fewer dashes
        // than the source has minuses, or more minuses than the source has dashes. Source "a − b"
        // (one minus, one dash) against "a - b" (one dash, no minus) passes.
        if (t.dashes < s.minuses || t.minuses > s.dashes) changed.add("\u2212")
        // The English-word check runs only when the source signature holds something, so a
        // math-free source never reports untranslated words.
        return Comparison(changed, if (s.isEmpty) emptyList() else englishAgainstMath(translation))
    }

    /**
     * A limit of 1 makes the scan stop at the first token.
     */
    fun carriesExposedMath(
        maskedText: String,
        symbols: Set<String> = emptySet(),
        ignoringFusedGreek: Boolean = false,
    ): Boolean =
        exposedMathInMasked(
            maskedText = maskedText,
            symbols = symbols,
            limit = 1,
            ignoringFusedGreek = ignoringFusedGreek,
        ).isNotEmpty()

    /**
     * Markers are swapped for the ATOM code point before scanning. ATOM counts as a math operand,
     * so an operator next to a masked span can still read as symbolic.
     */
    fun exposedMathInMasked(
        maskedText: String,
        symbols: Set<String> = emptySet(),
        limit: Int = Int.MAX_VALUE,
        ignoringFusedGreek: Boolean = false,
    ): List<Token> =
        exposedMath(withoutMarkers(maskedText), symbols, limit, ignoringFusedGreek)

    /**
     * Returns the input itself when no marker occurs; otherwise each bracketed one- or two-digit
     * marker becomes a single ATOM.
     */
    private fun withoutMarkers(maskedText: String): String =
        if (MARKER.containsMatchIn(maskedText)) maskedText.replace(MARKER, String(Character.toChars(ATOM)))
        else maskedText

    /**
     * Tokens come in pass order, not text order: all per-code-point tokens first, then letter-run
     * tokens, then relations. The list holds at most limit entries, and a non-positive limit or
     * empty text yields none.
     */
    fun exposedMath(
        text: String,
        symbols: Set<String> = emptySet(),
        limit: Int = Int.MAX_VALUE,
        ignoringFusedGreek: Boolean = false,
    ): List<Token> {
        // Working on code points keeps a supplementary-plane math letter at one index, so
        // neighbour checks see it whole.
        val s = text.codePoints().toArray()
        val out = ArrayList<Token>()
        if (limit <= 0 || s.isEmpty()) return out
        // Tag brackets are found once up front, and only the relation pass consults them.
        val tags = tagIndices(s)
        for (i in s.indices) {
            val v = s[i]
            when {
                // A Greek letter is skipped when it is a unit prefix, or, when ignoringFusedGreek
                // is set, when it is part of a word.
                isGreek(v) ->
                    if (!isMicroUnit(s, i) && (!ignoringFusedGreek || !isFusedGreek(s, i))) {
                        out.add(Token(Token.Kind.GREEK, str(v)))
                    }
                isMathSymbol(v) ->
                    // A math-font letter that stands for a Greek one is skipped like a fused Greek letter.
                    if (!ignoringFusedGreek || !foldsToGreek(v) || !isFusedGreek(s, i)) {
                        out.add(Token(Token.Kind.SYMBOL, str(v)))
                    }
                else -> contextualKind(s, i)?.let { out.add(Token(it, str(v))) }
            }
            // The limit is checked after every added token in each pass, so the scan ends as soon
            // as enough are found.
            if (out.size >= limit) return out
        }
        // Computed at most once per call, and only when a lone letter first needs it; null means
        // not yet computed.
        var english: Boolean? = null
        var i = 0
        while (i < s.size) {
            if (!isAsciiAlphanumeric(s[i])) {
                i++
                continue
            }
            var j = i
            // Finds the maximal ASCII alphanumeric run [i, j). i then jumps to j, so each run is
            // classified once.
            while (j < s.size && isAsciiAlphanumeric(s[j])) j++
            val kind = letterTokenKind(s, i, j, symbols)
            if (kind != null) {
                // Lone letters count as variables only in text that reads as English.
                if (kind == Token.Kind.VARIABLE && !(english ?: readsAsEnglish(s).also { english = it })) {
                    i = j
                    continue
                }
                out.add(Token(kind, str(s, i, j)))
                if (out.size >= limit) return out
            }
            i = j
        }
        // Relations outside tags count when they join symbolic operands.
        for (k in s.indices) {
            // Angle brackets of inline tags such as <b> are markup, not comparisons.
            if (k in tags) continue
            val v = s[k]
            // Only these four are checked here. The other comparison signs are context operators
            // already handled by contextualKind in the first pass.
            if ((v == '='.code || v == '<'.code || v == '>'.code || v == '\u00D7'.code) && relatesOperands(s, k)) {
                out.add(Token(Token.Kind.RELATION, str(v)))
                if (out.size >= limit) return out
            }
        }
        return out
    }

    /**
     * A code point outside the BMP becomes a surrogate pair.
     */
    private fun str(codePoint: Int): String = String(Character.toChars(codePoint))
    /**
     * Rebuilds the run [from, to) from its code points.
     */
    private fun str(s: IntArray, from: Int, to: Int): String =
        buildString { for (k in from until to) appendCodePoint(s[k]) }

    /**
     * ASCII A to Z and a to z only; accented letters are handled by joinsWord and isLetterOfAName.
     */
    private fun isAsciiLetter(u: Int) = u in 65..90 || u in 97..122
    private fun isAsciiDigit(u: Int) = u in 48..57
    private fun isAsciiAlphanumeric(u: Int) = isAsciiLetter(u) || isAsciiDigit(u)
    /**
     * ASCII space, tab and line feed plus a few Unicode space characters; carriage return is not
     * among them.
     */
    private fun isSpace(u: Int) =
        u == 32 || u == 0xA0 || u == 9 || u == 10 || u == 0x202F || u == 0x2009

    /**
     * The Greek and Coptic block from 0x0386 (except 0x0387) plus the whole Greek Extended block.
     */
    private fun isGreek(v: Int) =
        (v in 0x0386..0x03FF && v != 0x0387) || v in 0x1F00..0x1FFF

    /** Operators, math brackets and math letters, minus the operators that prose also uses. */
    private fun isMathSymbol(v: Int): Boolean = when (v) {
        in 0x2200..0x22FF -> v !in CONTEXTUAL_OPERATORS
        0x27E6, 0x27E7 -> true
        in 0x27C0..0x27EF, in 0x2980..0x29FF, in 0x2A00..0x2AFF -> true
        in 0x1D400..0x1D7FF -> true
        0x2016 -> true // double vertical line, the norm
        // Selected letterlike symbols only; the rest of that block is not math here.
        0x2102, 0x2107, in 0x210A..0x2113, 0x2115, in 0x2118..0x211D, 0x2124, in 0x2126..0x2128,
        0x212C, 0x212D, in 0x212F..0x2131, in 0x2133..0x2138,
        in 0x213C..0x2140, in 0x2145..0x2149 -> true
        else -> false
    }

    /** A mu right behind a number and before a short run of letters is a unit prefix ("5 μm"). */
    private fun isMicroUnit(s: IntArray, i: Int): Boolean {
        // Only this one Greek code point can be a prefix.
        if (s[i] != 0x03BC) return false
        var j = i - 1
        // One space may separate the number from the mu.
        if (j >= 0 && isSpace(s[j])) j--
        if (j < 0 || !isAsciiDigit(s[j])) return false
        var k = i + 1
        while (k < s.size && isAsciiLetter(s[k])) k++
        val unit = k - i - 1
        // Example "5 μm": the space is skipped, "5" is a digit and one letter follows, so this is
        // a unit and no Greek token or name results. A bare "5μ" has no letters after it and stays
        // Greek.
        return unit in 1..3
    }

    /** Whether the Greek run around [i] is glued to Latin letters, digits-then-letters or a hyphen,
     *  so that it is part of a word rather than a symbol of its own. */
    fun isFusedGreek(s: IntArray, i: Int): Boolean {
        var start = i
        while (start > 0 && isGreekToTheFusedRule(s[start - 1])) start--
        var end = i + 1
        while (end < s.size && isGreekToTheFusedRule(s[end])) end++
        val before =
            if (start > 0) {
                // Full-width forms are folded to ASCII before the test.
                val next = asciiFolded(s[start - 1])
                isAsciiAlphanumeric(next) || isWordHyphen(next)
            } else {
                false
            }
        // Anything alphanumeric or a hyphen right before the run fuses it, so "Aβ" and "2β" are
        // words.
        if (before) return true
        var after = end
        // Digits after the run are skipped, so the run fuses only if a letter or hyphen follows
        // them. "α2" stays a symbol, while "α2b" and "β-sheet" are fused.
        while (after < s.size && isAsciiDigit(asciiFolded(s[after]))) after++
        if (after >= s.size) return false
        val next = asciiFolded(s[after])
        return isAsciiLetter(next) || isWordHyphen(next)
    }

    private fun isGreekToTheFusedRule(v: Int) = isGreek(v) || foldsToGreek(v) || v == 0xB5

    /** Letterlike and math-alphanumeric code points that stand for a Greek letter. */
    private fun foldsToGreek(v: Int) =
        v == 0x2126 || v == 0x2206 || v in 0x1D6A8..0x1D7CB

    /**
     * Full-width ASCII variants map to their ASCII counterparts by a fixed offset; for example,
     * 0xFF21 becomes 0x41.
     */
    private fun asciiFolded(u: Int) = if (u in 0xFF01..0xFF5E) u - 0xFEE0 else u
    /**
     * Used for the fused-Greek rule; letter runs test hyphens with isHyphen instead.
     */
    private fun isWordHyphen(u: Int) = u == 45 || u in 0x2010..0x2013

    /**
     * What quantityBefore and quantityAfter report around +, the middle dot and /: digits only,
     * letters only, or anything else symbolic.
     */
    private enum class Quantity { NUMBER, LETTERS, SYMBOL }

    /**
     * With article set, a lone "a" is rejected because it may be the article; the star-operator
     * check sets it for the left side only. Short names, words, mixed runs and missing operands
     * never count.
     */
    private fun isQuantity(operand: Operand, article: Boolean): Boolean = when (operand.kind) {
        OperandKind.LETTER -> !article || operand.letter != 'a'.code
        OperandKind.NUMBER, OperandKind.MATH -> true
        else -> false
    }

    /**
     * ATOM counts here, so a masked span is an operand.
     */
    private fun isMathOperand(u: Int) =
        isGreek(u) || isMathSymbol(u) || u == 0xFFFC || u in CONTEXTUAL_OPERATORS

    /**
     * Example: "12" is NUMBER, "2x" MIXED, "x" LETTER carrying its code point, "x1" or "ab" SHORT,
     * and "abc" WORD. Callers always pass a non-empty range.
     */
    private fun classify(s: IntArray, from: Int, to: Int): Operand {
        if ((from until to).all { isAsciiDigit(s[it]) }) return NUMBER_OPERAND
        if (isAsciiDigit(s[from])) return MIXED_OPERAND
        return when (to - from) {
            1 -> Operand(OperandKind.LETTER, s[from])
            2 -> SHORT_OPERAND
            else -> WORD_OPERAND
        }
    }

    /**
     * Looks left across at most two spaces.
     */
    private fun operandBefore(i: Int, s: IntArray): Operand {
        var j = i - 1
        while (j >= 0 && isSpace(s[j]) && i - j <= 2) j--
        if (j < 0) return NO_OPERAND
        val c = s[j]
        // An alphanumeric neighbour is classified by its whole run, found by walking back to its
        // start.
        if (isAsciiAlphanumeric(c)) {
            var start = j
            while (start > 0 && isAsciiAlphanumeric(s[start - 1])) start--
            return classify(s, start, j + 1)
        }
        // A percent sign ends a number such as "5%".
        if (c == '%'.code) return NUMBER_OPERAND
        // Closing brackets and bars end a bracketed term, so they read as a math operand; any
        // other character means no operand.
        if (!isMathOperand(c) && c != ')'.code && c != ']'.code && c != '}'.code && c != '|'.code) return NO_OPERAND
        return MATH_OPERAND
    }

    /** How a glyph that both prose and math use reads at [i], or null when it reads as prose. */
    private fun contextualKind(s: IntArray, i: Int): Token.Kind? {
        // True for an adjacent character that could belong to a term; brackets of either direction
        // count.
        fun touchesOperand(u: Int?): Boolean =
            u != null && (isAsciiAlphanumeric(u) || isMathOperand(u) || u == ')'.code || u == '('.code ||
                u == ']'.code || u == '['.code)

        val v = s[i]
        val prev = if (i > 0) s[i - 1] else null
        val next = if (i + 1 < s.size) s[i + 1] else null
        when (v) {
            0x2212 -> {
                // A sign in front of a number is part of the number.
                if (next != null && (isAsciiDigit(next) || next == '.'.code) &&
                    (prev == null || !touchesOperand(prev) || prev == '('.code || prev == '['.code)
                ) return null
                // Only the gap after the sign matters: "5 − 3" reads as prose, while "5−3" reads
                // as a symbol.
                val spaced = next == null || isSpace(next)
                val before = operandBefore(i, s).kind
                val after = operandAfter(i, s).kind
                // Words and missing operands read as a dash. Numbers read as math only when
                // written tight, and any letter, short name, mixed run or math operand makes a
                // symbol. Example "x−3": before is LETTER and after is NUMBER, so the last branch
                // gives SYMBOL.
                return when {
                    before == OperandKind.WORD && after == OperandKind.WORD ||
                        before == OperandKind.NUMBER && after == OperandKind.WORD ||
                        before == OperandKind.WORD && after == OperandKind.NONE ||
                        before == OperandKind.NONE && after == OperandKind.WORD ||
                        before == OperandKind.NONE && after == OperandKind.NONE -> null
                    before == OperandKind.NONE && after == OperandKind.NUMBER ||
                        before == OperandKind.WORD && after == OperandKind.NUMBER ||
                        before == OperandKind.NUMBER && after == OperandKind.NUMBER ||
                        before == OperandKind.NUMBER && after == OperandKind.NONE ->
                        if (spaced) null else Token.Kind.SYMBOL
                    else -> Token.Kind.SYMBOL
                }
            }
            // Asterisk and star operators: the first return ignores a leading one, and a doubled
            // one is never math.
            0x2217, 0x22C6 -> {
                if (prev == null) return null
                if (prev == v || next == v) return null
                // Glued to what precedes it: after a run of two or more letters it reads as prose,
                // and after a single letter as a symbol.
                if (!isSpace(prev) && prev != ','.code && prev != '('.code) {
                    if (isAsciiLetter(prev)) {
                        var start = i - 1
                        while (start > 0 && isAsciiLetter(s[start - 1])) start--
                        return if (i - start >= 2) null else Token.Kind.SYMBOL
                    }
                    // After a digit, a math operand or a closing bracket it is a symbol; after
                    // anything else it is prose.
                    return if (isAsciiDigit(prev) || isMathOperand(prev) || prev == ')'.code || prev == ']'.code) {
                        Token.Kind.SYMBOL
                    } else {
                        null
                    }
                }
                // Spaced on both sides, it counts only between quantities: "x ∗ y" is a symbol,
                // but "a ∗ b" is not because "a" may be the article.
                if (next != null && isSpace(next)) {
                    return if (isQuantity(operandBefore(i, s), true) && isQuantity(operandAfter(i, s), false)) {
                        Token.Kind.SYMBOL
                    } else {
                        null
                    }
                }
                // Spaced before but glued to what follows, it reads as prose.
                return null
            }
            // Anything but a number after it makes a symbol. Before a number, a lone N, P, n or p
            // reads as prose and a math operand as a symbol: "p ≤ 0.05" gives null, "x ≤ 3" gives
            // SYMBOL and "age ≤ 65" gives null.
            0x223C, 0x2248, 0x2264, 0x2265 -> {
                if (operandAfter(i, s).kind != OperandKind.NUMBER) return Token.Kind.SYMBOL
                val before = operandBefore(i, s)
                return when (before.kind) {
                    OperandKind.LETTER -> when (before.letter) {
                        'N'.code, 'P'.code, 'n'.code, 'p'.code -> null
                        else -> Token.Kind.SYMBOL
                    }
                    OperandKind.MATH -> Token.Kind.SYMBOL
                    else -> null
                }
            }
            // Dot-like operators count only with an operand glyph touching each side, with no
            // spaces.
            0xB7, 0x2219, 0x22C5 ->
                return if (touchesOperand(prev) && touchesOperand(next)) Token.Kind.SYMBOL else null
            in 0x2190..0x21FF -> {
                // A spaced side is ignored, so "A → B" is prose while "x→y" is a symbol.
                val left = if (prev != null && !isSpace(prev)) operandBefore(i, s) else NO_OPERAND
                val right = if (next != null && !isSpace(next)) operandAfter(i, s) else NO_OPERAND
                return if (isSymbolicOperand(left) || isSymbolicOperand(right)) Token.Kind.SYMBOL else null
            }
            in 0x2032..0x2034 -> {
                // Marks in this range need a letter, a Greek letter or a closing parenthesis right
                // before them.
                if (prev == null) return null
                return if (isAsciiLetter(prev) || isGreek(prev) || prev == ')'.code) Token.Kind.ACCENT else null
            }
            // A spacing accent inside a name of three or more letters spells that name and is not
            // an accent token; elsewhere it is one.
            0x2C6, 0x2DC, 0xAF, 0x2D9 -> {
                if (next != null && isLetterOfAName(next) && lettersAround(i, s) >= 3) return null
                return Token.Kind.ACCENT
            }
            in 0x302..0x305, 0x307, 0x20D6, 0x20D7 ->
                return if (lettersAround(i, s) >= 3) null else Token.Kind.ACCENT
        }
        // Every other code point, including '=', '<', '>' and '×', yields null here; the relation
        // pass handles those four.
        return null
    }

    /**
     * ASCII letters plus every code point from 0xC0 to 0x24F.
     */
    private fun isLetterOfAName(u: Int) =
        isAsciiLetter(u) || u == 0x131 || u == 0x237 || u in 0xC0..0x24F

    /**
     * Counts name letters on both sides of i, not i itself. A combining hat on a lone "x" gives 1,
     * so it stays an accent.
     */
    private fun lettersAround(i: Int, s: IntArray): Int {
        var count = 0
        var j = i - 1
        while (j >= 0 && isLetterOfAName(s[j])) {
            count++
            j--
        }
        j = i + 1
        while (j < s.size && isLetterOfAName(s[j])) {
            count++
            j++
        }
        return count
    }

    /**
     * Example: "(Author, 2010)" has a capital after the bracket and a longest digit run of four,
     * so it is a citation. "[ABC+18]" passes the bracket form, and "(N)" has no digits and is not
     * a citation.
     */
    private fun opensCitation(s: IntArray, open: Int): Boolean =
        open < s.size && (s[open] == '('.code || s[open] == '['.code) &&
        run {
            var close = open + 1
            // Scans at most 80 code points and stops at the first ')' or ']' of either kind; close
            // > open + 1 rejects an empty bracket.
            while (close < s.size && s[close] != ')'.code && s[close] != ']'.code && close - open <= 80) close++
            close < s.size && close - open <= 80 && close > open + 1 &&
                // A citation key starts with a capital letter.
                s[open + 1] in 65..90 && run {
                    var digits = 0
                    var longest = 0
                    for (k in open + 1 until close) {
                        // digits is the length of the current digit run, and longest keeps the
                        // largest seen.
                        digits = if (isAsciiDigit(s[k])) digits + 1 else 0
                        longest = maxOf(longest, digits)
                    }
                    if (s[open] == '['.code) {
                        // "[ABC+18]": initials with a two-digit year.
                        longest == 2 && (open + 1 until close).all { isAsciiAlphanumeric(s[it]) || s[it] == '+'.code }
                    } else {
                        // "(Author, 2010)": a four-digit year.
                        longest == 4
                    }
                }
        }

    /**
     * Classifies the ASCII alphanumeric run [i, j) for exposedMath. Checks run in a fixed order
     * (calls, digit fusions, known two-letter symbols, then lone letters), and the first match
     * wins; null means prose.
     */
    private fun letterTokenKind(s: IntArray, i: Int, j: Int, symbols: Set<String>): Token.Kind? {
        val prev = if (i > 0) s[i - 1] else null
        val next = if (j < s.size) s[j] else null
        // Part of an accented or ligatured word.
        if ((prev != null && joinsWord(prev)) || (next != null && joinsWord(next))) return null

        // Glued to a Greek letter, which is reported on its own.
        if ((prev != null && isGreek(prev)) || (next != null && isGreek(next))) return null

        val length = j - i
        val letters = (i until j).all { isAsciiLetter(s[it]) }
        val name = str(s, i, j)
        if (next != null && (next == '('.code || next == '['.code) &&
            letters && (length <= 2 || name in FUNCTION_NAMES)
        ) {
            // A short name before a bracket reads as a call, unless the bracket holds a plural
            // ending ("N(s)"), a Roman numeral after an element ("Fe(III)"), the name is a short
            // word, or the bracket opens a citation.
            var close = j + 1
            // Stops at the first ')' or ']' or after five code points; inside is what lies between
            // and is empty only when the scan runs off the end.
            while (close < s.size && s[close] != ')'.code && s[close] != ']'.code &&
                close - j <= 5
            ) close++
            val inside = if (close < s.size) str(s, j + 1, close) else ""
            val isPlural = inside == "s" || inside == "es"
            // An uppercase letter then a lowercase one, the shape of an element symbol.
            val isElement = length == 2 && s[i] in 65..90 && s[i + 1] in 97..122
            val isRoman = isElement && inside.isNotEmpty() && inside.all { it == 'I' || it == 'V' || it == 'X' }
            // Example: "f(x)" becomes CALL, while "Fe(III)", "N(s)" and "f(Author, 2010)" do not.
            if (!isPlural && !isRoman && name !in SHORT_WORDS && !opensCitation(s, j)) {
                return Token.Kind.CALL
            }
        }
        // A longer name called on a single letter followed by an operator or a closing bracket.
        if (next == '('.code && letters && length >= 3 && j + 2 < s.size &&
            isAsciiLetter(s[j + 1]) && !(s[j + 1] == 's'.code && s[j + 2] == ')'.code)
        ) {
            // Example: "softmax(x)" and "relu(x+1)" are calls because a closing bracket or
            // operator follows the single letter; "word(s)" is excluded as a plural.
            when (s[j + 2]) {
                ')'.code, '*'.code, '+'.code, ','.code, '-'.code, '/'.code, '\u2212'.code -> return Token.Kind.CALL
            }
        }
        // A hyphen on either side marks a compound word, which blocks the fusion and lone-letter
        // cases below.
        val hyphenated = (prev != null && isHyphen(prev)) || (next != null && isHyphen(next))
        // A lowercase letter fused with one digit, such as "x2".
        if (length == 2 && s[i] in 97..122 && isAsciiDigit(s[i + 1]) && !hyphenated) {
            // Version labels ("v1") and slash-separated labels are not variables.
            if (s[i] == 'v'.code || prev == '/'.code) return null
            // A decimal continuation is part of a number.
            if (next == '.'.code && j + 1 < s.size && isAsciiDigit(s[j + 1])) return null
            // Example: "x2" is a fusion, but "v1", "/a2", "x2-" and "x2.5" are not.
            return Token.Kind.FUSION
        }
        // A two-letter symbol the caller knows, unless it is a Roman numeral label such as "(iv)".
        if (length == 2 && !hyphenated && symbols.isNotEmpty() && name in symbols &&
            !(prev == '('.code && next == ')'.code && (i until j).all { s[it] == 'i'.code || s[it] == 'v'.code || s[it] == 'x'.code })
        ) {
            // Only names the caller passes in symbols count, and "(iv)" still reads as a label
            // even when "iv" is in symbols.
            return Token.Kind.FUSION
        }
        // Past this point only single characters remain; longer runs are prose.
        if (length != 1) return null
        val letter = s[i]
        // "a" and "p" never count as lowercase variables, and "A" and "I" never as uppercase ones;
        // digits fail both tests.
        val lower = letter in 98..122 && letter != 'p'.code
        val upper = letter in 66..90 && letter != 'I'.code
        if (!lower && !upper) return null
        if (hyphenated) return null
        // Labels like "(b)", paths like "b/" and tag ends like "b>" are not variables.
        if (next != null && (next == ')'.code || next == '/'.code || next == '>'.code || isApostrophe(next))) return null
        // Likewise a letter right after a slash, period, backslash, '<', '&', micro sign or
        // apostrophe is not a variable.
        if (prev != null && (
                prev == '/'.code || prev == '.'.code || prev == '\\'.code ||
                prev == '<'.code || prev == '&'.code || prev == 0xB5 || isApostrophe(prev)
            )
        ) return null
        // A letter after a number is a unit.
        if (operandBefore(i, s).kind == OperandKind.NUMBER) return null
        // A citation right after the letter, directly or after one space, suppresses it.
        if (!opensCitation(s, j) &&
            !(j + 1 < s.size && isSpace(s[j]) && opensCitation(s, j + 1))
        ) {
            // Uppercase letters count only where the words around them name a quantity.
            if (upper) {
                // Uppercase letters need naming words around them, as namesAQuantity decides.
                return if (namesAQuantity(s, i, j)) Token.Kind.VARIABLE else null
            }
            // A period after the letter counts only where it ends a sentence.
            if (next == '.'.code && !endsASentence(s, i)) return null
            // Example: in "n = 32" the n is set against a number and is dropped, while "x = 32"
            // still yields the variable x.
            if (letter == 'n'.code && isSetAgainstANumber(s, j)) return null
            return Token.Kind.VARIABLE
        }
        // The letter is followed by a citation, so it is prose.
        return null
    }

    /** Whether the name ending before [j] is compared against a number: "n = 32", "k ≤ 4". */
    private fun isSetAgainstANumber(s: IntArray, j: Int): Boolean {
        // Crosses up to two spaces to reach the relation sign.
        var k = j
        while (k < s.size && isSpace(s[k]) && k - j < 2) k++
        if (k >= s.size) return false
        val r = s[k]
        if (r != '='.code && r != '<'.code && r != '>'.code && r != 0x2264 && r != 0x2265 &&
            r != 0x2248 && r != 0x223C
        ) return false
        // The relation must be followed by a number, as operandAfter reads it.
        return operandAfter(k, s).kind == OperandKind.NUMBER
    }

    /** Whether the period after the letter at [i] ends a sentence rather than an abbreviation. */
    private fun endsASentence(s: IntArray, i: Int): Boolean {
        // The period sits right after the letter.
        val period = i + 1
        var k = period + 1
        // When something other than a space follows the period, another alphanumeric makes it an
        // abbreviation, as in "e.g".
        if (k < s.size && !isSpace(s[k])) {
            if (isAsciiAlphanumeric(s[k])) return false
        } else {
            // A lowercase word or a digit after the period continues the sentence.
            while (k < s.size && isSpace(s[k])) k++
            if (k < s.size && (s[k] in 97..122 || isAsciiDigit(s[k]))) return false
        }
        // Then looks left past spaces for what precedes the letter.
        var b = i - 1
        while (b >= 0 && isSpace(s[b])) b--
        // A letter standing alone after a period, colon, semicolon or bullet is a list item.
        if (b < 0) return false
        // Example: "is x. Then" ends a sentence, but "x. then" and "1. b. Next" do not.
        return s[b] != '.'.code && s[b] != ':'.code && s[b] != ';'.code && s[b] != 0x2022
    }

    /**
     * edge is the first index of the word for wordBefore and the index just past it for wordAfter,
     * so either can chain to the next word out.
     */
    private class Word(val text: String, val edge: Int)

    /** The word immediately before position [i], across the same two-space gaps operandBefore crosses. */
    private fun wordBefore(i: Int, s: IntArray, comma: Boolean = false): Word? {
        /**
         * Crosses at most two spaces, then, with comma set, one comma and any spaces after it.
         */
        var j = i - 1
        while (j >= 0 && isSpace(s[j]) && i - j <= 2) j--
        if (comma && j >= 0 && s[j] == ','.code) {
            j--
            while (j >= 0 && isSpace(s[j])) j--
        }
        if (j < 0 || !isAsciiLetter(s[j])) return null
        var start = j
        while (start > 0 && isAsciiLetter(s[start - 1])) start--
        if (start > 0 && (isAsciiDigit(s[start - 1]) || joinsWord(s[start - 1]))) return null
        return Word(str(s, start, j + 1), start)
    }

    /** The word immediately after position [j], across the same two-space gaps operandAfter crosses. */
    private fun wordAfter(j: Int, s: IntArray): Word? {
        // Crosses at most two spaces, and at least one is required: a word directly touching j
        // yields null.
        var k = j
        while (k < s.size && isSpace(s[k]) && k - j < 2) k++
        if (k >= s.size || k <= j || !isAsciiLetter(s[k])) return null
        var end = k
        while (end + 1 < s.size && isAsciiLetter(s[end + 1])) end++
        if (end + 1 < s.size && (isAsciiDigit(s[end + 1]) || joinsWord(s[end + 1]))) return null
        return Word(str(s, k, end + 1), end + 1)
    }

    /** Whether the words around an uppercase letter name it as a quantity: "A denotes ...",
     *  "where N is ...", "N agents", "the parameter K", "values of T". */
    private fun namesAQuantity(s: IntArray, i: Int, j: Int): Boolean {
        // Checks run in order, and the first decisive one wins. Example "where N is the size": no
        // period or relation follows "N", the next word "is" is a defining verb, and "where" opens
        // the clause, so it counts.
        val letter = s[i]
        val next = if (j < s.size) s[j] else null
        val before = wordBefore(i, s)
        // Case-sensitive: only a lowercase "as" names the letter.
        val named = before?.text == "as"
        // A letter before a period counts only when "as N." closes a sentence.
        if (next == '.'.code) return named && endsASentence(s, i)
        // A letter after a dash and a space is a list label.
        if (i >= 2 && isSpace(s[i - 1]) && isHyphen(s[i - 2])) return false
        // Example: "K = 5" counts, while "N = 5" and "P = 5" do not.
        if (isSetAgainstANumber(s, j)) return letter != 'N'.code && letter != 'P'.code
        // In "as K," a following comma, semicolon or colon confirms the naming.
        if (named && next != null && (next == ','.code || next == ';'.code || next == ':'.code)) return true
        val after = wordAfter(j, s)
        if (after != null) {
            val verb = after.text
            // Naming verbs count anywhere; defining verbs count only where a clause opens.
            if (verb in NAMING_VERBS) return true
            if (opensAClause(s, i)) {
                if (verb in DEFINING_VERBS) return true
                if (verb == "and") {
                    // "A and B are ...": the verb after the second letter settles both.
                    val second = wordAfter(after.edge, s)
                    if (second != null && isLoneUppercase(second.text)) {
                        val its = wordAfter(second.edge, s)
                        if (its?.text in DEFINING_VERBS) return true
                    }
                }
            }
            // Example: "N agents" counts through the plural noun.
            if (verb in COUNTED_NOUNS) return true
        }
        // The noun may sit before a comma, so both "the parameter K" and "parameter, K" count.
        val noun = wordBefore(i, s, comma = true)
        if (noun != null && noun.text.lowercase() in QUANTITY_NOUNS) return true
        if (before != null) {
            // Example "values of T": before is "of", and the word before it, "values", owns a
            // quantity.
            val owner = wordBefore(before.edge, s)?.text?.lowercase()
            if ((before.text == "of" && owner in OWNERS_OF_A_QUANTITY) ||
                (before.text == "for" && owner in VALUES_FOR_A_QUANTITY)
            ) return true
        }
        return false
    }

    /**
     * Exactly one ASCII capital.
     */
    private fun isLoneUppercase(word: String) = word.length == 1 && word[0] in 'A'..'Z'

    /**
     * Whether the letter at [i] opens a clause: at the start, after an opening punctuation mark,
     * or after a clause opener such as "where" or "let".
     */
    private fun opensAClause(s: IntArray, i: Int): Boolean {
        // The start of text, or one of ( , . : ; before the letter, opens a clause.
        var b = i - 1
        while (b >= 0 && isSpace(s[b])) b--
        if (b < 0) return true
        val c = s[b]
        if (c == '('.code || c == ','.code || c == '.'.code || c == ':'.code || c == ';'.code) return true
        val before = wordBefore(i, s) ?: return false
        // "where A and B ...": the clause opens before the first letter.
        if (before.text == "and") {
            // Recursion moves left one lone letter at a time, so it ends.
            val first = wordBefore(before.edge, s)
            if (first != null && isLoneUppercase(first.text)) return opensAClause(s, first.edge)
        }
        // Openers compare in lowercase, so "Where" and "Let" count.
        return before.text.lowercase() in CLAUSE_OPENERS
    }

    /**
     * True at the first letter run of three to five letters found in ENGLISH_WORDS; a run ends at
     * any non-letter, so "the2" still matches.
     */
    private fun readsAsEnglish(s: IntArray): Boolean {
        var i = 0
        while (i < s.size) {
            if (isAsciiLetter(s[i])) {
                var j = i
                while (j < s.size && isAsciiLetter(s[j])) j++
                val len = j - i
                if (len in 3..5 && str(s, i, j).lowercase() in ENGLISH_WORDS) return true
                i = j
            } else {
                i++
            }
        }
        return false
    }

    /** Indices of the angle brackets of inline tags such as <b> or </i>. */
    private fun tagIndices(s: IntArray): Set<Int> {
        // Records both bracket indices of each tag and resumes after its '>'. Example: in "a
        // <b>x</b>" indices 2, 4, 6 and 9 are tags, while "a < b" has a space after '<' and is not
        // a tag.
        val out = HashSet<Int>()
        var i = 0
        while (i < s.size) {
            if (s[i] == '<'.code && i + 1 < s.size &&
                (isTagLetter(s[i + 1]) || s[i + 1] == '/'.code || s[i + 1] == '|'.code)
            ) {
                var j = i + 1
                // The body may hold tag letters, spaces, slashes, bars, underscores and hyphens,
                // no farther than 40 code points past '<'. It must end at '>', and another '<'
                // ends the attempt.
                while (j < s.size && j - i <= 40 && s[j] != '>'.code && s[j] != '<'.code &&
                    (isTagLetter(s[j]) || s[j] == ' '.code || s[j] == '/'.code || s[j] == '|'.code ||
                        s[j] == '_'.code || s[j] == '-'.code)
                ) j++
                if (j < s.size && s[j] == '>'.code) {
                    out.add(i)
                    out.add(j)
                    i = j + 1
                    continue
                }
            }
            i++
        }
        return out
    }

    /**
     * Greek letters never count, so "<α>" is not a tag; letters from 0xC0 to 0x24F do not count
     * either.
     */
    private fun isTagLetter(u: Int) =
        isAsciiLetter(u) || (u > 0x24F && !isGreek(u) && Character.isAlphabetic(u))

    /**
     * Decides whether a relation joins symbolic operands. A number on either side rules it out, so
     * "x = 5" is not a relation here while "x = y" is. "ab = cd" fails because neither short name
     * is symbolic.
     */
    private fun relatesOperands(s: IntArray, i: Int): Boolean {
        if (s[i] != '\u00D7'.code) {
            // Part of a longer operator such as "<=", "->" or "!=".
            if (i > 0 && isOperatorPart(s[i - 1])) return false
            if (i + 1 < s.size && isOperatorPart(s[i + 1])) return false
        }
        val before = operandBefore(i, s)
        val after = operandAfter(i, s)
        if (after.kind == OperandKind.NUMBER) return false
        if (before.kind == OperandKind.NUMBER) return false
        // × skips the longer-operator test and needs only one symbolic side: "x × ab" counts.
        if (s[i] == '\u00D7'.code) return isSymbolicOperand(before) || isSymbolicOperand(after)
        return isTerm(before) && isTerm(after) && (isSymbolicOperand(before) || isSymbolicOperand(after))
    }

    /**
     * How a neighbour reads: absent, digits only, a single letter, a two-character name, a longer
     * word, a digit-led run, or a math glyph or bracket.
     */
    private enum class OperandKind { NONE, NUMBER, LETTER, SHORT, WORD, MIXED, MATH }

    /**
     * letter is set only for LETTER operands and is 0 otherwise.
     */
    private class Operand(val kind: OperandKind, val letter: Int = 0)

    /**
     * Single letters and math glyphs are symbolic; short names and mixed runs are not.
     */
    private fun isSymbolicOperand(operand: Operand): Boolean =
        operand.kind == OperandKind.LETTER || operand.kind == OperandKind.MATH

    /**
     * A term is anything symbolic plus short names and mixed runs; numbers, words and missing
     * operands are not terms.
     */
    private fun isTerm(operand: Operand): Boolean =
        operand.kind == OperandKind.SHORT || operand.kind == OperandKind.MIXED ||
            isSymbolicOperand(operand)

    /**
     * Characters that combine with a relation into a longer operator.
     */
    private fun isOperatorPart(u: Int) =
        u == '='.code || u == '<'.code || u == '>'.code || u == '-'.code || u == '!'.code || u == ':'.code

    /**
     * Hyphen-minus and three Unicode hyphens or dashes; the minus sign is not among them.
     */
    private fun isHyphen(u: Int) =
        u == '-'.code || u == 0x2010 || u == 0x2011 || u == 0x2013

    /**
     * The ASCII apostrophe and the two single curly quotes.
     */
    private fun isApostrophe(u: Int) = u == '\''.code || u == '\u2019'.code || u == '\u2018'.code

    /** Accented Latin letters, ligatures, combining marks and spacing accents glue a run into a
     *  word; U+00D7 and U+00F7 never do. */
    private fun joinsWord(u: Int) =
        (u in 0xC0..0x24F || u in 0xFB00..0xFB06 || u in 0x300..0x36F || u in 0x2C6..0x2DD ||
            u == 0xA8 || u == 0xB4 || u == 0xB8 || u == '`'.code || u == '^'.code) &&
            u != 0xD7 && u != 0xF7

    /**
     * Adds one occurrence for key, starting from zero.
     */
    private fun countSign(out: Signature, key: String) {
        out.counts[key] = (out.counts[key] ?: 0) + 1
    }

    /**
     * True when index k is inside the text and holds an alphanumeric, Greek letter, math symbol,
     * bracket or bar. Out-of-range indices give false, so a bar at either end needs no bounds
     * check.
     */
    private fun isBarred(s: IntArray, k: Int): Boolean {
        if (k < 0 || k >= s.size) return false
        val n = s[k]
        return isAsciiAlphanumeric(n) || isGreek(n) || isMathSymbol(n) ||
            n == '('.code || n == ')'.code || n == '['.code || n == ']'.code || n == '|'.code
    }

    /** Folds the variant forms of a sign to the one it is compared as. */
    private fun folded(u: Int): Int = when {
        // Full-width ASCII forms fold to ASCII, so a full-width '=' counts as '='.
        u in 0xFF01..0xFF5E -> u - 0xFEE0
        // Variant less-or-equal and greater-or-equal forms fold to the plain ones.
        u == 0x2266 -> 0x2264
        u == 0x2267 -> 0x2265
        u == 0x2A7D -> 0x2264
        u == 0x2A7E -> 0x2265
        // The double bar folds to 0x2225, which the index pass treats like a closing bracket.
        u == 0x2016 -> 0x2225
        // Greek symbol variants fold to the ordinary letters, so either spelling compares equal.
        u == 0x03F5 -> 0x03B5
        u == 0x03D5 -> 0x03C6
        u == 0x03D1 -> 0x03B8
        u == 0x03F1 -> 0x03C1
        u == 0x03F0 -> 0x03BA
        u == 0x03D6 -> 0x03C0
        u == 0x2126 -> 0x03A9
        u == 0x2206 -> 0x0394
        u == 0x00B5 -> 0x03BC
        // ASCII '*' folds to the asterisk operator, so both go through contextualKind.
        u == '*'.code -> 0x2217
        // The division slash folds to ASCII '/', so joinsQuantities decides it.
        u == 0x2215 -> '/'.code
        // Both dot operators fold to the middle dot and are counted like '+'.
        u == 0x22C5 || u == 0x2219 -> 0x00B7
        // A math alphanumeric that normalizes to one code point becomes that character and is
        // folded again. A math-italic Greek letter ends up as the plain Greek letter, and a
        // math-italic Latin letter as plain ASCII, which the name pass then treats as an ordinary
        // letter.
        u in 0x1D400..0x1D7FF -> {
            val plain = Normalizer.normalize(str(u), Normalizer.Form.NFKC)
            if (plain.codePointCount(0, plain.length) == 1) folded(plain.codePointAt(0)) else u
        }
        else -> u
    }

    /** The folded code points of [text], with a combining long solidus joined to the sign it negates. */
    private fun signs(text: String): IntArray {
        // Folds each code point and merges negation marks, so "≠" and "=" followed by the
        // combining long solidus give the same sign.
        val out = ArrayList<Int>(text.length)
        var negates = false
        var index = 0
        while (index < text.length) {
            val raw = text.codePointAt(index)
            index += Character.charCount(raw)
            // The mark first tries to negate the sign already emitted.
            if (raw == 0x0338) {
                val joined = out.lastOrNull()?.let { negated(it) }
                if (joined != null) {
                    out[out.size - 1] = joined
                    continue
                }
                // With nothing to join backwards, the mark waits to negate the next sign instead.
                negates = true
                continue
            }
            val u = folded(raw)
            // "↦→" reads as one arrow.
            if (u == 0x2192 && out.lastOrNull() == 0x21A6) continue
            // A pending mark joins the next sign when a composed form exists; otherwise it is kept
            // as its own code point before that sign.
            if (negates) {
                negates = false
                val joined = negated(u)
                if (joined != null) {
                    out.add(joined)
                    continue
                }
                out.add(0x0338)
            }
            out.add(u)
        }
        // A mark left pending at the end is kept.
        if (negates) out.add(0x0338)
        return out.toIntArray()
    }

    /**
     * Only '=', '<', '>', math symbols and context operators can be negated. NFC composition
     * decides, and null means no single composed form exists.
     */
    private fun negated(u: Int): Int? {
        if (u != '='.code && u != '<'.code && u != '>'.code && !isMathSymbol(u) && u !in CONTEXTUAL_OPERATORS) {
            return null
        }
        val composed = Normalizer.normalize(str(u) + "\u0338", Normalizer.Form.NFC)
        return if (composed.codePointCount(0, composed.length) == 1) composed.codePointAt(0) else null
    }

    /** Spacing and combining forms of an accent share one key. */
    private fun accentKey(v: Int): String? = when (v) {
        // Example: 0xAF, 0x304 and 0x305 all count under one key, so a spacing accent in the
        // source matches a combining one in the translation.
        0xAF, 0x304, 0x305 -> "\u00af"
        0x2C6, 0x302 -> "\u02c6"
        0x2D9, 0x307 -> "\u02d9"
        0x2DC, 0x303 -> "\u02dc"
        0x20D6, 0x20D7 -> "\u20d7"
        else -> null
    }

    /**
     * Hyphen-minus, the code points from 0x2010 to 0x2013, and the minus sign.
     */
    private fun isDash(v: Int) = v == 45 || v in 0x2010..0x2013 || v == 0x2212

    /**
     * The first pass tallies each folded code point by class, and the second collects indexed
     * names and index keys from ASCII runs. The when order matters: dashes are tested before Greek
     * and math, and contextual glyphs fall through to the last branch.
     */
    fun signature(text: String): Signature {
        val s = signs(text)
        val out = Signature()
        // Empty input gives an empty signature.
        if (s.isEmpty()) return out
        val tags = tagIndices(s)
        for (i in s.indices) {
            val v = s[i]
            when {
                // Every dash counts; a minus sign also counts as a minus unless it sits between
                // words as a hyphen would.
                isDash(v) -> {
                    out.dashes++
                    if (v == 0x2212 && !isHyphenBetweenWords(s, i)) out.minuses++
                }
                isGreek(v) -> {
                    // Greek letters other than a unit prefix go into the name set.
                    if (!isMicroUnit(s, i)) out.names.add(str(v))
                }
                isMathSymbol(v) -> countSign(out, str(v))
                // Superscript and subscript code points count on each occurrence, so a lost
                // exponent shows as a changed key.
                v in 0x2070..0x209F || v == 0xB2 || v == 0xB3 || v == 0xB9 -> countSign(out, str(v))
                // The caret, the underscore and two sign characters also count on each occurrence.
                v == '^'.code || v == '_'.code || v == 0xB1 || v == 0xF7 -> countSign(out, str(v))
                // A bar counts only when an operand glyph touches it: "|x|" counts two, "a | b"
                // none.
                v == '|'.code -> {
                    if (isBarred(s, i - 1) || isBarred(s, i + 1)) countSign(out, "|")
                }
                v in 0x2190..0x21FF -> {
                    countSign(out, str(v))
                    // Every arrow is counted, and those reading as prose are tallied again so
                    // carriesMath can discount them.
                    if (contextualKind(s, i) == null) out.proseArrows++
                }
                v == '='.code || v == '<'.code || v == '>'.code || v == 0x223C || v == 0x2248 ||
                    v == 0x2264 || v == 0x2265 -> {
                    // Relations inside tags and word-against-number measurements such as "age >
                    // 65" are left out.
                    if (i !in tags && !measuresInProse(s, i)) countSign(out, str(v))
                }
                v == '+'.code || v == 0xB7 -> {
                    // Example: "a + b" counts, but "one + two" does not, because words are not
                    // quantities.
                    if (joinsQuantities(s, i, false)) countSign(out, str(v))
                }
                v == '/'.code -> {
                    // Example: "x1/y" counts, while "and/or" and "1/2" do not.
                    if (joinsQuantities(s, i, true)) countSign(out, "/")
                }
                v == 0xD7 -> {
                    // × counts only where relatesOperands accepts it, which needs a symbolic side
                    // and no number.
                    if (relatesOperands(s, i)) countSign(out, "\u00d7")
                }
                v == 0x2C6 || v == 0x2DC || v == 0xAF || v == 0x2D9 -> {
                    // A spacing accent inside a word is a letter of it.
                    val inside = i > 0 && isLetterOfAName(s[i - 1]) && i + 1 < s.size &&
                        isLetterOfAName(s[i + 1])
                    if (!inside) accentKey(v)?.let { countSign(out, it) }
                }
                else -> {
                    // Remaining glyphs count only when contextualKind reads them as math, and
                    // accents share their key with the spacing forms.
                    if (contextualKind(s, i) != null) countSign(out, accentKey(v) ?: str(v))
                }
            }
        }
        // Second pass: ASCII alphanumeric runs become indexed names or index keys.
        var i = 0
        while (i < s.size) {
            if (!isAsciiAlphanumeric(s[i])) {
                i++
                continue
            }
            var j = i
            while (j < s.size && isAsciiAlphanumeric(s[j])) j++
            val start = i
            i = j
            val prev = if (start > 0) s[start - 1] else null
            val next = if (j < s.size) s[j] else null
            var letters = 0
            // letters is the length of the leading letter prefix, and digits counts everything
            // after it.
            while (start + letters < j && isAsciiLetter(s[start + letters])) letters++
            val digits = j - start - letters
            val token = str(s, start, j)
            // Short names with a numeric index, such as "x1" or "ab12".
            if (letters in 1..2 && digits in 1..2 && (start + letters until j).all { isAsciiDigit(s[it]) }) {
                out.names.add(token)
                continue
            }
            // Indices after a Greek letter, a closing bracket or a bar, or spaced after a symbol.
            if (letters == 0 && digits <= 2 && prev != null &&
                (next == null || next != '.'.code && next != ','.code || j + 1 >= s.size || !isAsciiDigit(s[j + 1]))
            ) {
                // An index right after a Greek letter joins it: "α1" becomes a name alongside "α"
                // from the first pass.
                if (isGreek(prev)) {
                    out.names.add(str(prev) + token)
                    continue
                }
                // With any other character before the index, only a space after a symbol-like run
                // records a marker-prefixed key, as in "α 2"; otherwise the digits are ignored.
                if (prev != ')'.code && prev != ']'.code && prev != '|'.code && prev != 0x2225) {
                    if (isSpace(prev) && start >= 2 && endsASymbolToken(s, start - 1)) {
                        countSign(out, "\u2423" + token)
                    }
                    continue
                }
                // After a closing bracket, bar or double bar, the key joins that character and the
                // digits, so "(a+b)2" counts ")2".
                countSign(out, str(prev) + token)
            }
        }
        return out
    }

    /** Whether the run ending before [end] is a symbol: it holds Greek or math, or is a short name with one digit. */
    private fun endsASymbolToken(s: IntArray, end: Int): Boolean {
        // end is the index of the space after the run, and s[end - 1] must be alphanumeric or
        // Greek.
        if (end <= 0 || !(isAsciiAlphanumeric(s[end - 1]) || isGreek(s[end - 1]))) return false
        var start = end
        while (start > 0) {
            val u = s[start - 1]
            // Walks left over alphanumerics, Greek letters, math symbols, commas and colons.
            if (!isAsciiAlphanumeric(u) && !isGreek(u) && !isMathSymbol(u) && u != ','.code && u != ':'.code) break
            start--
        }
        // Leading commas and colons are trimmed.
        while (start < end && (s[start] == ','.code || s[start] == ':'.code)) start++
        for (k in start until end) {
            if (isGreek(s[k]) || isMathSymbol(s[k])) return true
        }
        var letters = 0
        while (start + letters < end && isAsciiLetter(s[start + letters])) letters++
        val length = end - start
        // Otherwise only one or two letters followed by exactly one digit qualify, such as "x1".
        return letters in 1..2 && length - letters == 1 && length > 0 && isAsciiDigit(s[end - 1])
    }

    /**
     * Same table as the prose cases of the minus sign in contextualKind: words or nothing on both
     * sides, or a number before a word.
     */
    private fun isHyphenBetweenWords(s: IntArray, i: Int): Boolean {
        val before = operandBefore(i, s).kind
        val after = operandAfter(i, s).kind
        return before == OperandKind.WORD && after == OperandKind.WORD ||
            before == OperandKind.NUMBER && after == OperandKind.WORD ||
            before == OperandKind.WORD && after == OperandKind.NONE ||
            before == OperandKind.NONE && after == OperandKind.WORD ||
            before == OperandKind.NONE && after == OperandKind.NONE
    }

    /** A relation between a word and a number is a measurement in prose: "age > 65". */
    private fun measuresInProse(s: IntArray, i: Int): Boolean {
        // Only a number after the sign can make a measurement, and at the start of text it always
        // is one.
        if (operandAfter(i, s).kind != OperandKind.NUMBER) return false
        var j = i - 1
        while (j >= 0 && isSpace(s[j]) && i - j <= 2) j--
        if (j < 0) return true
        val c = s[j]
        if (isAsciiAlphanumeric(c)) {
            var start = j
            while (start > 0 && isAsciiAlphanumeric(s[start - 1])) start--
            if (start > 0 && joinsWord(s[start - 1])) return true
            val kind = classify(s, start, j + 1).kind
            // Words and two-character names count as prose subjects, so "pH < 7" and "x1 < 7" are
            // both measurements while "x < 7" is not.
            return kind == OperandKind.WORD || kind == OperandKind.SHORT
        }
        // Closing brackets, bars, a percent sign and math glyphs before the sign mean math; any
        // other character means prose.
        return c != '%'.code && !isMathOperand(c) && c != ')'.code && c != ']'.code && c != '}'.code &&
            c != '|'.code
    }

    /**
     * Both sides must be quantities, and for '+' and the middle dot that is enough.
     */
    private fun joinsQuantities(s: IntArray, i: Int, slash: Boolean): Boolean {
        val before = quantityBefore(operandBefore(i, s), s, i) ?: return false
        val after = quantityAfter(operandAfter(i, s), s, i) ?: return false
        if (!slash) return true
        // "and/or" and "1/2" are not math between symbols.
        if (before == Quantity.LETTERS && after == Quantity.LETTERS) return false
        if (before == Quantity.NUMBER && after == Quantity.NUMBER) return false
        return true
    }

    /**
     * Reads the whole run left of the operator. A digit anywhere makes it SYMBOL, letters only
     * make LETTERS, and a run glued to an accented letter is no quantity.
     */
    private fun quantityBefore(operand: Operand, s: IntArray, i: Int): Quantity? = when (operand.kind) {
        OperandKind.LETTER, OperandKind.SHORT -> {
            var j = i - 1
            while (j >= 0 && isSpace(s[j])) j--
            var containsDigit = false
            while (j >= 0 && isAsciiAlphanumeric(s[j])) {
                if (isAsciiDigit(s[j])) containsDigit = true
                j--
            }
            if (j >= 0 && joinsWord(s[j])) null else if (containsDigit) Quantity.SYMBOL else Quantity.LETTERS
        }
        OperandKind.NUMBER -> Quantity.NUMBER
        OperandKind.MATH, OperandKind.MIXED -> Quantity.SYMBOL
        OperandKind.NONE, OperandKind.WORD -> null
    }

    /**
     * Mirror of quantityBefore, reading the run to the right.
     */
    private fun quantityAfter(operand: Operand, s: IntArray, i: Int): Quantity? = when (operand.kind) {
        OperandKind.LETTER, OperandKind.SHORT -> {
            var j = i + 1
            while (j < s.size && isSpace(s[j])) j++
            var containsDigit = false
            while (j < s.size && isAsciiAlphanumeric(s[j])) {
                if (isAsciiDigit(s[j])) containsDigit = true
                j++
            }
            if (j < s.size && joinsWord(s[j])) null else if (containsDigit) Quantity.SYMBOL else Quantity.LETTERS
        }
        OperandKind.NUMBER -> Quantity.NUMBER
        OperandKind.MATH, OperandKind.MIXED -> Quantity.SYMBOL
        OperandKind.NONE, OperandKind.WORD -> null
    }

    /** English function words left standing beside symbols in a translation written in a non-Latin script. */
    fun englishAgainstMath(translation: String): List<String> {
        // Works on folded signs, so full-width letters are compared as ASCII.
        val s = signs(translation)
        // A translation with no non-Latin letter returns nothing.
        if (s.none { isNonLatinLetter(it) }) return emptyList()
        val out = ArrayList<String>()
        var i = 0
        while (i < s.size) {
            if (!isAsciiLetter(s[i])) {
                i++
                continue
            }
            var j = i
            while (j < s.size && isAsciiLetter(s[j])) j++
            val start = i
            i = j
            val prev = if (start > 0) s[start - 1] else null
            val next = if (j < s.size) s[j] else null
            // Words glued to accents, digits or hyphens are skipped as parts of longer tokens.
            if (prev != null && (joinsWord(prev) || isAsciiDigit(prev) || isHyphen(prev)) ||
                next != null && (joinsWord(next) || isAsciiDigit(next) || isHyphen(next))
            ) continue
            val word = str(s, start, j)
            // Two-letter words match as written, so "If" is not a match; longer words match in
            // lowercase.
            val isFunctionWord =
                if (j - start == 2) word in SHORT_FUNCTION_WORDS
                else word.lowercase() in ENGLISH_FUNCTION_WORDS
            // Example: in a non-Latin translation containing "where x = 0", "where" is reported
            // because a lone letter and then '=' follow it.
            if (isFunctionWord && (isSymbolicAfter(s, j) || isSymbolicBefore(s, start))) out.add(word)
        }
        return out
    }

    /**
     * Anything up to 0x24F, Greek or math is excluded; the rest must have a letter general
     * category, so CJK ideographs qualify.
     */
    private fun isNonLatinLetter(u: Int): Boolean {
        if (u <= 0x24F || isGreek(u) || isMathSymbol(u)) return false
        return when (Character.getType(u)) {
            Character.UPPERCASE_LETTER.toInt(),
            Character.LOWERCASE_LETTER.toInt(),
            Character.TITLECASE_LETTER.toInt(),
            Character.MODIFIER_LETTER.toInt(),
            Character.OTHER_LETTER.toInt() -> true
            else -> false
        }
    }

    /**
     * Code points that count as symbols beside a function word, ATOM included.
     */
    private fun isSymbolScalar(u: Int) =
        isGreek(u) || isMathSymbol(u) || u in CONTEXTUAL_OPERATORS || u == '='.code || u == '<'.code ||
            u == '>'.code || u == 0xFFFC

    /**
     * Skips an optional comma and a short run of spaces. A symbol there counts, and so does one
     * letter followed by a symbol within two spaces.
     */
    private fun isSymbolicAfter(s: IntArray, j: Int): Boolean {
        var k = j
        if (k < s.size && s[k] == ','.code) k++
        while (k < s.size && isSpace(s[k]) && k - j <= 2) k++
        if (k >= s.size) return false
        if (isSymbolScalar(s[k])) return true
        if (!isAsciiLetter(s[k])) return false
        // A single letter followed by a symbol: "if x = 0".
        var end = k
        while (end < s.size && isAsciiLetter(s[end])) end++
        if (end - k != 1) return false
        var m = end
        while (m < s.size && isSpace(s[m]) && m - end < 2) m++
        return m < s.size && isSymbolScalar(s[m])
    }

    /**
     * At least one space must separate the word from the symbol before it, and at most two are
     * crossed.
     */
    private fun isSymbolicBefore(s: IntArray, i: Int): Boolean {
        var k = i - 1
        while (k >= 0 && isSpace(s[k]) && i - k <= 2) k--
        return k >= 0 && k < i - 1 && isSymbolScalar(s[k])
    }

    /** Function names that may stand before a bracket. */
    private val FUNCTION_NAMES = setOf(
        "log", "ln", "exp", "max", "min", "sin", "cos", "tan", "sinh", "cosh", "tanh",
        "det", "dim", "sup", "inf", "lim", "arg", "argmax", "argmin", "sgn", "sqrt",
    )
    /**
     * Two-letter words that never read as calls before a bracket; they do count as prose words in
     * fragmentEvidence.
     */
    private val SHORT_WORDS = setOf(
        "of", "in", "on", "to", "as", "at", "by", "is", "it", "or", "an", "we", "be", "do",
        "if", "so", "no", "up", "us", "he", "me", "my", "vs", "et", "al",
    )
    // Verbs that define a letter standing at the opening of a clause.
    private val DEFINING_VERBS = setOf(
        "is", "are", "be", "was", "were", "denotes", "denote", "signifies", "signify",
        "represents", "represent", "identifies", "identify", "equals",
        "increases", "decreases", "grows", "varies", "tends",
    )
    // Verbs that name a letter wherever it stands.
    private val NAMING_VERBS = setOf("denotes", "denote", "signifies", "signify")
    // Words that open a clause in which a defining verb counts ("where A is ...", "let L be ...").
    private val CLAUSE_OPENERS = setOf(
        "where", "which", "here", "that", "if", "when", "as", "since", "let",
        "while", "because", "then", "thus", "hence", "so", "but", "whereas",
        "although", "though", "once", "unless", "until", "whenever",
    )
    /**
     * Nouns that, placed before a letter, make it a quantity; compared in lowercase.
     */
    private val QUANTITY_NOUNS = setOf(
        "variable", "variables", "parameter", "parameters", "constant", "constants",
        "set", "subset", "matrix", "matrices", "vector", "vectors", "scalar",
        "function", "operator", "integer", "number",
        "length", "size", "dimension", "threshold", "limit",
    )
    // Nouns that own a quantity through "of": "values of T".
    private val OWNERS_OF_A_QUANTITY = setOf("value", "values", "choice", "choices", "multiple", "multiples")

    // Nouns that take a quantity through "for": "values for K".
    private val VALUES_FOR_A_QUANTITY = setOf("value", "values")

    // Plural nouns counted by the letter before them: "N tokens", "K clusters".
    private val COUNTED_NOUNS = setOf(
        "tokens", "examples", "layers", "steps", "iterations", "epochs",
        "shots", "dimensions", "heads", "neighbors", "neighbours",
        "clusters", "components", "players", "agents", "elements",
        "items", "points", "times", "nodes", "particles",
        "observations", "trials", "rounds",
    )

    // Common words that mark a text as English.
    private val ENGLISH_WORDS = setOf("the", "and", "with", "that", "this", "which", "are", "where", "when", "then", "such", "from")

    // English function words of three or more letters, compared in lowercase.
    private val ENGLISH_FUNCTION_WORDS = setOf(
        "the", "and", "for", "with", "that", "this", "these", "those", "from", "which", "where", "when", "then",
        "thus", "hence", "let", "such", "each", "all", "any", "into", "between", "using", "also",
        "both", "only", "there", "their", "they", "but", "however", "here", "while", "whose", "what", "how",
        "are", "was", "were", "been", "has", "have", "had", "than", "not", "can", "its", "our",
        "since", "therefore", "given", "over", "under", "assume", "suppose", "denote", "define", "note",
    )

    // Two-letter English function words, compared as written.
    private val SHORT_FUNCTION_WORDS = setOf("if", "is", "of", "in", "we", "as", "by", "or", "to", "so", "be", "at", "on")

    // Fragment budgets.
    const val FRAGMENT_PROSE_WORDS = 8
    /**
     * An opening equation with fewer characters than this counts as a fragment whatever its prose.
     */
    const val FRAGMENT_TAIL_CHARACTERS = 120
    /**
     * An opening equation longer than the tail budget still counts if it has fewer prose words
     * than this and more math tokens than prose words.
     */
    const val FRAGMENT_DENSE_WORDS = 16

    /**
     * One or two decimal digits of any script between the two bracket characters.
     */
    private val MARKER = Regex("\u27E6\\p{Nd}{1,2}\u27E7")

    /**
     * Replaces each marker; isMathOperand and isSymbolScalar treat it as math.
     */
    private const val ATOM = 0xFFFC

    // Operators that prose also uses; they are read from their context.
    private val CONTEXTUAL_OPERATORS = setOf(
        0x2212, // MINUS SIGN
        0x2217, // ASTERISK OPERATOR
        0x22C6, // STAR OPERATOR
        0x223C, // TILDE OPERATOR
        0x2248, // ALMOST EQUAL TO
        0x2264, // LESS-THAN OR EQUAL TO
        0x2265, // GREATER-THAN OR EQUAL TO
        0x2219, // BULLET OPERATOR
        0x22C5, // DOT OPERATOR
        0x2215, // DIVISION SLASH
        0x2236, // RATIO
    )

    /**
     * Shared immutable operands for the kinds that carry no letter.
     */
    private val NO_OPERAND = Operand(OperandKind.NONE)
    private val NUMBER_OPERAND = Operand(OperandKind.NUMBER)
    private val SHORT_OPERAND = Operand(OperandKind.SHORT)
    private val WORD_OPERAND = Operand(OperandKind.WORD)
    private val MIXED_OPERAND = Operand(OperandKind.MIXED)
    private val MATH_OPERAND = Operand(OperandKind.MATH)

    /**
     * text is the code point or run exactly as scanned, not folded.
     */
    data class Token(val kind: Kind, val text: String) {
        enum class Kind { GREEK, SYMBOL, ACCENT, FUSION, CALL, VARIABLE, RELATION }
    }

    /**
     * Filled by fragmentEvidence; characters holds TranslationText.count of the whole text.
     */
    data class FragmentEvidence(
        val proseWords: Int = 0,
        val mathTokens: Int = 0,
        val opensWithEquation: Boolean = false,
        val opensMidSentence: Boolean = false,
        val endsLikeASentence: Boolean = false,
        val characters: Int = 0,
    )

    /** Whether a span is an equation with scraps of prose rather than prose with math. */
    fun isEquationFragment(text: String): Boolean {
        val evidence = fragmentEvidence(text)
        /**
         * No exposed math means prose.
         */
        if (evidence.mathTokens <= 0) return false

        /**
         * With few prose words, the span is an equation unless it looks like a complete sentence
         * that starts with prose. Example: "x = y + z, where" has one prose word and no final
         * period, so it is a fragment.
         */
        if (evidence.proseWords < FRAGMENT_PROSE_WORDS &&
            (evidence.proseWords == 0 || evidence.opensWithEquation || evidence.opensMidSentence ||
                !evidence.endsLikeASentence)
        ) return true

        /**
         * From here on there are at least eight prose words, and only a span opening with an
         * equation can be a fragment.
         */
        if (!evidence.opensWithEquation) return false
        // An equation with a short prose tail, or with more math than a few words of prose.
        if (evidence.characters < FRAGMENT_TAIL_CHARACTERS) return true
        /**
         * Example: 10 prose words against 12 math tokens gives true, while 20 prose words gives
         * false.
         */
        return evidence.mathTokens > evidence.proseWords &&
            evidence.proseWords < FRAGMENT_DENSE_WORDS
    }

    /** Counts of prose words and math tokens, and the shape of the span's start and end. */
    fun fragmentEvidence(text: String): FragmentEvidence {
        // Markers become ATOM here too, and mathTokens comes from the same masked text with fused
        // Greek ignored.
        val s = withoutMarkers(text).codePoints().toArray()
        val mathTokens = exposedMathInMasked(text, ignoringFusedGreek = true).size

        // Words glued to digits, Greek or math symbols, and function names, are not prose.
        var proseWords = 0
        // Index of the first prose word; what precedes it decides opensWithEquation.
        var firstWord: Int? = null
        var i = 0
        while (i < s.size) {
            if (!isAsciiLetter(s[i])) {
                i++
                continue
            }
            var j = i
            while (j < s.size && isAsciiLetter(s[j])) j++
            val start = i
            i = j
            val prev = if (start > 0) s[start - 1] else null
            val next = if (j < s.size) s[j] else null
            // A word touching a digit, Greek letter or math symbol is not prose.
            val fused = listOf(prev, next).any {
                it != null && (isAsciiDigit(it) || isGreek(it) || isMathSymbol(it))
            }
            val word = str(s, start, j).lowercase()
            // Prose words are three or more letters, a short word, "a" in either case, or a lone
            // capital "I"; function names never count.
            if (!fused && word !in FUNCTION_NAMES &&
                (j - start >= 3 || word in SHORT_WORDS || word == "a" || j - start == 1 && s[start] == 'I'.code)
            ) {
                proseWords++
                if (firstWord == null) firstWord = start
            }
        }

        // The first character other than a space, used for opensMidSentence.
        val firstNonSpace = s.firstOrNull { !isSpace(it) }
        // With no prose word, the whole text is tested as the opening piece.
        return FragmentEvidence(
            proseWords = proseWords,
            mathTokens = mathTokens,
            opensWithEquation = isEquationPiece(s, firstWord ?: s.size),
            opensMidSentence = firstNonSpace != null && isMidSentenceLead(firstNonSpace),
            endsLikeASentence = endsLikeASentence(s),
            characters = TranslationText.count(text),
        )
    }

    /** A span that opens with an operator, comma, or closing grouping mark is the middle of a flow. */
    private fun isMidSentenceLead(u: Int) =
        u == ')'.code || u == ']'.code || u == '}'.code ||
            u == ','.code || u == ';'.code ||
            u == '+'.code || u == '='.code || u == '<'.code || u == '>'.code ||
            u == 0x223C || u == 0x2248 || u == 0x2264 || u == 0x2265 ||
            isMathSymbol(u)

    /** Whether the span ends with sentence punctuation, possibly followed by a closing bracket or quote. */
    private fun endsLikeASentence(s: IntArray): Boolean {
        // Trailing spaces are skipped, and at most one closing bracket or quote is stepped over.
        var k = s.size - 1
        while (k >= 0 && isSpace(s[k])) k--
        if (k < 0) return false
        val closers = intArrayOf(')'.code, ']'.code, '"'.code, '\''.code, 0x201D, 0x2019)
        if (s[k] in closers) k--
        if (k < 0) return false
        // The ASCII enders plus the ideographic full stop and the full-width period, exclamation
        // mark and question mark.
        val enders = intArrayOf('.'.code, '!'.code, '?'.code, 0x3002, 0xFF0E, 0xFF01, 0xFF1F)
        return s[k] in enders
    }

    /** Whether the text before [end] mixes symbols with other signs, as an equation does. */
    private fun isEquationPiece(s: IntArray, end: Int): Boolean {
        // Spaces are dropped before counting.
        val piece = (0 until end).map { s[it] }.filter { !isSpace(it) }
        if (piece.size < 2) return false
        val symbols = piece.count { isAsciiLetter(it) || isGreek(it) || isMathSymbol(it) }
        // Needs at least one letter, Greek letter or math symbol and at least one other sign, so
        // all-letter pieces and pieces with no letters or symbols are not equations.
        if (symbols <= 0 || symbols >= piece.size) return false

        // A short label such as "(a)" or "1." is not an equation.
        val label = piece.filter { it != '('.code && it != ')'.code && it != '.'.code }
        // Example: "(a)" leaves the label "a", two removed brackets and a final ')', so it is
        // rejected; "x=" passes with one symbol and one other sign.
        if (label.size <= 3 && label.all { isAsciiAlphanumeric(it) } &&
            piece.size - label.size <= 2 && (piece.last() == ')'.code || piece.last() == '.'.code)
        ) return false

        return true
    }

    /**
     * Looks right across at most two spaces. Unlike operandBefore, an opening bracket, brace or
     * bar counts as a math operand, and a sign or decimal point counts as a number when a digit
     * follows it, so "= −3" has a NUMBER after the sign.
     */
    private fun operandAfter(i: Int, s: IntArray): Operand {
        var j = i + 1
        while (j < s.size && isSpace(s[j]) && j - i <= 2) j++
        if (j >= s.size) return NO_OPERAND
        val c = s[j]
        when {
            c == '-'.code || c == '\u2212'.code || c == '+'.code || c == '\u00B1'.code || c == '.'.code -> {
                // A sign or decimal point counts only in front of a digit.
                if (j + 1 >= s.size || !isAsciiDigit(s[j + 1])) return NO_OPERAND
                return NUMBER_OPERAND
            }
            isAsciiAlphanumeric(c) -> {
                var end = j
                while (end + 1 < s.size && isAsciiAlphanumeric(s[end + 1])) end++
                return classify(s, j, end + 1)
            }
            isMathOperand(c) -> return MATH_OPERAND
            c == '('.code || c == '['.code || c == '{'.code || c == '|'.code -> return MATH_OPERAND
        }
        return NO_OPERAND
    }

    /** [text] with superscript and subscript digits and signs written as plain ones. */
    fun withScriptsFlattened(text: String): String {
        // Returns the same string when nothing needs flattening. Every script form is in the BMP,
        // so checking UTF-16 chars is enough.
        if (text.none { flattenedScript(it.code) != null }) return text
        val out = StringBuilder(text.length)
        var index = 0
        while (index < text.length) {
            val u = text.codePointAt(index)
            // Other code points pass through unchanged.
            out.appendCodePoint(flattenedScript(u) ?: u)
            index += Character.charCount(u)
        }
        return out.toString()
    }

    /**
     * Digit ranges map by offset: 0x2076 becomes 0x34 + 2 = 0x36, the digit 6.
     */
    private fun flattenedScript(v: Int): Int? = when (v) {
        0x2070, 0x2080 -> 0x30
        0x00B9, 0x2081 -> 0x31
        0x00B2, 0x2082 -> 0x32
        0x00B3, 0x2083 -> 0x33
        in 0x2074..0x2079 -> 0x34 + (v - 0x2074)
        in 0x2084..0x2089 -> 0x34 + (v - 0x2084)
        0x207A, 0x208A -> 0x2B
        // A script minus becomes the minus sign, not the ASCII hyphen.
        0x207B, 0x208B -> 0x2212
        0x207C, 0x208C -> 0x3D
        0x207D, 0x208D -> 0x28
        0x207E, 0x208E -> 0x29
        else -> null
    }
}
