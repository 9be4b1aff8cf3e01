/*
 * Finds mathematical notation in plain or masked text and checks that a translation keeps the same
 * math as its source. exposedMath walks the text as an array of code points in three passes:
 * single signs (Greek letters, math symbols and context-dependent operators), then runs of ASCII
 * letters and digits judged as calls, fused names or variables, then relation signs between
 * operands, stopping once the caller's limit is reached. signature folds variant forms to one sign
 * and tallies signs, Greek names and letter-digit names into a Signature, setting aside author
 * initials, affiliation marks and figure labels, so compare can diff a source against a
 * translation key by key. fragmentEvidence and isEquationFragment reuse the same scanners to judge
 * whether a piece of text is a loose part of an equation. Every helper takes the code point array
 * and an index into it, and the object keeps no state besides its constant sets.
 */
package com.bradania.zotero.translation

import java.text.Normalizer
import com.bradania.mendeley.translation.TranslationText

/**
 * Holds no mutable state; every function works only on its arguments and on the immutable sets and
 * constants declared here.
 */
internal object TranslationMathFidelity {

    /**
     * One detected piece of math: its kind and the exact code points it was found as. exposedMath
     * adds tokens pass by pass, so the list is grouped by pass rather than sorted by position.
     */
    data class Token(
        val kind: Kind,
        val text: String,
    ) {
        /**
         * GREEK and SYMBOL come from the first pass, where contextualKind may also yield SYMBOL or
         * ACCENT. CALL, FUSION and VARIABLE come from the letter-run pass, and RELATION only from
         * the last pass.
         */
        enum class Kind {
            GREEK,
            SYMBOL,
            ACCENT,
            FUSION,
            CALL,
            VARIABLE,
            RELATION,
        }
    }

    /**
     * The object replacement character that withoutMarkers puts where each marker was. It is
     * neither Greek nor a math symbol, so it yields no token itself, but isMathOperand and
     * isSymbolScalar treat it as math, so its neighbours read as sitting next to a formula.
     */
    private const val ATOM = 0xFFFC

    /**
     * Matches one or two Unicode decimal digits (\p{Nd}) between white square brackets; a marker
     * with three or more digits is left as it is.
     */
    private val MARKER = Regex("⟦\\p{Nd}{1,2}⟧")

    /**
     * Operators kept out of isMathSymbol so that contextualKind can judge them by their
     * neighbours. isMathOperand, isSymbolScalar and negated still accept them. The division slash
     * and the ratio sign are in this set but have no branch in contextualKind, so exposedMath
     * never reports them.
     */
    private val CONTEXTUAL_OPERATORS: Set<Int> = setOf(
        0x2212, 0x2217, 0x22C6, 0x223C, 0x2248, 0x2264, 0x2265,
        0x2219, 0x22C5, 0x2215, 0x2236,
    )

    /**
     * Markers are collapsed first because the white square brackets lie inside isMathSymbol's
     * 0x27C0..0x27EF range; left in place, they would be reported as symbols.
     */
    fun exposedMathInMasked(
        maskedText: String,
        symbols: Set<String> = emptySet(),
        limit: Int = Int.MAX_VALUE,
        ignoringFusedGreek: Boolean = false,
    ): List<Token> =
        exposedMath(withoutMarkers(maskedText), symbols, limit, ignoringFusedGreek)

    // Each ⟦n⟧ placeholder becomes one object-replacement character, so it reads as a single math atom.
    internal fun withoutMarkers(maskedText: String): String =
        if ('⟦' in maskedText) MARKER.replace(maskedText, String(Character.toChars(ATOM))) else maskedText

    /**
     * Returns at most limit tokens, in pass order. Example "x = α": the first pass adds GREEK α;
     * in the letter pass x would be a VARIABLE, but the text has none of the ENGLISH_WORDS, so it
     * is dropped; the relation pass finds a LETTER operand before "=" and a MATH operand after it
     * and adds RELATION "=". With ignoringFusedGreek, Greek fused to Latin text (as isFusedGreek
     * decides) is skipped.
     */
    fun exposedMath(
        text: String,
        symbols: Set<String> = emptySet(),
        limit: Int = Int.MAX_VALUE,
        ignoringFusedGreek: Boolean = false,
    ): List<Token> {
        // Working on code points keeps astral characters such as the mathematical alphanumerics at
        // one index each, which every index-based helper below relies on.
        val s = text.codePoints().toArray()
        val out = ArrayList<Token>()
        // A zero or negative limit, or an empty text, gives an empty list without scanning.
        if (limit <= 0 || s.isEmpty()) return out

        // Computed once up front so that the relation pass can skip the angle brackets of tags.
        val tags = tagIndices(s)

        for (i in s.indices) {
            val v = s[i]
            if (isGreek(v)) {
                // A mu used as a micro prefix is never reported; with ignoringFusedGreek, a Greek
                // letter fused to neighbouring Latin text or digits is skipped as well.
                if (!isMicroUnit(s, i) && !(ignoringFusedGreek && isFusedGreek(s, i))) {
                    out += Token(Token.Kind.GREEK, v.str())
                }
            } else if (isMathSymbol(v)) {
                // Only symbols that fold to Greek (ohm sign, increment, mathematical Greek
                // letters) fall under the fused rule; every other math symbol is reported.
                if (!(ignoringFusedGreek && foldsToGreek(v) && isFusedGreek(s, i))) {
                    out += Token(Token.Kind.SYMBOL, v.str())
                }
            } else {
                // Minus, stars, comparison signs, dots, arrows, primes and accents get a kind only
                // when contextualKind accepts their surroundings. The middle dot and the
                // multiplication sign are not math symbols and also end up here.
                contextualKind(s, i)?.let { out += Token(it, v.str()) }
            }
            // Checked after each position, so no more than limit tokens are ever returned.
            if (out.size >= limit) return out
        }

        // Lone letters count as variables only when the text reads as English prose.
        var english: Boolean? = null
        var i = 0
        while (i < s.size) {
            if (!isAsciiAlphanumeric(s[i])) {
                i++
                continue
            }
            var j = i
            // The whole alphanumeric run is judged at once, so "x2" or "abc" is one candidate and
            // single letters inside it are never tested alone.
            while (j < s.size && isAsciiAlphanumeric(s[j])) j++
            val kind = letterTokenKind(s, i, j, symbols)
            if (kind != null) {
                if (kind == Token.Kind.VARIABLE) {
                    // readsAsEnglish scans the whole text, so its answer is computed at most once,
                    // at the first VARIABLE candidate, and cached in english.
                    val prose = english ?: readsAsEnglish(s).also { english = it }
                    // Without English prose around them, lone letters are not reported; calls and
                    // fusions are kept either way.
                    if (!prose) { i = j; continue }
                }
                out += Token(kind, s.str(i, j))
                if (out.size >= limit) return out
            }
            i = j
        }

        // Relation pass. Only "=", "<", ">" and the multiplication sign are checked here; ≤, ≥, ≈
        // and ∼ were already handled by contextualKind in the first pass.
        for (k in s.indices) {
            // Brackets recorded by tagIndices belong to markup and are never relations.
            if (k in tags) continue
            val v = s[k]
            if (v == '='.code || v == '<'.code || v == '>'.code || v == 0xD7) {
                if (relatesOperands(s, k)) {
                    out += Token(Token.Kind.RELATION, v.str())
                    if (out.size >= limit) return out
                }
            }
        }
        return out
    }

    private fun Int.str(): String = String(Character.toChars(this))

    /**
     * Builds a string from the code points between from (inclusive) and to (exclusive).
     */
    private fun IntArray.str(from: Int, to: Int): String = String(this, from, to - from)

    /**
     * Ordinary space, no-break space, tab, newline, narrow no-break space and thin space; other
     * Unicode spaces and carriage return do not count.
     */
    private fun isSpace(u: Int): Boolean =
        u == ' '.code || u == 0xA0 || u == '\t'.code || u == '\n'.code ||
            u == 0x202F || u == 0x2009

    /**
     * The Greek and Coptic block from 0x0386, minus the ano teleia punctuation mark at 0x0387,
     * plus the whole Greek Extended block; the micro sign 0x00B5 lies outside.
     */
    private fun isGreek(v: Int): Boolean =
        (v in 0x0386..0x03FF && v != 0x0387) || v in 0x1F00..0x1FFF

    /**
     * Covers the Mathematical Operators block except CONTEXTUAL_OPERATORS, the miscellaneous
     * mathematical symbol blocks, the supplemental operators, the mathematical alphanumeric
     * symbols and the letterlike double-struck, script and fraktur letters. ASCII signs such as
     * "=" and "+" are not included.
     */
    private fun isMathSymbol(v: Int): Boolean =
        when (v) {
            in 0x2200..0x22FF -> v !in CONTEXTUAL_OPERATORS

            0x27E6, 0x27E7,
            in 0x27C0..0x27EF,

            in 0x2980..0x29FF,

            in 0x2A00..0x2AFF,

            in 0x1D400..0x1D7FF,

            0x2016,
            0x2102, 0x2107,
            in 0x210A..0x2113,
            0x2115,
            in 0x2118..0x211D,
            0x2124,
            in 0x2126..0x2128,
            0x212C, 0x212D,
            in 0x212F..0x2131,
            in 0x2133..0x2138,
            in 0x213C..0x2140,
            in 0x2145..0x2149 -> true

            else -> false
        }

    // A mu between a number and a short unit (5 μm) is the micro prefix, not a symbol.
    private fun isMicroUnit(s: IntArray, i: Int): Boolean {
        // Only the Greek small mu is tested; the separate micro sign is not Greek to isGreek and
        // so never reaches this check.
        if (s[i] != 0x03BC) return false
        var j = i - 1
        // At most one space may separate the number from the mu.
        if (j >= 0 && isSpace(s[j])) j--
        if (j < 0 || !isAsciiDigit(s[j])) return false
        var k = i + 1
        while (k < s.size && isAsciiLetter(s[k])) k++
        val letters = k - i - 1
        // The unit letters must follow the mu directly and number one to three: "5 μm" and "5
        // μmol" qualify, while "5 μ" (no letters) and "5 μmols" (four) do not.
        return letters in 1..3
    }

    /**
     * Extends over the whole run of Greek-like characters around i. The run is fused when an ASCII
     * letter, digit or word hyphen sits right before it, or when a letter or hyphen follows it,
     * optionally after digits. "Aβ" and "β2-microglobulin" are fused; "β2" alone is not, because
     * nothing follows the digit. Full-width characters are folded before each test.
     */
    fun isFusedGreek(s: IntArray, i: Int): Boolean {
        var lead = i
        while (lead > 0 && isGreekToTheFusedRule(s[lead - 1])) lead--
        var end = i + 1
        while (end < s.size && isGreekToTheFusedRule(s[end])) end++

        if (lead > 0 && (isAsciiAlphanumeric(s[lead - 1].asciiFolded()) || s[lead - 1].asciiFolded().isWordHyphen())) return true
        var after = end
        while (after < s.size && isAsciiDigit(s[after].asciiFolded())) after++
        return after < s.size && (isAsciiLetter(s[after].asciiFolded()) || s[after].asciiFolded().isWordHyphen())
    }

    /**
     * Adds the micro sign to Greek and to the symbols that fold to Greek, so "µ" and "μ" behave
     * alike in fused runs.
     */
    internal fun isGreekToTheFusedRule(v: Int): Boolean =
        isGreek(v) || foldsToGreek(v) || v == 0x00B5

    /**
     * The ohm sign, the increment sign and the Greek part of the mathematical alphanumeric block.
     */
    private fun foldsToGreek(v: Int): Boolean =
        v == 0x2126 || v == 0x2206 || v in 0x1D6A8..0x1D7CB

    /**
     * Full-width ASCII forms sit at a fixed offset of 0xFEE0 above their ASCII counterparts, so
     * full-width "Ａ" folds to "A".
     */
    private fun Int.asciiFolded(): Int = if (this in 0xFF01..0xFF5E) this - 0xFEE0 else this

    /**
     * Hyphen-minus plus the Unicode hyphen, non-breaking hyphen, figure dash and en dash.
     */
    private fun Int.isWordHyphen(): Boolean = this == '-'.code || this in 0x2010..0x2013

    /**
     * Sorts a non-empty run [from, to) by shape: "12" is NUMBER, "2x" MIXED, "x" LETTER (keeping
     * the letter), "ab" or "x2" SHORT, and anything of three or more characters not starting with
     * a digit WORD.
     */
    private fun classify(s: IntArray, from: Int, to: Int): Operand {
        val allDigits = (from until to).all { isAsciiDigit(s[it]) }
        return when {
            allDigits -> NUMBER_OPERAND
            isAsciiDigit(s[from]) -> MIXED_OPERAND
            to - from == 1 -> Operand(OperandKind.LETTER, s[from])
            to - from == 2 -> SHORT_OPERAND
            else -> WORD_OPERAND
        }
    }

    /**
     * letter means something only for LETTER operands; the shared constants below leave it at 0.
     */
    private class Operand(val kind: OperandKind, val letter: Int = 0)

    /**
     * NONE means nothing usable within reach; MATH means a math sign, a marker atom, a bracket or
     * a bar.
     */
    private enum class OperandKind { NONE, NUMBER, LETTER, SHORT, WORD, MIXED, MATH }

    /**
     * The coarser shape joinsQuantities compares on the two sides of a plus, dot or slash.
     */
    private enum class Quantity { NUMBER, LETTERS, SYMBOL }

    /**
     * Shared instances; only LETTER operands are allocated per call, because they carry their
     * letter.
     */
    private val NO_OPERAND = Operand(OperandKind.NONE)
    private val NUMBER_OPERAND = Operand(OperandKind.NUMBER)
    private val SHORT_OPERAND = Operand(OperandKind.SHORT)
    private val WORD_OPERAND = Operand(OperandKind.WORD)
    private val MIXED_OPERAND = Operand(OperandKind.MIXED)
    private val MATH_OPERAND = Operand(OperandKind.MATH)

    /**
     * Looks left of i past at most two spaces. An alphanumeric found there is widened to its full
     * run and classified, a percent sign counts as a number, and closing brackets or a bar count
     * as math. Example "(a+b) = c" at "=": it skips one space, finds ")" and returns MATH.
     */
    private fun operandBefore(i: Int, s: IntArray): Operand {
        var j = i - 1
        while (j >= 0 && isSpace(s[j]) && i - j <= 2) j--
        if (j < 0) return NO_OPERAND
        val c = s[j]
        return when {
            isAsciiAlphanumeric(c) -> {
                var start = j
                while (start > 0 && isAsciiAlphanumeric(s[start - 1])) start--
                classify(s, start, j + 1)
            }
            c == '%'.code -> NUMBER_OPERAND
            isMathOperand(c) || c == ')'.code || c == ']'.code || c == '}'.code || c == '|'.code -> MATH_OPERAND
            else -> NO_OPERAND
        }
    }

    /**
     * Mirror of operandBefore, to the right. A leading sign counts as a NUMBER only when a digit
     * follows at once: "= −3" and "= .5" read as numbers, while "= − x" reads as NONE.
     */
    private fun operandAfter(i: Int, s: IntArray): Operand {
        var j = i + 1
        while (j < s.size && isSpace(s[j]) && j - i <= 2) j++
        if (j >= s.size) return NO_OPERAND
        val c = s[j]
        return when {
            c == '+'.code || c == '-'.code || c == '.'.code || c == 0x00B1 || c == 0x2212 ->
                if (j + 1 < s.size && isAsciiDigit(s[j + 1])) NUMBER_OPERAND else NO_OPERAND
            isAsciiAlphanumeric(c) -> {
                var end = j
                while (end + 1 < s.size && isAsciiAlphanumeric(s[end + 1])) end++
                classify(s, j, end + 1)
            }
            isMathOperand(c) || c == '('.code || c == '['.code || c == '{'.code || c == '|'.code -> MATH_OPERAND
            else -> NO_OPERAND
        }
    }

    /**
     * Anything exposedMath could treat as math by itself, plus the marker atom and the
     * context-dependent operators.
     */
    private fun isMathOperand(u: Int): Boolean =
        isGreek(u) || isMathSymbol(u) || u == ATOM || u in CONTEXTUAL_OPERATORS

    // Characters that are math only in context: minus, stars, tildes, dots, arrows, primes and accents.
    private fun contextualKind(s: IntArray, i: Int): Token.Kind? {
        val v = s[i]
        val prev = if (i > 0) s[i - 1] else null
        val next = if (i + 1 < s.size) s[i + 1] else null
        return when (v) {
            // Minus sign. A minus directly before a digit or decimal point, with nothing
            // operand-like before it or only an opening bracket, is the sign of a negative number
            // and is not reported: "(−3" gives null.
            0x2212 -> when {
                next != null && (isAsciiDigit(next) || next == '.'.code) &&
                    (prev == null || !prev.touchesOperand() || prev == '('.code || prev == '['.code) -> null
                else -> {
                    // A missing right neighbour counts as spaced.
                    val spaced = next?.let { isSpace(it) } ?: true
                    val before = operandBefore(i, s).kind
                    val after = operandAfter(i, s).kind
                    when {
                        // These five pairings are the same ones isHyphenBetweenWords uses: a minus
                        // between or beside words, or standing alone.
                        before == OperandKind.WORD && after == OperandKind.WORD -> null
                        before == OperandKind.NUMBER && after == OperandKind.WORD -> null
                        before == OperandKind.WORD && after == OperandKind.NONE -> null
                        before == OperandKind.NONE && after == OperandKind.WORD -> null
                        before == OperandKind.NONE && after == OperandKind.NONE -> null

                        // Number-like pairings count only when no space follows the minus: "3−5"
                        // gives SYMBOL and "3 − 5" gives null. Every pairing involving a letter, a
                        // short or mixed run or math gives SYMBOL, as in "x − y".
                        before == OperandKind.NONE && after == OperandKind.NUMBER ||
                            before == OperandKind.WORD && after == OperandKind.NUMBER ||
                            before == OperandKind.NUMBER && after == OperandKind.NUMBER ||
                            before == OperandKind.NUMBER && after == OperandKind.NONE ->
                            if (spaced) null else Token.Kind.SYMBOL

                        else -> Token.Kind.SYMBOL
                    }
                }
            }

            // Asterisk operator and star operator. A doubled star is never reported. After a
            // space, comma or opening bracket, a spaced star counts only between two quantities:
            // "x ∗ 2" is SYMBOL, while "a ∗ b" is null because a lone "a" on the left is read as
            // the article.
            0x2217, 0x22C6 -> when {
                prev == null -> null
                prev == v || next == v -> null
                isSpace(prev) || prev == ','.code || prev == '('.code ->
                    if (next != null && isSpace(next))
                        if (operandBefore(i, s).isQuantity(article = true) && operandAfter(i, s).isQuantity(article = false)) Token.Kind.SYMBOL
                        else null
                    else null
                // Right after letters: a single letter, as in "x∗", gives SYMBOL, while a run of
                // two or more, as in "Smith∗", gives null.
                isAsciiLetter(prev) -> {
                    var start = i - 1
                    while (start > 0 && isAsciiLetter(s[start - 1])) start--
                    if (i - start >= 2) null else Token.Kind.SYMBOL
                }
                isAsciiDigit(prev) || isMathOperand(prev) || prev == ')'.code || prev == ']'.code -> Token.Kind.SYMBOL
                else -> null
            }

            // Tilde operator, almost equal to, less-than-or-equal and greater-than-or-equal.
            // Unless a number follows, they are always SYMBOL. With a number after them, only a
            // single letter other than N, P, n and p, or math, before them keeps them: "x ≤ 5" is
            // SYMBOL, while "n ≤ 5" and "age ≤ 5" are null.
            0x223C, 0x2248, 0x2264, 0x2265 ->
                if (operandAfter(i, s).kind != OperandKind.NUMBER) Token.Kind.SYMBOL
                else when (operandBefore(i, s).kind) {
                    OperandKind.LETTER -> when (operandBefore(i, s).letter) {
                        'N'.code, 'P'.code, 'n'.code, 'p'.code -> null
                        else -> Token.Kind.SYMBOL
                    }
                    OperandKind.NUMBER, OperandKind.NONE, OperandKind.SHORT, OperandKind.WORD, OperandKind.MIXED -> null
                    OperandKind.MATH -> Token.Kind.SYMBOL
                }

            // Middle dot, bullet operator and dot operator count only when both neighbours touch
            // them directly: "a·b" counts, "a · b" does not.
            0x00B7, 0x2219, 0x22C5 ->
                if (prev.touchesOperand() && next.touchesOperand()) Token.Kind.SYMBOL else null

            in 0x2190..0x21FF ->
                when {
                    else -> {
                        // Arrows count only when an unspaced neighbour is a single letter or math:
                        // "x→y" is SYMBOL, while "A → B" (spaced) and "cat→dog" (words) are null.
                        val left = if (prev == null || isSpace(prev)) NO_OPERAND else operandBefore(i, s)
                        val right = if (next == null || isSpace(next)) NO_OPERAND else operandAfter(i, s)
                        if (left.isSymbolic() || right.isSymbolic()) Token.Kind.SYMBOL else null
                    }
                }

            // Prime, double prime and triple prime.
            0x2032, 0x2033, 0x2034 ->
                when {
                    // A prime is an accent only right after an ASCII letter, a Greek letter or a
                    // closing bracket, as in "f′" or "(x)′"; after a digit it gives null.
                    prev == null -> null
                    else -> if (isAsciiLetter(prev) || isGreek(prev) || prev == ')'.code) Token.Kind.ACCENT else null
                }

            // Spacing circumflex, small tilde, macron and dot above are ignored when a name letter
            // follows and at least three letters surround the mark, since it is then part of a
            // word. The combining marks below are ignored whenever three or more letters surround
            // them. So "x̂", with one letter around it, is an ACCENT, while a combining mark
            // inside a longer word is not.
            0x02C6, 0x02DC, 0x00AF, 0x02D9 ->
                if (next != null && next.isLetterOfAName() && lettersAround(i, s) >= 3) null
                else Token.Kind.ACCENT

            in 0x0302..0x0305, 0x0307, 0x20D6, 0x20D7 ->
                if (lettersAround(i, s) >= 3) null else Token.Kind.ACCENT

            else -> null
        }
    }

    /**
     * ASCII letters, dotless i and j, and the letters from Latin-1 through Latin Extended-B; null
     * is never a name letter.
     */
    private fun Int?.isLetterOfAName(): Boolean =
        this != null && (isAsciiLetter(this) || this == 'ı'.code || this == 'ȷ'.code || this in 0x00C0..0x024F)

    /**
     * Counts the unbroken name letters on both sides of i, not counting i itself.
     */
    private fun lettersAround(i: Int, s: IntArray): Int {
        var n = 0
        var j = i - 1
        while (j >= 0 && s[j].isLetterOfAName()) { n++; j-- }
        j = i + 1
        while (j < s.size && s[j].isLetterOfAName()) { n++; j++ }
        return n
    }

    /**
     * Unlike isWordHyphen, this leaves out the figure dash; null gives false.
     */
    private fun Int?.isHyphen(): Boolean = this == '-'.code || this == 0x2010 || this == 0x2011 || this == 0x2013

    private fun Int?.isApostrophe(): Boolean = this == '\''.code || this == 0x2019 || this == 0x2018

    // Accented Latin letters, ligatures and loose diacritics that glue onto a neighbouring word.
    private fun Int?.joinsWord(): Boolean =
        this != null && ((this in 0x00C0..0x024F || this in 0xFB00..0xFB06 || this in 0x0300..0x036F ||
            this in 0x02C6..0x02DD || this == 0x00A8 || this == 0x00B4 || this == 0x00B8 || this == 0x0060 || this == 0x005E) &&
            this != 0x00D7 && this != 0x00F7)

    /**
     * Like the operand tests, but opening brackets count too, so "(·" touches an operand here.
     */
    private fun Int?.touchesOperand(): Boolean =
        this != null && (isAsciiAlphanumeric(this) || isMathOperand(this) || this == ')'.code || this == '('.code || this == ']'.code || this == '['.code)

    /**
     * A single letter or math; short runs, words and numbers are not symbolic.
     */
    private fun Operand.isSymbolic(): Boolean = kind == OperandKind.LETTER || kind == OperandKind.MATH

    // With an article in front, "a" is the English word rather than a quantity.
    private fun Operand.isQuantity(article: Boolean): Boolean = when (kind) {
        // The article check applies only to the left operand, because the star branch passes
        // article = true only for operandBefore.
        OperandKind.LETTER -> !article || letter != 'a'.code
        OperandKind.NUMBER, OperandKind.MATH -> true
        OperandKind.NONE, OperandKind.SHORT, OperandKind.WORD, OperandKind.MIXED -> false
    }

    // "(Smith 2020)" or "[AB12]" style references.
    private fun opensCitation(s: IntArray, open: Int): Boolean {
        // open must point at an opening round or square bracket.
        if (open >= s.size || (s[open] != '('.code && s[open] != '['.code)) return false
        var close = open + 1
        // The closing bracket must come within 80 positions; either kind of closing bracket ends
        // the scan.
        while (close < s.size && s[close] != ')'.code && s[close] != ']'.code && close - open <= 80) close++
        if (close >= s.size || close - open > 80 || close <= open + 1) return false
        // The first character inside the brackets must be an ASCII capital.
        val i = s[open + 1]
        if (i !in 0x41..0x5A) return false
        var digits = 0
        var longest = 0
        // Tracks the longest run of digits inside the brackets.
        for (k in open + 1 until close) {
            digits = if (isAsciiDigit(s[k])) digits + 1 else 0
            longest = maxOf(longest, digits)
        }
        // Square brackets need a longest digit run of exactly two, with only alphanumerics or "+"
        // inside, as in "[AB12]". Round brackets need a run of exactly four digits, as in "(Smith
        // 2020)" or "(Smith et al., 2020)". "(x)" already fails the capital test.
        return if (s[open] == '['.code)
            longest == 2 && (open + 1 until close).all { isAsciiAlphanumeric(s[it]) || s[it] == '+'.code }
        else longest == 4
    }

    /**
     * Judges one alphanumeric run [i, j), and the order of checks matters: glued text and Greek
     * neighbours rule out everything, bracket calls come next, then fused letter-digit names, and
     * after that only single letters can become variables.
     */
    private fun letterTokenKind(s: IntArray, i: Int, j: Int, symbols: Set<String>): Token.Kind? {
        val prev = if (i > 0) s[i - 1] else null
        val next = if (j < s.size) s[j] else null
        // A run glued to an accented letter, a ligature or a loose diacritic is part of a word in
        // another language.
        if ((prev.joinsWord()) || next.joinsWord()) return null
        // Runs touching Greek are left to the Greek checks.
        if ((prev != null && isGreek(prev)) || (next != null && isGreek(next))) return null

        val length = j - i
        val letters = (i until j).all { isAsciiLetter(s[it]) }
        val name = s.str(i, j)
        // A run followed by a bracket is a CALL when it is letters only, at most two long or a
        // known function name, and the bracket holds neither a plural "(s)"/"(es)" nor a Roman
        // numeral after an element symbol. "f(x)" and "log(n)" are calls; "Fe(III)" and "in(" are
        // not, and neither is a bracket that opens a citation.
        if (next == '('.code || next == '['.code) {
            var close = j + 1
            // Looks only a few positions ahead for a closing bracket; when the scan runs off the
            // end of the text, inside is empty.
            while (close < s.size && s[close] != ')'.code && s[close] != ']'.code && close - j <= 5) close++
            val inside = if (close < s.size) s.str(j + 1, close) else ""
            val isPlural = inside == "s" || inside == "es"
            val isElement = length == 2 && s[i] in 0x41..0x5A && s[i + 1] in 0x61..0x7A
            val isRoman = isElement && inside.isNotEmpty() && inside.all { it == 'I' || it == 'V' || it == 'X' }
            if (letters && (length <= 2 || name in FUNCTION_NAMES) && !isPlural && !isRoman &&
                name !in SHORT_WORDS && !opensCitation(s, j)
            ) {
                return Token.Kind.CALL
            }
        }

        // Longer names count as calls when applied to a single letter followed by a closing
        // bracket, an operator or a comma: "loss(x)" and "grad(f, y)" are calls, "items(s)" is
        // not.
        if (next == '('.code && letters && length >= 3 && j + 2 < s.size && isAsciiLetter(s[j + 1])) {
            if (!(s[j + 1] == 's'.code && s[j + 2] == ')'.code)) {
                when (s[j + 2]) {
                    ')'.code, '*'.code, '+'.code, '-'.code, '/'.code, ','.code, 0x2212 -> return Token.Kind.CALL
                }
            }
        }

        // A hyphen on either side marks the run as part of a compound word.
        val hyphenated = prev.isHyphen() || next.isHyphen()

        // A lowercase letter plus a digit, as in "x2" or "t0", is a FUSION, except for "v"
        // followed by a digit, a run right after a slash, and the start of a decimal such as
        // "a1.5".
        if (length == 2 && s[i] in 0x61..0x7A && isAsciiDigit(s[i + 1]) && !hyphenated) {
            return if (s[i] == 'v'.code || (prev == '/'.code)) null
            else if (next == '.'.code && j + 1 < s.size && isAsciiDigit(s[j + 1])) null
            else Token.Kind.FUSION
        }
        // Two-character runs that the caller lists in symbols are fused names too, except a Roman
        // label such as "(iv)".
        if (length == 2 && !hyphenated && symbols.isNotEmpty() && name in symbols) {
            val isRomanLabel = prev == '('.code && next == ')'.code && (i until j).all { s[it] == 'i'.code || s[it] == 'v'.code || s[it] == 'x'.code }
            if (!isRomanLabel) return Token.Kind.FUSION
        }
        // From here on, only single characters remain.
        if (length != 1) return null

        val letter = s[i]
        // Lowercase letters start at b, so "a" never qualifies, and p is left out; uppercase
        // letters start at B and leave out I. Digits and "A" drop out here.
        val lower = letter in 0x62..0x7A && letter != 'p'.code
        val upper = letter in 0x42..0x5A && letter != 'I'.code
        if (!lower && !upper) return null

        if (hyphenated) return null
        // Letters followed by a closing bracket, a slash, ">" or an apostrophe are labels,
        // abbreviations or contractions, not variables.
        if (next == ')'.code || next == '/'.code || next == '>'.code || next.isApostrophe()) return null
        if (prev == '/'.code || prev == '.'.code || prev == '\\'.code ||
            prev == '<'.code || prev == '&'.code || prev == 0x00B5 || prev.isApostrophe()
        ) return null

        // A letter right after a number, as in "10 s", is treated as a unit.
        if (operandBefore(i, s).kind == OperandKind.NUMBER) return null
        // A letter right before a citation, directly or after one space, is not a variable.
        if (opensCitation(s, j) || (j + 1 < s.size && isSpace(s[j]) && opensCitation(s, j + 1))) return null

        // Capitals also need word context from namesAQuantity.
        if (upper) return if (namesAQuantity(s, i, j)) Token.Kind.VARIABLE else null
        // A lowercase letter before a period counts only at the end of a sentence: "i.e." fails,
        // because an alphanumeric follows the period.
        if (next == '.'.code && !endsASentence(s, i)) return null
        // An "n" set against a number, as in "n = 20", is not reported.
        if (letter == 'n'.code && isSetAgainstANumber(s, j)) return null
        return Token.Kind.VARIABLE
    }

    /**
     * From the end j of a letter, skips up to two spaces, then needs a relation sign followed by a
     * number: "n = 20" and "K ≤ 3" give true, "n = k" gives false.
     */
    private fun isSetAgainstANumber(s: IntArray, j: Int): Boolean {
        var k = j
        while (k < s.size && isSpace(s[k]) && k - j < 2) k++
        if (k >= s.size) return false
        val r = s[k]
        if (r != '='.code && r != '<'.code && r != '>'.code && r != 0x2264 && r != 0x2265 &&
            r != 0x2248 && r != 0x223C
        ) return false
        return operandAfter(k, s).kind == OperandKind.NUMBER
    }

    /**
     * s[i] is the letter and s[i+1] the period. An alphanumeric right after the period ("e.g"), or
     * a lowercase letter or digit after spaces, means the sentence goes on. Something other than a
     * period, colon, semicolon or bullet must also come before the letter.
     */
    private fun endsASentence(s: IntArray, i: Int): Boolean {
        val period = i + 1
        var k = period + 1
        if (k < s.size && !isSpace(s[k])) {
            if (isAsciiAlphanumeric(s[k])) return false
        } else {
            while (k < s.size && isSpace(s[k])) k++
            if (k < s.size && (s[k] in 0x61..0x7A || isAsciiDigit(s[k]))) return false
        }
        var b = i - 1
        while (b >= 0 && isSpace(s[b])) b--
        if (b < 0) return false
        if (s[b] == '.'.code || s[b] == ':'.code || s[b] == ';'.code || s[b] == 0x2022) return false
        return true
    }

    /**
     * edge is the first index of the word for wordBefore and the index just after it for
     * wordAfter, so chained calls can walk outwards.
     */
    private class Word(val text: String, val edge: Int)

    /**
     * Reads the letters-only word ending before i, past up to two spaces and, with comma set, past
     * one comma and any spaces after it. A word glued to a digit or an accented character gives
     * null.
     */
    private fun wordBefore(i: Int, s: IntArray, comma: Boolean = false): Word? {
        var j = i - 1
        while (j >= 0 && isSpace(s[j]) && i - j <= 2) j--
        if (comma && j >= 0 && s[j] == ','.code) { j--; while (j >= 0 && isSpace(s[j])) j-- }
        if (j < 0 || !isAsciiLetter(s[j])) return null
        var start = j
        while (start > 0 && isAsciiLetter(s[start - 1])) start--
        if (start > 0 && (isAsciiDigit(s[start - 1]) || s[start - 1].joinsWord())) return null
        return Word(s.str(start, j + 1), start)
    }

    /**
     * Needs at least one and at most two spaces after j; a word that runs straight on from j gives
     * null.
     */
    private fun wordAfter(j: Int, s: IntArray): Word? {
        var k = j
        while (k < s.size && isSpace(s[k]) && k - j < 2) k++
        if (k >= s.size || k == j || !isAsciiLetter(s[k])) return null
        var end = k
        while (end + 1 < s.size && isAsciiLetter(s[end + 1])) end++
        if (end + 1 < s.size && (isAsciiDigit(s[end + 1]) || s[end + 1].joinsWord())) return null
        return Word(s.str(k, end + 1), end + 1)
    }

    /**
     * Nouns that introduce a capital as a quantity when they come just before it: "the matrix X".
     */
    private val QUANTITY_NOUNS = setOf(
        "variable", "variables", "parameter", "parameters", "constant", "constants",
        "set", "subset", "matrix", "matrices", "vector", "vectors", "scalar",
        "function", "operator", "integer", "number", "length", "size", "dimension",
        "threshold", "limit",
    )

    /**
     * Nouns that own a capital through "of": "value of K", "multiples of N".
     */
    private val OWNERS_OF_A_QUANTITY = setOf("value", "values", "choice", "choices", "multiple", "multiples")

    /**
     * Nouns that own a capital through "for": "values for T".
     */
    private val VALUES_FOR_A_QUANTITY = setOf("value", "values")

    /**
     * Plural nouns that, right after a capital, show it counts something: "K clusters".
     */
    private val COUNTED_NOUNS = setOf(
        "tokens", "examples", "layers", "steps", "iterations", "epochs", "shots",
        "dimensions", "heads", "neighbors", "neighbours", "clusters", "components",
        "players", "agents", "elements", "items", "points", "times", "nodes",
        "particles", "observations", "trials", "rounds",
    )

    /**
     * Verbs that define a capital when it opens a clause: "where N is".
     */
    private val DEFINING_VERBS = setOf(
        "is", "are", "be", "was", "were", "denotes", "denote", "signifies", "signify",
        "represents", "represent", "identifies", "identify", "equals",
        "increases", "decreases", "grows", "varies", "tends",
    )

    /**
     * Verbs that name a quantity wherever the capital stands: "X denotes".
     */
    private val NAMING_VERBS = setOf("denotes", "denote", "signifies", "signify")

    // Whether a lone capital letter is used as a named quantity rather than as an ordinary word or initial.
    private fun namesAQuantity(s: IntArray, i: Int, j: Int): Boolean {
        // The checks run in order and the first match decides. Examples that return true: "as N."
        // at the end of a sentence, "as N,", "X denotes", "where N is", "where A and B are", "K
        // clusters", "the matrix X", "value of K" and "values for T".
        val letter = s[i]
        val next = if (j < s.size) s[j] else null
        val before = wordBefore(i, s)
        val named = before?.text == "as"
        // Before a period, only "as X." at the end of a sentence counts.
        if (next == '.'.code) return named && endsASentence(s, i)

        // A capital after a dash and a space is not a quantity.
        if (i >= 2 && isSpace(s[i - 1]) && s[i - 2].isHyphen()) return false
        // "K = 5" names a quantity, except when the letter is N or P.
        if (isSetAgainstANumber(s, j)) return letter != 'N'.code && letter != 'P'.code

        if (named && (next == ','.code || next == ';'.code || next == ':'.code)) return true

        wordAfter(j, s)?.let { after ->
            val verb = after.text
            if (verb in NAMING_VERBS) return true
            // Defining verbs count only when the capital opens a clause, so "where A is" is
            // accepted but the verb alone does not decide "The A is".
            if (opensAClause(s, i)) {
                if (verb in DEFINING_VERBS) return true
                // For "A and B are", the verb is looked up two words further on, after a second
                // lone capital.
                if (verb == "and") wordAfter(after.edge, s)?.let { second ->
                    if (second.text.isLoneUppercase()) wordAfter(second.edge, s)?.let { third ->
                        if (third.text in DEFINING_VERBS) return true
                    }
                }
            }
            // A counted noun right after the capital decides even when no clause opens there.
            if (verb in COUNTED_NOUNS) return true
        }
        // A comma may separate the noun from the capital: "matrix, X".
        wordBefore(i, s, comma = true)?.let { if (it.text.lowercase() in QUANTITY_NOUNS) return true }
        // The word before the capital is taken as a preposition and the word before that as its
        // owner.
        before?.let { preposition ->
            wordBefore(preposition.edge, s)?.let { ownerWord ->
                val owner = ownerWord.text.lowercase()
                if (preposition.text == "of" && owner in OWNERS_OF_A_QUANTITY) return true
                if (preposition.text == "for" && owner in VALUES_FOR_A_QUANTITY) return true
            }
        }
        return false
    }

    private fun String.isLoneUppercase(): Boolean = length == 1 && this[0] in 'A'..'Z'

    /**
     * A clause opens at the start of the text, after an opening bracket or one of ",.;:", or after
     * a word in CLAUSE_OPENERS. For "where A and B", the walk steps back over "A and" and tests
     * again from A.
     */
    private fun opensAClause(s: IntArray, i: Int): Boolean {
        var b = i - 1
        while (b >= 0 && isSpace(s[b])) b--
        if (b < 0) return true
        when (s[b]) {
            '('.code, ','.code, '.'.code, ';'.code, ':'.code -> return true
        }
        val opener = wordBefore(i, s) ?: return false
        if (opener.text == "and") wordBefore(opener.edge, s)?.let { name ->
            if (name.text.isLoneUppercase()) return opensAClause(s, name.edge)
        }
        return opener.text.lowercase() in CLAUSE_OPENERS
    }

    private val ENGLISH_WORDS = setOf(
        "the", "and", "with", "that", "this", "which", "are",
        "where", "when", "then", "such", "from",
    )

    /**
     * True as soon as any word of three to five ASCII letters is in ENGLISH_WORDS, ignoring case;
     * every listed word has three to five letters.
     */
    private fun readsAsEnglish(s: IntArray): Boolean {
        var i = 0
        while (i < s.size) {
            if (!isAsciiLetter(s[i])) { i++; continue }
            var j = i
            while (j < s.size && isAsciiLetter(s[j])) j++
            if (j - i in 3..5) {
                val word = s.str(i, j).lowercase()
                if (word in ENGLISH_WORDS) return true
            }
            i = j
        }
        return false
    }

    // Indices of the angle brackets of markup-like tags, whose < and > are not relations.
    private fun tagIndices(s: IntArray): Set<Int> {
        // A tag starts with "<" followed by a tag letter, "/" or "|", holds only tag letters,
        // spaces, "/", "|", "_" and "-", and closes with ">" within 40 positions. Both bracket
        // indices are kept: "<b>x</b>" records all four brackets, while "a < b > c" records none
        // because a space follows "<".
        val out = HashSet<Int>()
        var i = 0
        while (i < s.size) {
            if (s[i] == '<'.code && i + 1 < s.size && (s[i + 1].isTagLetter() || s[i + 1] == '/'.code || s[i + 1] == '|'.code)) {
                var j = i + 1
                while (j < s.size && j - i <= 40 && s[j] != '>'.code && s[j] != '<'.code &&
                    (s[j].isTagLetter() || s[j] == ' '.code || s[j] == '/'.code || s[j] == '|'.code || s[j] == '_'.code || s[j] == '-'.code)
                ) j++
                if (j < s.size && s[j] == '>'.code) { out += i; out += j; i = j + 1; continue }
            }
            i++
        }
        return out
    }

    /**
     * ASCII letters plus letters beyond Latin Extended-B that are not Greek, so "<α>" is not a
     * tag.
     */
    private fun Int.isTagLetter(): Boolean = isAsciiLetter(this) || (this > 0x024F && !isGreek(this) && Character.isAlphabetic(this))

    /**
     * Whether the "=", "<", ">" or multiplication sign at i relates two operands. A number on
     * either side rules it out, so "x = 5" and "3 × 4" are not relations, while "x = y" and "f(x)
     * = y" are.
     */
    private fun relatesOperands(s: IntArray, i: Int): Boolean {
        val v = s[i]
        if (v != 0xD7) {
            // A neighbouring "=", "<", ">", "-", "!" or ":" makes the sign part of "==", "<=",
            // "->", "!=", ":=" and the like; the multiplication sign is exempt from this check.
            if (i > 0 && s[i - 1].isOperatorPart()) return false
            if (i + 1 < s.size && s[i + 1].isOperatorPart()) return false
        }
        val before = operandBefore(i, s)
        val after = operandAfter(i, s)
        if (after.kind == OperandKind.NUMBER || before.kind == OperandKind.NUMBER) return false
        // The multiplication sign needs only one symbolic side, so "ab × x" qualifies.
        if (v == 0xD7) return before.isSymbolic() || after.isSymbolic()
        // The other signs need terms on both sides and a symbolic side: "ab = cd" (two SHORT runs)
        // is rejected, "ab = x" is accepted.
        return before.isTerm() && after.isTerm() && (before.isSymbolic() || after.isSymbolic())
    }

    private fun Int.isOperatorPart(): Boolean =
        this == '='.code || this == '<'.code || this == '>'.code || this == '-'.code || this == '!'.code || this == ':'.code

    /**
     * Short and mixed runs count as terms alongside letters and math; numbers are ruled out
     * earlier and words never count.
     */
    private fun Operand.isTerm(): Boolean = kind == OperandKind.SHORT || kind == OperandKind.MIXED || isSymbolic()

    /**
     * changed holds the sign keys whose counts differ and the names found on one side only;
     * untranslated holds English function words next to math in the translation.
     */
    data class Comparison(
        val changed: List<String> = emptyList(),
        val untranslated: List<String> = emptyList(),
    ) {
        val differs: Boolean get() = changed.isNotEmpty() || untranslated.isNotEmpty()
    }

    /**
     * Builds a signature for each text and compares every sign key in sorted order, after
     * discounting signs beside short function words and the name dots and stars that match on the
     * other side. Names present on only one side are added next, then "−" when the minus counts
     * disagree. Untranslated words are looked for only when the source signature has something in
     * it.
     */
    fun compare(source: String, translation: String): Comparison {
        val s = signature(source)
        val t = signature(translation)
        val changed = ArrayList<String>()
        for (key in (s.counts.keys + t.counts.keys).sorted()) {
            // compareOfNames removes middle dots from initials that the other side also has, and
            // stars whose affiliation mark the other side also has.
            var source = (s.counts[key] ?: 0) - (s.signsBesideWords[key] ?: 0) - compareOfNames(key, s, t)
            var target = (t.counts[key] ?: 0) - (t.signsBesideWords[key] ?: 0) - compareOfNames(key, t, s)
            when {
                // Full-width occurrences are stored apart from counts and may fill the shortfall
                // of the lower side, never more. Example: the source has ")2" once in ASCII and
                // once after a full-width bracket, and the target has it twice; the source starts
                // at 1, gains min(1, 1) and matches.
                source < target -> source += minOf(s.afterFullWidthBrackets[key] ?: 0, target - source)
                target < source -> target += minOf(t.afterFullWidthBrackets[key] ?: 0, source - target)
            }
            if (source != target) changed += key
        }
        // A name lost from the source is forgiven when the translation shows it as a spaced label,
        // or when it is an affiliated name whose number (the name without its two letters) appears
        // in the translation after a name in another script.
        val lost = (s.names - t.names - t.spacedLabels).filterNotTo(ArrayList()) { name ->
            s.affiliatedNames.compareRenamed(name, t)
        }
        val added = (t.names - s.names - s.spacedLabels).filterNotTo(ArrayList()) { name ->
            t.affiliatedNames.compareRenamed(name, s)
        }
        // Names come after the sign keys, sorted among themselves.
        changed += (lost + added).sorted()
        // Hyphens and minus signs may stand in for each other; this flags only when the
        // translation has fewer dashes of any kind than the source has true minuses, or more true
        // minuses than the source has dashes. Example: 2 minuses in the source against 1 dash in
        // the translation gives "−".
        if (t.dashes < s.minuses || t.minuses > s.dashes) changed += "−"
        // An empty source signature means there is no math to check the translation's wording
        // against.
        return Comparison(changed, if (s.isEmpty) emptyList() else englishAgainstMath(translation))
    }

    // Signs that belong to author names (initial dots, affiliation stars) rather than to the math.
    private fun compareOfNames(key: String, own: Signature, other: Signature): Int = when (key) {
        "\u00B7" -> own.transliteratedDots.entries.sumOf { (initials, count) ->
            if (initials in other.nameInitials) count else 0
        }
        "\u2217" -> own.affiliationMarks.entries.sumOf { (mark, count) ->
            if (other.affiliationMarks.containsKey(mark)) count else 0
        }
        else -> 0
    }

    // A name with an affiliation number ("Li2") whose number reappears beside a translated name.
    private fun Set<String>.compareRenamed(name: String, other: Signature): Boolean =
        name in this && name.drop(2) in other.affiliationNumbers

    /**
     * Turns superscript and subscript digits, signs and brackets into plain characters; a text
     * without any is returned as the same string. Testing char by char is enough because every
     * mapped character is in the Basic Multilingual Plane.
     */
    fun withScriptsFlattened(text: String): String {
        if (text.none { flattenedScript(it.code) != null }) return text
        val out = StringBuilder(text.length)
        var index = 0
        while (index < text.length) {
            val u = text.codePointAt(index)
            out.appendCodePoint(flattenedScript(u) ?: u)
            index += Character.charCount(u)
        }
        return out.toString()
    }

    /**
     * Superscript one to three sit in Latin-1 and the other digits in the superscripts block,
     * hence the separate cases; each run of four to nine is contiguous, so 0x2077 maps to 0x34 +
     * 3, which is "7". The raised and lowered minus map to the minus sign, not the hyphen.
     */
    private fun flattenedScript(v: Int): Int? = when (v) {
        0x2070, 0x2080 -> 0x30
        0x00B9, 0x2081 -> 0x31
        0x00B2, 0x2082 -> 0x32
        0x00B3, 0x2083 -> 0x33
        in 0x2074..0x2079 -> 0x34 + (v - 0x2074)
        in 0x2084..0x2089 -> 0x34 + (v - 0x2084)
        0x207A, 0x208A -> 0x2B
        0x207B, 0x208B -> 0x2212
        0x207C, 0x208C -> 0x3D
        0x207D, 0x208D -> 0x28
        0x207E, 0x208E -> 0x29
        else -> null
    }

    /**
     * True when some sign count goes beyond the arrows that read as prose, when there is any true
     * minus, or when a name starts with a Greek letter. A text whose only sign is a spaced "A → B"
     * arrow has 1 sign and 1 prose arrow, so it carries no math.
     */
    fun carriesMath(text: String): Boolean {
        val s = signature(text)
        return !(s.counts.values.sum() <= s.proseArrows && s.minuses <= 0 && s.names.none { it.isNotEmpty() && isGreek(it.codePointAt(0)) })
    }

    // Maps variant forms (full-width, letterlike, alternative Greek, math alphanumerics) to one canonical sign.
    private fun Int.folded(): Int = when (this) {
        in 0xFF01..0xFF5E -> this - 0xFEE0
        // The variant forms of less-than-or-equal and greater-than-or-equal (over-equal and
        // slanted) become the plain ones.
        0x2266 -> 0x2264
        0x2267 -> 0x2265
        0x2A7D -> 0x2264
        0x2A7E -> 0x2265
        // The double vertical line becomes the parallel sign.
        0x2016 -> 0x2225
        // Greek symbol variants (lunate epsilon and the phi, theta, rho, kappa and pi symbols)
        // become the ordinary letters.
        0x03F5 -> 0x03B5
        0x03D5 -> 0x03C6
        0x03D1 -> 0x03B8
        0x03F1 -> 0x03C1
        0x03F0 -> 0x03BA
        0x03D6 -> 0x03C0
        // Ohm, increment and micro become Greek capital omega, capital delta and small mu.
        0x2126 -> 0x03A9
        0x2206 -> 0x0394
        0x00B5 -> 0x03BC
        '*'.code -> 0x2217
        // As with ASCII "*" folding to the asterisk operator, the division slash folds to "/" and
        // the dot operators to the middle dot, so each spelling is counted and judged under one
        // key.
        0x2215 -> '/'.code
        0x22C5, 0x2219 -> 0x00B7
        in 0x1D400..0x1D7FF -> {
            // NFKC maps a mathematical alphanumeric to its plain letter or digit, and the result
            // is folded again, so a mathematical epsilon symbol ends up as a plain epsilon. When
            // NFKC gives more than one code point, the character stays as it is.
            val plain = Normalizer.normalize(str(), Normalizer.Form.NFKC)
            if (plain.codePointCount(0, plain.length) == 1) plain.codePointAt(0).folded() else this
        }
        else -> this
    }

    /**
     * The folded code points without the full-width positions.
     */
    private fun signs(text: String): IntArray = signsAndWidths(text).first

    // Folded signs, with a combining long solidus merged into its negated operator where one exists,
    // and the positions that came from full-width characters.
    private fun signsAndWidths(text: String): Pair<IntArray, Set<Int>> {
        // out holds the folded code points in order; fullWidth holds their indices in out, not in
        // text.
        val out = ArrayList<Int>(text.length)
        val fullWidth = HashSet<Int>()
        // Set when a combining long solidus has no earlier sign to merge with; it then negates the
        // next sign.
        var negates = false
        var index = 0
        while (index < text.length) {
            val raw = text.codePointAt(index)
            index += Character.charCount(raw)
            // The solidus merges into the previous sign when NFC has a negated form of it: "="
            // followed by the solidus becomes "≠".
            if (raw == 0x0338) {
                val joined = out.lastOrNull()?.let { negated(it) }
                if (joined != null) out[out.size - 1] = joined else negates = true
                continue
            }
            val u = raw.folded()
            // A rightwards arrow directly after a maps-to arrow is dropped, so the pair counts as
            // one maps-to.
            if (u == 0x2192 && out.lastOrNull() == 0x21A6) continue
            if (negates) {
                negates = false
                val joined = negated(u)
                if (joined != null) { out += joined; continue }
                // If the held solidus cannot merge with the next sign either, it is kept as its
                // own entry in front of that sign.
                out += 0x0338
            }
            // Recorded before the add, so the index is that of the folded entry about to be
            // appended.
            if (raw in 0xFF01..0xFF5E) fullWidth += out.size
            out += u
        }
        // A solidus still pending at the end is kept.
        if (negates) out += 0x0338
        return out.toIntArray() to fullWidth
    }

    /**
     * Only relation and math signs are tried. NFC composition gives a single code point where
     * Unicode defines one, as "<" to "≮"; otherwise the result is null.
     */
    private fun negated(u: Int): Int? {
        if (u != '='.code && u != '<'.code && u != '>'.code && !isMathSymbol(u) && u !in CONTEXTUAL_OPERATORS) return null
        val composed = java.text.Normalizer.normalize(u.str() + "\u0338", java.text.Normalizer.Form.NFC)
        return if (composed.codePointCount(0, composed.length) == 1) composed.codePointAt(0) else null
    }

    /**
     * The spacing and combining forms of each accent share one key: macron, combining macron and
     * overline all count as "¯".
     */
    private fun accentKey(v: Int): String? = when (v) {
        0x00AF, 0x0304, 0x0305 -> "\u00AF"
        0x02C6, 0x0302 -> "\u02C6"
        0x02D9, 0x0307 -> "\u02D9"
        0x02DC, 0x0303 -> "\u02DC"
        0x20D6, 0x20D7 -> "\u20D7"
        else -> null
    }

    /**
     * Hyphen-minus, the Unicode hyphens and dashes up to the en dash, and the minus sign.
     */
    private fun isDash(v: Int): Boolean =
        v == '-'.code || v in 0x2010..0x2013 || v == 0x2212

    /**
     * Filled by a single call to signature and only read afterwards, by compare and carriesMath.
     */
    class Signature {
        /**
         * Sign key to count. Besides single signs, keys include "|", a closing bracket plus digits
         * such as ")2", and "␣" plus digits for a number spaced after a symbol token.
         */
        val counts: MutableMap<String, Int> = HashMap()
        /**
         * Greek letters, Greek letters with digits such as "α2", and one or two letters followed
         * by one or two digits, such as "x1" or "Li2".
         */
        val names: MutableSet<String> = HashSet()
        /**
         * minuses counts minus signs not used between words; dashes counts every dash of any kind,
         * those minuses included.
         */
        var minuses = 0
        var dashes = 0
        /**
         * Arrows that are counted in counts but that contextualKind rejects.
         */
        var proseArrows = 0
        /**
         * Closing-bracket-plus-digit keys whose bracket was full-width, kept out of counts.
         */
        val afterFullWidthBrackets: MutableMap<String, Int> = HashMap()
        /**
         * Figure-style labels joined without their space, such as "S3" from "Figure S 3".
         */
        val spacedLabels: MutableSet<String> = HashSet()
        /**
         * Two-letter names with digits that close an author's surname, such as "Li2".
         */
        val affiliatedNames: MutableSet<String> = HashSet()
        /**
         * One or two digits that follow a letter of another script at the end of an author's name.
         */
        val affiliationNumbers: MutableSet<String> = HashSet()
        /**
         * Per key, how many counted "+" or "·" sit beside a two-letter function word.
         */
        val signsBesideWords: MutableMap<String, Int> = HashMap()
        /**
         * Initials joined by middle dots before a name in another script, keyed by the initials.
         */
        val transliteratedDots: MutableMap<String, Int> = HashMap()
        /**
         * Initials written before a Latin surname, as latinInitials returns them.
         */
        val nameInitials: MutableSet<String> = HashSet()
        /**
         * Affiliation digits before a star, mapped to how many of those stars were counted; a mark
         * whose star was not counted is still present, with 0.
         */
        val affiliationMarks: MutableMap<String, Int> = HashMap()

        /**
         * Dashes, prose arrows and the name-related maps do not make a signature non-empty.
         */
        val isEmpty: Boolean get() = counts.isEmpty() && names.isEmpty() && minuses == 0
    }

    fun signature(text: String): Signature {
        // Works on folded signs, so variant forms share their keys.
        val (s, fullWidth) = signsAndWidths(text)
        val out = Signature()
        if (s.isEmpty()) return out
        val tags = tagIndices(s)

        fun count(key: String) {
            out.counts[key] = (out.counts[key] ?: 0) + 1
        }

        // A bar counts only beside an alphanumeric, a Greek letter, a math symbol, a bracket or
        // another bar, so "|x|" counts both bars and a spaced " | " counts none.
        fun IntArray.isBarred(k: Int): Boolean =
            k in indices && (isAsciiAlphanumeric(this[k]) || isGreek(this[k]) || isMathSymbol(this[k]) ||
                this[k] == '('.code || this[k] == ')'.code || this[k] == '['.code || this[k] == ']'.code || this[k] == '|'.code)

        for (i in s.indices) {
            val v = s[i]
            when {
                // Every dash counts in dashes; only a minus sign not used between words also
                // counts in minuses.
                isDash(v) -> {
                    out.dashes++
                    if (v == 0x2212 && !isHyphenBetweenWords(s, i)) out.minuses++
                }
                // Greek letters go to names, not to counts, unless they are a micro prefix.
                isGreek(v) -> if (!isMicroUnit(s, i)) out.names += v.str()
                isMathSymbol(v) -> count(v.str())
                // The superscripts and subscripts block and the Latin-1 superscripts two, three
                // and one are counted as they are.
                v in 0x2070..0x209F || v == 0x00B2 || v == 0x00B3 || v == 0x00B9 -> count(v.str())
                // Caret, underscore, plus-minus and the division sign are always counted.
                v == 0x005E || v == 0x005F || v == 0x00B1 || v == 0x00F7 -> count(v.str())
                v == 0x007C -> {
                    if (s.isBarred(i - 1) || s.isBarred(i + 1)) count("|")
                }
                v in 0x2190..0x21FF -> {
                    count(v.str())
                    if (contextualKind(s, i) == null) out.proseArrows++
                }
                // ASCII and Unicode relations count unless they are tag brackets or compare a word
                // with a number.
                v == '='.code || v == '<'.code || v == '>'.code ||
                    v == 0x223C || v == 0x2248 || v == 0x2264 || v == 0x2265 ->
                    if (!tags.contains(i) && !measuresInProse(s, i)) count(v.str())
                // Plus and middle dot, including the folded dot operators, count only between two
                // quantities.
                v == '+'.code || v == 0x00B7 ->
                    if (joinsQuantities(s, i, slash = false)) {
                        count(v.str())
                        if (besideAShortFunctionWord(s, i)) out.signsBesideWords[v.str()] = (out.signsBesideWords[v.str()] ?: 0) + 1
                        if (v == 0x00B7) transliteratedInitials(s, i)?.let {
                            out.transliteratedDots[it] = (out.transliteratedDots[it] ?: 0) + 1
                        }
                    }
                // A slash counts unless it joins two words or two numbers.
                v == '/'.code ->
                    if (joinsQuantities(s, i, slash = true)) count("/")
                v == 0xD7 -> if (relatesOperands(s, i)) count("×")
                // Spacing accents count unless they sit between two name letters inside a word.
                v == 0x02C6 || v == 0x00AF || v == 0x02DC || v == 0x02D9 -> {
                    val inside = i > 0 && s[i - 1].isLetterOfAName() && i + 1 < s.size && s[i + 1].isLetterOfAName()
                    if (!inside) accentKey(v)?.let { count(it) }
                }
                else -> {
                    // Remaining signs, such as the star, primes and combining accents, count only
                    // when contextualKind accepts them; combining accents count under their shared
                    // accentKey.
                    val counted = contextualKind(s, i) != null
                    if (counted) count(accentKey(v) ?: v.str())
                    if (v == 0x2217) affiliationBefore(s, i)?.let {
                        // Adding 0 still creates the key, because compareOfNames only asks whether
                        // the other side has the mark.
                        out.affiliationMarks[it] = (out.affiliationMarks[it] ?: 0) + if (counted) 1 else 0
                    }
                }
            }
        }

        // Second pass, over ASCII alphanumeric runs, for names, labels, initials and digit
        // suffixes.
        var i = 0
        while (i < s.size) {
            if (!isAsciiAlphanumeric(s[i])) { i++; continue }
            var j = i
            while (j < s.size && isAsciiAlphanumeric(s[j])) j++
            val start = i; i = j
            val prev = if (start > 0) s[start - 1] else null
            val next = if (j < s.size) s[j] else null
            var letters = 0
            // letters counts only the leading letters and digits is the rest, which may hold
            // letters after a digit; hence the all-digits check below.
            while (start + letters < j && isAsciiLetter(s[start + letters])) letters++
            val digits = j - start - letters
            val text = s.str(start, j)
            // One or two letters followed by one or two digits form a name: "x1", "Li2" and "ab12"
            // do, "x1y" and "abc1" do not.
            if (letters in 1..2 && digits in 1..2 && (start + letters until j).all { isAsciiDigit(s[it]) }) {
                out.names += text
                if (letters == 2 && s.affiliatedName(start, j)) out.affiliatedNames += text
                continue
            }
            // Pure letter runs may start a figure-style label or a chain of initials.
            if (digits == 0) s.spacedLabel(start, j)?.let { out.spacedLabels += it }
            if (letters == 1 && digits == 0) latinInitials(s, start)?.let { out.nameInitials += it }
            // A run of one or two digits only, with something before it.
            if (letters == 0 && digits in 1..2 && prev != null) {
                // Digits right after a letter of another script may be an author's affiliation
                // number.
                if (isNonLatinLetter(prev) && s.endsAnAuthorsName(j)) out.affiliationNumbers += text
                // Digits that start a decimal or grouped number, such as "2.5", are skipped.
                if ((next == '.'.code || next == ','.code) && j + 1 < s.size && isAsciiDigit(s[j + 1])) continue
                when {
                    // A Greek letter followed by digits forms a name such as "α2".
                    isGreek(prev) -> { out.names += prev.str() + text; continue }
                    // A closing bracket, bar or parallel sign followed by digits, as in "(a+b)2",
                    // is counted under ")2"; when the bracket was full-width, the count goes to
                    // afterFullWidthBrackets instead.
                    prev == ')'.code || prev == ']'.code || prev == '|'.code || prev == 0x2225 -> {
                        if (start - 1 in fullWidth) {
                            out.afterFullWidthBrackets[prev.str() + text] = (out.afterFullWidthBrackets[prev.str() + text] ?: 0) + 1
                        } else {
                            count(prev.str() + text)
                        }
                    }
                    // A number one space after a symbol token, as in "x1 2", is counted under
                    // "␣2".
                    isSpace(prev) && start >= 2 && s.endsASymbolToken(start - 1) -> count("␣$text")
                }
            }
        }
        return out
    }

    // Initials written before a surname, such as "J. R. Smith".
    private fun latinInitials(s: IntArray, start: Int): String? {
        // The initial must not run on from a letter, digit, period or hyphen.
        if (start > 0 && (isAsciiAlphanumeric(s[start - 1]) || s[start - 1] == '.'.code || s[start - 1].isHyphen())) return null
        // When another initial with its period sits just before, this is not the first initial of
        // the chain, so only the first initial of a chain yields a result.
        if (start >= 3 && isSpace(s[start - 1]) && s[start - 2] == '.'.code && s.latinInitialsIsCapital(start - 3) && (start == 3 || !isAsciiAlphanumeric(s[start - 4]))) return null
        val initials = StringBuilder()
        var k = start
        // Collects capitals each followed by a period, allowing one space or hyphen between pairs.
        // For "J. R. Smith" it takes J, steps over the space, takes R and stops at the space
        // before Smith.
        while (s.latinInitialsIsCapital(k) && k + 1 < s.size && s[k + 1] == '.'.code) {
            initials.appendCodePoint(s[k])
            k += 2
            if (k < s.size && (isSpace(s[k]) || s[k].isHyphen()) && s.latinInitialsIsCapital(k + 1) && k + 2 < s.size && s[k + 2] == '.'.code) k++
        }
        // The initials must be followed by one space and a capital then a lowercase letter: "J. R.
        // Smith" gives "JR", "J. R. 5" gives null.
        return if (initials.isNotEmpty() && k + 2 < s.size && isSpace(s[k]) && s.latinInitialsIsCapital(k + 1) && s[k + 2] in 0x61..0x7A) initials.toString() else null
    }

    // Latin initials joined by middle dots next to a name in another script, such as "J·R·" before a surname.
    private fun transliteratedInitials(s: IntArray, k: Int): String? {
        // k is a middle dot with a lone capital on each side.
        if (!s.transliteratedInitialsIsInitial(k - 1) || !s.transliteratedInitialsIsInitial(k + 1)) return null
        var first = k - 1
        // Extends over further "capital·" pairs in both directions.
        while (s.transliteratedInitialsIsDot(first - 1) && s.transliteratedInitialsIsInitial(first - 2)) first -= 2
        var last = k + 1
        while (s.transliteratedInitialsIsDot(last + 1) && s.transliteratedInitialsIsInitial(last + 2)) last += 2
        // A middle dot followed by a letter of another script must close the chain at one end:
        // "J·R·" before such a name gives "JR".
        val named = s.transliteratedInitialsIsDot(first - 1) && first >= 2 && isNonLatinLetter(s[first - 2]) ||
            s.transliteratedInitialsIsDot(last + 1) && last + 2 < s.size && isNonLatinLetter(s[last + 2])
        if (!named) return null
        val initials = StringBuilder()
        var m = first
        while (m <= last) {
            initials.appendCodePoint(s[m])
            m += 2
        }
        return initials.toString()
    }

    /**
     * The same five pairings as the null cases of the minus branch in contextualKind.
     */
    private fun isHyphenBetweenWords(s: IntArray, k: Int): Boolean {
        val before = operandBefore(k, s).kind
        val after = operandAfter(k, s).kind
        return before == OperandKind.WORD && after == OperandKind.WORD ||
            before == OperandKind.NUMBER && after == OperandKind.WORD ||
            before == OperandKind.WORD && after == OperandKind.NONE ||
            before == OperandKind.NONE && after == OperandKind.WORD ||
            before == OperandKind.NONE && after == OperandKind.NONE
    }

    // A relation between a word and a number, such as "age > 60", reads as prose.
    private fun measuresInProse(s: IntArray, k: Int): Boolean {
        // Applies only when a number follows. A word or short run before the relation, nothing at
        // all before it, or a run glued to an accented letter reads as prose: "age > 60" does, "x
        // < 5" and "p < 0.05" do not. A percent sign, math, a bracket or a bar before it never
        // does.
        if (operandAfter(k, s).kind != OperandKind.NUMBER) return false
        var j = k - 1
        while (j >= 0 && isSpace(s[j]) && k - j <= 2) j--
        if (j < 0) return true
        val c = s[j]
        return when {
            isAsciiAlphanumeric(c) -> {
                var start = j
                while (start > 0 && isAsciiAlphanumeric(s[start - 1])) start--
                if (start > 0 && s[start - 1].joinsWord()) true
                else classify(s, start, j + 1).kind == OperandKind.WORD || classify(s, start, j + 1).kind == OperandKind.SHORT
            }
            c == '%'.code || isMathOperand(c) || c == ')'.code || c == ']'.code || c == '}'.code || c == '|'.code -> false
            else -> true
        }
    }

    /**
     * Letter and short operands are re-read over their whole run, past any number of spaces: a
     * digit in the run makes it SYMBOL, a glued accented character makes it null, and anything
     * else is LETTERS. Words and missing operands give null.
     */
    private fun quantityBefore(operand: Operand, s: IntArray, k: Int): Quantity? = when (operand.kind) {
        OperandKind.LETTER, OperandKind.SHORT -> {
            var j = k - 1
            while (j >= 0 && isSpace(s[j])) j--
            var containsDigit = false
            while (j >= 0 && isAsciiAlphanumeric(s[j])) {
                if (isAsciiDigit(s[j])) containsDigit = true
                j--
            }
            when {
                j >= 0 && s[j].joinsWord() -> null
                containsDigit -> Quantity.SYMBOL
                else -> Quantity.LETTERS
            }
        }
        OperandKind.NUMBER -> Quantity.NUMBER
        OperandKind.MATH, OperandKind.MIXED -> Quantity.SYMBOL
        OperandKind.NONE, OperandKind.WORD -> null
    }

    /**
     * Mirror of quantityBefore, to the right of k.
     */
    private fun quantityAfter(operand: Operand, s: IntArray, k: Int): Quantity? = when (operand.kind) {
        OperandKind.LETTER, OperandKind.SHORT -> {
            var j = k + 1
            while (j < s.size && isSpace(s[j])) j++
            var containsDigit = false
            while (j < s.size && isAsciiAlphanumeric(s[j])) {
                if (isAsciiDigit(s[j])) containsDigit = true
                j++
            }
            when {
                j < s.size && s[j].joinsWord() -> null
                containsDigit -> Quantity.SYMBOL
                else -> Quantity.LETTERS
            }
        }
        OperandKind.NUMBER -> Quantity.NUMBER
        OperandKind.MATH, OperandKind.MIXED -> Quantity.SYMBOL
        OperandKind.NONE, OperandKind.WORD -> null
    }

    // A slash between two words ("and/or") or two numbers (dates, fractions) is not counted.
    private fun joinsQuantities(s: IntArray, k: Int, slash: Boolean): Boolean {
        // A word, or nothing, on either side means the sign does not join quantities: "apples +
        // pears" is not counted.
        val before = quantityBefore(operandBefore(k, s), s, k) ?: return false
        val after = quantityAfter(operandAfter(k, s), s, k) ?: return false
        return when {
            // Plus and dot need only quantities on both sides.
            !slash -> true
            // "x/2" counts, while "and/or", "x/y" (letters on both sides) and "1/2" (numbers on
            // both sides) do not.
            before == Quantity.LETTERS && after == Quantity.LETTERS -> false
            before == Quantity.NUMBER && after == Quantity.NUMBER -> false
            else -> true
        }
    }

    /**
     * Looks for a two-letter word from SHORT_FUNCTION_WORDS just before the sign, past any spaces,
     * and then just after it.
     */
    private fun besideAShortFunctionWord(s: IntArray, k: Int): Boolean {
        var end = k - 1
        while (end >= 0 && isSpace(s[end])) end--
        var start = end + 1
        while (start > 0 && isAsciiAlphanumeric(s[start - 1])) start--
        if (besideAShortFunctionWordIsWord(s, start, end + 1)) return true
        var from = k + 1
        while (from < s.size && isSpace(s[from])) from++
        var to = from
        while (to < s.size && isAsciiAlphanumeric(s[to])) to++
        return besideAShortFunctionWordIsWord(s, from, to)
    }

    /**
     * An ASCII capital at k; false past the end of the array.
     */
    private fun IntArray.latinInitialsIsCapital(k: Int): Boolean = k < size && this[k] in 0x41..0x5A

    private fun IntArray.transliteratedInitialsIsDot(k: Int): Boolean = k in indices && this[k] == 0x00B7

    /**
     * A lone capital: an ASCII capital with no alphanumeric on either side.
     */
    private fun IntArray.transliteratedInitialsIsInitial(k: Int): Boolean =
        k in indices && this[k] in 0x41..0x5A && (k == 0 || !isAsciiAlphanumeric(this[k - 1])) && (k + 1 == size || !isAsciiAlphanumeric(this[k + 1]))

    /**
     * Exactly two characters, matched case-sensitively.
     */
    private fun besideAShortFunctionWordIsWord(s: IntArray, from: Int, to: Int): Boolean =
        to - from == 2 && s.str(from, to) in SHORT_FUNCTION_WORDS

    /**
     * end is the exclusive end of a token just before a space. The token may hold letters, digits,
     * Greek, math symbols, commas and colons; it ends a symbol token when it holds Greek or a math
     * symbol, or when it is one or two letters plus one digit, such as "x1".
     */
    private fun IntArray.endsASymbolToken(end: Int): Boolean {
        if (end <= 0 || (!isAsciiAlphanumeric(this[end - 1]) && !isGreek(this[end - 1]))) return false
        var start = end
        while (start > 0 && (isAsciiAlphanumeric(this[start - 1]) || isGreek(this[start - 1]) || isMathSymbol(this[start - 1]) || this[start - 1] == ','.code || this[start - 1] == ':'.code)) start--
        while (start < end && (this[start] == ','.code || this[start] == ':'.code)) start++
        for (k in start until end) if (isGreek(this[k]) || isMathSymbol(this[k])) return true
        var letters = 0
        while (start + letters < end && isAsciiLetter(this[start + letters])) letters++
        return letters in 1..2 && end - start - letters == 1 && end - start > 0 && isAsciiDigit(this[end - 1])
    }

    // A capital label followed by a spaced number ("S 3") after a word such as "Figure" or "Table".
    private fun IntArray.spacedLabel(start: Int, end: Int): String? {
        // One or two capitals, then exactly one space and one or two digits that do not run on
        // into another alphanumeric.
        if (end - start !in 1..2 || !(start until end).all { this[it] in 0x41..0x5A }) return null
        if (end + 1 >= size || !isSpace(this[end])) return null
        val digitsStart = end + 1
        var digitsEnd = digitsStart
        while (digitsEnd < size && isAsciiDigit(this[digitsEnd])) digitsEnd++
        if (digitsEnd - digitsStart !in 1..2 || (digitsEnd < size && isAsciiAlphanumeric(this[digitsEnd]))) return null
        if (!followsALabelsWord(start)) return null
        // Joined without the space: "S 3" gives "S3".
        return str(start, end) + str(digitsStart, digitsEnd)
    }

    /**
     * Walks back from a label through lists such as "Figures S 1, S 2 and S 3" until it reaches a
     * label word; any other shape gives false.
     */
    private fun IntArray.followsALabelsWord(letterAt: Int): Boolean {
        var start = letterAt
        while (true) {
            var k = start - 1
            if (k <= 0 || !isSpace(this[k])) return false
            k--
            val comma = this[k] == ','.code
            // A period after the word, as in "Fig.", is stepped over.
            if (this[k] == '.'.code && k > 0) k--
            var wordStart = k + 1
            while (wordStart > 0 && isAsciiLetter(this[wordStart - 1])) wordStart--
            var word = str(wordStart, k + 1).lowercase()
            // A final s is dropped only from words not already listed, so "figures" and "tables"
            // match.
            if (word !in LABEL_WORDS && word.endsWith("s")) word = word.dropLast(1)
            if (word in LABEL_WORDS) return true
            var end = k
            if (!comma) {
                // Without a comma, the word must be "and" or "or" with a space before it; the walk
                // then continues from before it, past an optional comma.
                if ((word != "and" && word != "or") || wordStart < 2 || !isSpace(this[wordStart - 1])) return false
                end = wordStart - 1
                if (this[end - 1] == ','.code) end--
            }
            var digitsStart = end
            while (digitsStart > 0 && isAsciiDigit(this[digitsStart - 1])) digitsStart--
            var lettersEnd = digitsStart
            if (lettersEnd > 0 && isSpace(this[lettersEnd - 1])) lettersEnd--
            var lettersStart = lettersEnd
            while (lettersStart > 0 && this[lettersStart - 1] in 0x41..0x5A) lettersStart--
            if (end - digitsStart !in 1..2 || lettersEnd - lettersStart !in 1..2 || (lettersStart > 0 && isAsciiLetter(this[lettersStart - 1]))) return false
            start = lettersStart
        }
    }

    // The end of a surname carrying an affiliation number, as in "Anna Li2".
    private fun IntArray.affiliatedName(start: Int, end: Int): Boolean {
        // The run must be a capital and then a lowercase letter, with at least two positions
        // before it.
        if (this[start] !in 0x41..0x5A || this[start + 1] !in 0x61..0x7A || start < 2) return false
        if (!isSpace(this[start - 1]) && !this[start - 1].isHyphen() || !endsAnAuthorsName(end)) return false
        // A preceding word must start with a capital at a word boundary: in "Anna Li2," it is
        // "Anna".
        var wordStart = start - 1
        while (wordStart > 0 && isAsciiLetter(this[wordStart - 1])) wordStart--
        return wordStart < start - 1 && this[wordStart] in 0x41..0x5A &&
            (wordStart == 0 || !isAsciiAlphanumeric(this[wordStart - 1]))
    }

    /**
     * After any spaces, the end of the text, a comma, semicolon, dagger, double dagger, asterisk
     * operator or ideographic comma ends a name; so does a capital or a letter of another script
     * after at least one space.
     */
    private fun IntArray.endsAnAuthorsName(end: Int): Boolean {
        var k = end
        while (k < size && isSpace(this[k])) k++
        if (k >= size) return true
        return when (val v = this[k]) {
            ','.code, ';'.code, 0x2020, 0x2021, 0x2217, 0x3001 -> true
            else -> k > end && (v in 0x41..0x5A || isNonLatinLetter(v))
        }
    }

    // The affiliation number written just before an asterisk after an author's name.
    private fun affiliationBefore(s: IntArray, i: Int): String? {
        // Spaces before the star are skipped; one or two digits must then come before it, not at
        // the very start of the text.
        var end = i
        while (end > 0 && isSpace(s[end - 1])) end--
        var digitsStart = end
        while (digitsStart > 0 && isAsciiDigit(s[digitsStart - 1])) digitsStart--
        if (end - digitsStart !in 1..2 || digitsStart == 0) return null
        val mark = s.str(digitsStart, end)
        // Digits right after a letter of another script are taken as they are.
        if (isNonLatinLetter(s[digitsStart - 1])) return mark
        // Otherwise the digits must close a Latin surname made of a capital and lowercase letters,
        // as affiliatedName checks.
        var start = digitsStart
        while (start > 0 && isAsciiLetter(s[start - 1])) start--
        return if (digitsStart - start >= 2 && (start + 1 until digitsStart).all { s[it] in 0x61..0x7A } && s.affiliatedName(start, end)) mark else null
    }

    /**
     * Words that introduce figure-style labels for followsALabelsWord; plurals match once a final
     * s is dropped.
     */
    private val LABEL_WORDS = setOf(
        "figure", "fig", "table", "scheme", "movie", "video", "chart", "note",
        "equation", "eq", "appendix", "box", "data", "file",
    )

    /**
     * Letters beyond Latin Extended-B that are neither Greek nor math symbols, judged by their
     * Unicode general category.
     */
    private fun isNonLatinLetter(u: Int): Boolean =
        u > 0x024F && !isGreek(u) && !isMathSymbol(u) && Character.getType(u) in LETTER_TYPES

    private val LETTER_TYPES = setOf(
        Character.UPPERCASE_LETTER.toInt(), Character.LOWERCASE_LETTER.toInt(),
        Character.TITLECASE_LETTER.toInt(), Character.MODIFIER_LETTER.toInt(),
        Character.OTHER_LETTER.toInt(),
    )

    // English function words left standing next to math in a translation into a non-Latin script.
    fun englishAgainstMath(translation: String): List<String> {
        // Folded signs, so full-width letters count as ASCII here.
        val s = signs(translation)
        // Only translations that contain some letter of another script are checked; a text with no
        // such letter gives an empty list.
        if (s.none { isNonLatinLetter(it) }) return emptyList()
        val out = ArrayList<String>()
        var i = 0
        while (i < s.size) {
            if (!isAsciiLetter(s[i])) { i++; continue }
            var j = i
            while (j < s.size && isAsciiLetter(s[j])) j++
            val start = i; i = j
            val prev = if (start > 0) s[start - 1] else null
            val next = if (j < s.size) s[j] else null
            // Words glued to accented letters, digits or hyphens are skipped.
            if ((prev.joinsWord() || prev.isDigit() || prev.isHyphen()) || (next.joinsWord() || next.isDigit() || next.isHyphen())) continue
            val word = s.str(start, j)
            // Two-letter words are matched case-sensitively in SHORT_FUNCTION_WORDS; longer ones
            // are lowercased and matched in ENGLISH_FUNCTION_WORDS.
            val function = if (j - start == 2) word in SHORT_FUNCTION_WORDS
                else word.lowercase() in ENGLISH_FUNCTION_WORDS
            // A function word next to math, such as "where" in "where x = 1", is reported each
            // time it appears.
            if (function && (isSymbolicAfter(s, j) || isSymbolicBefore(s, start))) out += word
        }
        return out
    }

    /**
     * Single characters that count as math next to a function word.
     */
    private fun isSymbolScalar(u: Int): Boolean =
        isGreek(u) || isMathSymbol(u) || u in CONTEXTUAL_OPERATORS || u == '='.code || u == '<'.code || u == '>'.code ||
            u == ATOM

    /**
     * After an optional comma and up to three spaces, there must be either a math character or a
     * single letter followed, past up to two spaces, by one.
     */
    private fun isSymbolicAfter(s: IntArray, j: Int): Boolean {
        var k = j
        if (k < s.size && s[k] == ','.code) k++
        while (k < s.size && isSpace(s[k]) && k - j <= 2) k++
        if (k >= s.size) return false
        if (isSymbolScalar(s[k])) return true
        if (!isAsciiLetter(s[k])) return false
        var end = k
        while (end < s.size && isAsciiLetter(s[end])) end++
        if (end - k != 1) return false
        var m = end
        while (m < s.size && isSpace(s[m]) && m - end < 2) m++
        return m < s.size && isSymbolScalar(s[m])
    }

    /**
     * One or two spaces must separate the word from the math character before it.
     */
    private fun isSymbolicBefore(s: IntArray, i: Int): Boolean {
        var k = i - 1
        while (k >= 0 && isSpace(s[k]) && i - k <= 2) k--
        return k >= 0 && k < i - 1 && isSymbolScalar(s[k])
    }

    /**
     * Words of three letters or more that englishAgainstMath matches after lowercasing.
     */
    private val ENGLISH_FUNCTION_WORDS = setOf(
        "the", "and", "for", "with", "that", "this", "these", "those", "from",
        "which", "where", "when", "then", "thus", "hence", "let", "such",
        "each", "all", "any", "into", "between", "using", "also", "both",
        "only", "there", "their", "they", "but", "however", "here", "while",
        "whose", "what", "how", "are", "was", "were", "been", "has", "have",
        "had", "than", "not", "can", "its", "our", "since", "therefore",
        "given", "over", "under", "assume", "suppose", "denote", "define",
        "note",
    )

    /**
     * Two-letter words that are never calls, plus "vs", "et" and "al"; fragmentEvidence also
     * counts these as prose words.
     */
    private val SHORT_WORDS = setOf(
        "of", "in", "on", "to", "as", "at", "by", "is", "it", "or", "an",
        "we", "be", "do", "if", "so", "no", "up", "us", "he", "me", "my",
        "vs", "et", "al",
    )

    private val SHORT_FUNCTION_WORDS = setOf(
        "if", "is", "of", "in", "we", "as", "by", "or", "to", "so", "be", "at", "on",
    )

    /**
     * Names that count as calls although they are longer than two letters, and that
     * fragmentEvidence never counts as prose.
     */
    private val FUNCTION_NAMES = setOf(
        "log", "ln", "exp", "max", "min", "sin", "cos", "tan", "sinh", "cosh", "tanh",
        "det", "dim", "sup", "inf", "lim", "arg", "argmax", "argmin", "sgn", "sqrt",
    )

    /**
     * Words after which a capital opens a clause.
     */
    private val CLAUSE_OPENERS = setOf(
        "where", "which", "here", "that", "if", "when", "as", "since", "let",
        "while", "because", "then", "thus", "hence", "so", "but", "whereas",
        "although", "though", "once", "unless", "until", "whenever",
    )

    private fun Int?.isDigit(): Boolean = this != null && isAsciiDigit(this)

    /**
     * isEquationFragment treats a text with at least this many prose words as prose.
     */
    const val FRAGMENT_PROSE_WORDS = 8
    /**
     * Below this many prose words, a long text still counts as a fragment when its math tokens
     * outnumber its words.
     */
    const val FRAGMENT_DENSE_WORDS = 16
    /**
     * Texts shorter than this many characters, as TranslationText.count counts them, may be
     * fragments despite many prose words.
     */
    const val FRAGMENT_TAIL_CHARACTERS = 120

    /**
     * Raw measures gathered by fragmentEvidence for isEquationFragment.
     */
    data class FragmentEvidence(
        val proseWords: Int = 0,
        val mathTokens: Int = 0,
        val opensWithEquation: Boolean = false,
        val opensMidSentence: Boolean = false,
        val endsLikeASentence: Boolean = false,
        val characters: Int = 0,
    )

    fun fragmentEvidence(text: String): FragmentEvidence {
        /**
         * Markers are collapsed into single atoms before scanning, as in exposedMathInMasked.
         */
        val s = withoutMarkers(text).codePoints().toArray()
        /**
         * Greek glued to words is ignored, so names such as "Aβ" do not count as math.
         */
        val mathTokens = exposedMathInMasked(text, ignoringFusedGreek = true).size
        var proseWords = 0
        var firstWord: Int? = null
        var i = 0
        while (i < s.size) {
            if (!isAsciiLetter(s[i])) { i++; continue }
            var j = i
            while (j < s.size && isAsciiLetter(s[j])) j++
            val start = i; i = j
            fun touchesMath(u: Int?) = u != null && (isAsciiDigit(u) || isGreek(u) || isMathSymbol(u))
            // Words touching a digit, a Greek letter or a math symbol are part of the math, not
            // prose.
            if (touchesMath(s.getOrNull(start - 1)) || touchesMath(s.getOrNull(j))) continue
            val word = s.str(start, j).lowercase()
            if (word in FUNCTION_NAMES) continue
            // Words under three letters count only if they are in SHORT_WORDS, are "a", or are a
            // capital "I".
            if (j - start < 3 && word !in SHORT_WORDS && word != "a" &&
                !(j - start == 1 && s[start] == 'I'.code)
            ) continue
            proseWords++
            if (firstWord == null) firstWord = start
        }
        /**
         * opensWithEquation looks at the text before the first prose word, or at the whole text
         * when there is none; opensMidSentence looks at the first non-space character.
         */
        return FragmentEvidence(
            proseWords = proseWords,
            mathTokens = mathTokens,
            opensWithEquation = isEquationPiece(s, firstWord ?: s.size),
            opensMidSentence = s.firstOrNull { !isSpace(it) }?.isMidSentenceLead() == true,
            endsLikeASentence = s.endsLikeASentence(),
            characters = TranslationText.count(text),
        )
    }

    /**
     * Closing brackets, commas, semicolons, relations, plus and math symbols can only continue
     * something begun earlier.
     */
    private fun Int.isMidSentenceLead(): Boolean = when (this) {
        ')'.code, ']'.code, ','.code, ';'.code, '}'.code -> true
        '='.code, '<'.code, '>'.code, '+'.code -> true
        0x223C, 0x2248, 0x2264, 0x2265 -> true
        else -> isMathSymbol(this)
    }

    /**
     * One closing bracket or quote may follow the final punctuation; ASCII, ideographic and
     * full-width stops, exclamation marks and question marks all count.
     */
    private fun IntArray.endsLikeASentence(): Boolean {
        var k = size - 1
        while (k >= 0 && isSpace(this[k])) k--
        if (k < 0) return false
        if (this[k] in intArrayOf(')'.code, ']'.code, '"'.code, '\''.code, 0x201D, 0x2019)) k--
        if (k < 0) return false
        return this[k] in intArrayOf('.'.code, '!'.code, '?'.code, 0x3002, 0xFF0E, 0xFF01, 0xFF1F)
    }

    // Whether the text before the first prose word is a piece of an equation rather than a label like "(a)".
    private fun isEquationPiece(s: IntArray, end: Int): Boolean {
        // Spaces are dropped, so sizes count only visible characters.
        val piece = (0 until end).map { s[it] }.filterNot { isSpace(it) }
        // A single visible character is never an equation piece.
        if (piece.size < 2) return false
        val symbols = piece.count { isAsciiLetter(it) || isGreek(it) || isMathSymbol(it) }
        // Needs both letters or symbols and something else, such as digits, brackets or signs; a
        // piece made only of letters, such as "xy", is not an equation piece.
        if (symbols == 0 || symbols >= piece.size) return false
        val label = piece.filterNot { it == '('.code || it == ')'.code || it == '.'.code }
        // Label shapes are rejected. "(a)" has 3 characters, label "a" and a closing ")", so it is
        // a label; "x = 2," has 4 characters and a label part of 4, so it is an equation piece.
        return !(label.size <= 3 && label.all { isAsciiAlphanumeric(it) } &&
            piece.size - label.size <= 2 && (piece.last() == ')'.code || piece.last() == '.'.code))
    }

    /**
     * Decides from fragmentEvidence whether a text is a loose part of an equation.
     */
    fun isEquationFragment(text: String): Boolean {
        val f = fragmentEvidence(text)
        // Without math tokens, a text is never a fragment.
        if (f.mathTokens <= 0) return false
        // Long prose counts only if it opens with an equation and is either short in characters or
        // denser in math than in words, with fewer than 16 prose words. Example: 10 prose words,
        // 12 math tokens, 300 characters and an equation opening give true.
        if (f.proseWords >= FRAGMENT_PROSE_WORDS) {
            if (!f.opensWithEquation) return false
            return f.characters < FRAGMENT_TAIL_CHARACTERS ||
                (f.mathTokens > f.proseWords && f.proseWords < FRAGMENT_DENSE_WORDS)
        }
        // With fewer than 8 prose words, anything but a complete prose sentence is a fragment: no
        // prose words, an equation opening, a mid-sentence opening or a missing final punctuation
        // mark each give true.
        if (f.proseWords == 0 || f.opensWithEquation || f.opensMidSentence || !f.endsLikeASentence) return true
        return false
    }
}
