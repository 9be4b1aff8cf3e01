package com.bradania.mendeley.translation

import java.text.Normalizer

/**
 * Pure checks over source and translation text that need no device and no
 * model: what kind of passage came in, which textual markers leaked through,
 * which script a text is actually written in.
 */
object TranslationChecks {
    /** How a passage reads, which decides how lenient the output judgment is. */
    enum class Kind {
        PROSE,
        REFERENCES,
        DATA;

        val wire: String get() = name.lowercase()
    }

    // ---- Source-kind judgment ------------------------------------------------

    private const val MINIMUM_TOKENS_TO_JUDGE = 20
    private const val DATA_FUNCTION_WORD_SHARE = 0.10
    private const val REFERENCE_MARKER_DENSITY = 0.15

    private const val BIBLIOGRAPHY_YEARS = 3
    private const val BIBLIOGRAPHY_YEAR_DENSITY = 0.025
    private const val BIBLIOGRAPHY_CAPITALIZED_SHARE = 0.30

    /** Highest function-word share a passage may have and still read as a bibliography. */
    private const val BIBLIOGRAPHY_FUNCTION_WORD_SHARE = 0.27

    /** English function words, used to tell prose from data. */
    private val FUNCTION_WORDS = (
        "the of and a an to in is are was were be been being for with on " +
            "that this these those by as at from we our it its which or not " +
            "can has have had than then if where when such each let all any " +
            "into between using also both only there their they but so " +
            "however thus here while whose whom who what how more most other " +
            "same some"
    ).split(" ").filter { it.isNotEmpty() }.toSet()

    // Word-character class spelled out as Unicode properties instead of `\w`.
    private const val W = "[\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200c\u200d]"

    /** Whitespace class spelled out instead of `\s`. */
    private const val S = """[\t\n\f\r\p{Z}]"""

    // Word boundaries built from W: not preceded by, and not followed by, a word character.
    private const val B = "(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200c\u200d])"
    private const val E = "(?![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200c\u200d])"

    private val REFERENCE_MARKERS = Regex(
        "doi|PMID|et al\\." +
            """|$B(?:19|20)\p{Nd}{2}[a-z]?$S*[;,.)]""" +
            """|\p{Nd}+$S*\(\p{Nd}+\)$S*:$S*\p{Nd}+""" +
            """|${B}pp?\.$S*\p{Nd}""" +
            """|$B[A-Z][a-z]+ [A-Z]{1,3}[,.]""" +
            """|$B[A-Z]\. ?[A-Z]\.""" +
            """|$B\p{Nd}{1,3}\.$S+(?=\p{Nd}{1,3}\.)""",
    )
    private val REFERENCE_URL_MARKERS = Regex(
        """https?://|${B}www\.|${B}Retrieved$E""",
    )

    /** URL markers count this many times in the reference-marker tally. */
    private const val REFERENCE_URL_MARKER_WEIGHT = 2

    /** A standalone year from 1900 to 2099, optionally with a letter suffix. */
    private val BIBLIOGRAPHY_YEAR = Regex(
        """$B(?:19|20)\p{Nd}{2}[a-z]?$E""",
    )

    /**
     * A parenthetical citation: parentheses holding two lowercase letters in a
     * row and a year. Removed from the text before reference markers are counted.
     */
    private val PARENTHETICAL_CITATION = Regex(
        """\((?=[^()]*[a-z]{2})[^()]*$B(?:19|20)\p{Nd}{2}[a-z]?[^()]*\)""",
    )

    /** Twenty or more ASCII letters in a row; a passage with one is not data. */
    private val LONG_LETTER_RUN = Regex("[A-Za-z]{20,}")

    private val TRIMMED = charArrayOf('.', ',', ';', ':', '(', ')', '[', ']')

    // ---- Inline-math markers -------------------------------------------------

    private val TEX_COMMAND = Regex("""\\[A-Za-z]{2,}""")
    private val DOLLAR_PAIR = Regex("""\$[^$\n]{1,120}\$""")
    private val MATH_DELIMITERS = listOf("\\(", "\\)", "\\[", "\\]")

    /** A special-token literal: `<|...|>`, or a tool_call, tool_response or think tag. */
    private val SPECIAL_TOKEN_LITERAL =
        Regex("""<\|[^\t\n\f\r\p{Z}|<>]{1,40}\|>|</?(?:tool_call|tool_response|think)>""")

    // ---- Whole-result sanity checks ------------------------------------------

    /** Back-to-back repeats needed before a block counts as a loop. */
    const val REPETITION_RUNS = 4

    /** Longest block, in tokens, searched for repeats. */
    const val MAXIMUM_REPETITION_PERIOD = 16

    /** Minimum tokens in a repeated final sentence. */
    const val REPEATED_TAIL_TOKENS = 8

    private val SENTENCE_ENDERS = ".!?。．！？"
        .codePoints()
        .toArray()
        .toSet()

    /** Consecutive Latin words that make an untranslated run. */
    const val UNTRANSLATED_RUN_WORDS = 8

    const val UNTRANSLATED_RUN_MINIMUM_WORD = 2

    /** Share of lowercase-initial words an untranslated run needs. */
    const val UNTRANSLATED_RUN_LOWERCASE_SHARE = 0.5

    const val MINIMUM_GLOSSARY_TERM_LENGTH = 3

    val chineseOnlyHanzi: Set<Int> by lazy { codePoints("chinese-only-hanzi-v1.txt") }
    val traditionalOnlyHanzi: Set<Int> by lazy { codePoints("traditional-only-hanzi-v1.txt") }
    val simplifiedOnlyHanzi: Set<Int> by lazy { codePoints("simplified-only-hanzi-v1.txt") }

    /** Code-point ranges of the scripts the checks tell apart. Not Unicode-complete. */
    private val scriptRanges: List<Pair<String, List<IntRange>>> = listOf(
        "han" to listOf(0x3400..0x4DBF, 0x4E00..0x9FFF, 0xF900..0xFAFF),
        "kana" to listOf(0x3040..0x30FF, 0x31F0..0x31FF, 0xFF66..0xFF9D),
        "hangul" to listOf(0x1100..0x11FF, 0x3130..0x318F, 0xA960..0xA97F, 0xAC00..0xD7FF),
        "arabic" to listOf(0x0600..0x06FF, 0x0750..0x077F, 0x08A0..0x08FF, 0xFB50..0xFDFF, 0xFE70..0xFEFF),
        "devanagari" to listOf(0x0900..0x097F, 0xA8E0..0xA8FF),
        "cyrillic" to listOf(0x0400..0x052F, 0x2DE0..0x2DFF, 0xA640..0xA69F),
        "hebrew" to listOf(0x0590..0x05FF),
        "thai" to listOf(0x0E00..0x0E7F),
        "cjkPunctuation" to listOf(0x3000..0x303F, 0xFF01..0xFF60),
    )

    // ---- Public judgments ----------------------------------------------------

    fun sourceKind(text: String): Kind {
        val tokens = TranslationText.words(text)
        // Fewer than 20 tokens gives too little to judge, so short passages default to PROSE.
        if (tokens.size < MINIMUM_TOKENS_TO_JUDGE) return Kind.PROSE
        val n = tokens.size.toDouble()
        // Punctuation is trimmed from each token before lookup, so "the," and "(of" still count as
        // function words.
        val function = tokens.count { FUNCTION_WORDS.contains(it.lowercase().trim(*TRIMMED)) }
        // Citations are stripped only for the marker count below.
        val entries = PARENTHETICAL_CITATION.replace(text, " ")
        // URLs count double in this tally.
        val markers = REFERENCE_MARKERS.findAll(entries).count() +
            REFERENCE_URL_MARKER_WEIGHT * REFERENCE_URL_MARKERS.findAll(entries).count()
        // Reference markers are tested first, so a dense citation list is judged REFERENCES before
        // its low function-word share could make it DATA.
        if (markers / n >= REFERENCE_MARKER_DENSITY) return Kind.REFERENCES
        // A passage with few function words is DATA, unless a run of twenty or more ASCII letters
        // shows real words.
        if (function / n < DATA_FUNCTION_WORD_SHARE && !LONG_LETTER_RUN.containsMatchIn(text)) return Kind.DATA
        val years = BIBLIOGRAPHY_YEAR.findAll(text).count()
        // The second bibliography test needs all four limits at once: at least three years, at
        // least 2.5% of tokens being years, at most 27% function words and at least 30%
        // capitalized tokens.
        if (years >= BIBLIOGRAPHY_YEARS &&
            years / n >= BIBLIOGRAPHY_YEAR_DENSITY &&
            function / n <= BIBLIOGRAPHY_FUNCTION_WORD_SHARE &&
            tokens.count { Character.isUpperCase(it.codePointAt(0)) } / n >= BIBLIOGRAPHY_CAPITALIZED_SHARE
        ) return Kind.REFERENCES
        return Kind.PROSE
    }

    /** Does the translation carry markup the source never had? */
    fun carriesInventedMarkup(source: String, translation: String): Boolean {
        if (TranslationInlineMath.carriesMarkers(translation) && !TranslationInlineMath.carriesMarkers(source)) return true
        if (inventedSpecialTokens(source, translation).isNotEmpty()) return true
        if (MATH_DELIMITERS.any { translation.contains(it) && !source.contains(it) }) return true
        if (TEX_COMMAND.containsMatchIn(translation) && !TEX_COMMAND.containsMatchIn(source)) return true
        // A dollar pair is invented only when the source has no pair and no dollar sign at all, so
        // a source with a lone price or currency sign lets dollar pairs through.
        return DOLLAR_PAIR.containsMatchIn(translation) &&
            !DOLLAR_PAIR.containsMatchIn(source) &&
            !source.contains("$")
    }

    /** The special-token literals the translation carries but the source does not. */
    fun inventedSpecialTokens(source: String, translation: String): List<String> {
        // Every special-token literal starts with '<', so text without one is skipped before the
        // regex runs.
        if (!translation.contains('<')) return emptyList()
        return SPECIAL_TOKEN_LITERAL.findAll(translation)
            .map { it.value }
            .distinct()
            .filter { !source.contains(it) }
            .toList()
    }

    /** Compares the math of source and translation. */
    fun mathFidelity(source: String, translation: String): TranslationMathFidelity.Comparison =
        TranslationMathFidelity.compare(source, translation)

    /** Why a translation attempt must be rejected outright, or null. */
    fun rejection(source: String, translation: String): Rejection? = when {
        // Checks run in this order and the first that holds names the rejection, so invented
        // markup wins over repetition and echo.
        carriesInventedMarkup(source, translation) -> Rejection.INVENTED_MARKUP
        repetition(translation, source) != null -> Rejection.REPETITION
        isEcho(source, translation) -> Rejection.ECHO
        else -> null
    }

    enum class Rejection { INVENTED_MARKUP, REPETITION, ECHO }

    /** Is the translation the source handed back? */
    fun isEcho(source: String, translation: String): Boolean {
        // An empty key means the translation held no letters or digits, which never counts as an
        // echo.
        val said = echoKey(translation)
        // Matching letters and digits alone is not enough: the source must also read as Latin text
        // with an untranslated run, so a short or non-Latin source that maps to the same key is
        // not called an echo.
        return said.isNotEmpty() && said == echoKey(source) && hasUntranslatedRun(source, source, false)
    }

    /** The letters and digits of the NFKC-normalized, lowercased text. */
    fun echoKey(text: String): String {
        val folded = TranslationText.lowercasedPerScalar(Normalizer.normalize(text, Normalizer.Form.NFKC))
        val out = StringBuilder(folded.length)
        var index = 0
        while (index < folded.length) {
            val cp = folded.codePointAt(index)
            index += Character.charCount(cp)
            if (TranslationText.isAlphabetic(cp) || TranslationText.isNumeric(cp)) out.appendCodePoint(cp)
        }
        return out.toString()
    }

    // ---- Repetition ----------------------------------------------------------

    data class Repetition(val block: String, val times: Int)

    /**
     * A block of up to MAXIMUM_REPETITION_PERIOD tokens repeated back to back at
     * least REPETITION_RUNS times, unless the source repeats its content as
     * often; otherwise a repeated final sentence, or null.
     */
    fun repetition(translation: String, source: String): Repetition? {
        val tokens = repetitionTokens(translation)
        val n = tokens.size
        if (n < REPETITION_RUNS) return null
        val sourceContent = contentTokens(repetitionTokens(source))
        /**
         * A block can repeat REPETITION_RUNS times only if it fits that many times, so the longest
         * period tried is n / 4, capped at 16; with 40 tokens it is 10.
         */
        val limit = minOf(MAXIMUM_REPETITION_PERIOD, n / REPETITION_RUNS)
        for (period in 1..limit) {
            var i = 0
            while (i + REPETITION_RUNS * period <= n) {
                var times = 1
                // Counts how many times the block starting at i repeats back to back; times starts
                // at 1 for the block itself.
                while (i + (times + 1) * period <= n && sameBlock(tokens, i + times * period, i, period)) times += 1
                val block = tokens.subList(i, i + period)
                val content = contentTokens(block)
                // The loop is excused when the source already repeats the same content tokens at
                // least as often, so a list the source repeats four times is not rejected.
                if (times >= REPETITION_RUNS && content.isNotEmpty() &&
                    runLength(content, sourceContent) < times
                ) {
                    return Repetition(block.joinToString(separator = ""), times)
                }
                // After a run of repeats, skip past the whole run so the same loop is not reported
                // again from inside it; with no repeat, advance by one token.
                i += if (times > 1) times * period else 1
            }
        }
        return repeatedTail(translation, source)
    }

    private fun sameBlock(tokens: List<String>, at: Int, of: Int, period: Int) =
        (0 until period).all { tokens[at + it] == tokens[of + it] }

    fun contentTokens(tokens: List<String>): List<String> =
        tokens.filter { token ->
            token.codePoints().anyMatch { TranslationText.isAlphabetic(it) || TranslationText.isNumeric(it) }
        }

    /** Two identical trailing sentences, unless the source itself ends with such a pair. */
    fun repeatedTail(translation: String, source: String): Repetition? {
        val sentences = sentencePieces(translation)
        if (sentences.size < 2) return null
        val last = sentences[sentences.size - 1]
        val before = sentences[sentences.size - 2]
        // Only a repeated final sentence of at least eight tokens counts; short repeats such as
        // "Yes. Yes." pass.
        if (last != before || repetitionTokens(last).size < REPEATED_TAIL_TOKENS) return null
        val own = sentencePieces(source)
        // If the source itself ends with two identical sentences, the repeated tail is carried
        // over and not invented.
        if (own.size >= 2 && own[own.size - 1] == own[own.size - 2]) return null
        return Repetition(last, 2)
    }

    private fun sentencePieces(text: String): List<String> {
        val out = ArrayList<String>()
        var start = 0
        var index = 0
        while (index < text.length) {
            val cp = text.codePointAt(index)
            val next = index + Character.charCount(cp)
            if (cp in SENTENCE_ENDERS) {
                out.add(text.substring(start, index))
                start = next
            }
            index = next
        }
        // The text after the last ender is kept as a final piece; empty pieces are dropped after
        // trimming.
        out.add(text.substring(start))
        return out.map(TranslationText::trimmed).filter { it.isNotEmpty() }
    }

    /** Tokens: words whole, CJK and punctuation per scalar, whitespace dropped. */
    fun repetitionTokens(text: String): List<String> {
        val out = ArrayList<String>()
        var run = StringBuilder()
        var index = 0
        while (index < text.length) {
            val cp = text.codePointAt(index)
            index += Character.charCount(cp)
            // Han and kana scalars each become their own token even though they are alphabetic,
            // because CJK text has no spaces between words.
            val joins = (TranslationText.isAlphabetic(cp) || TranslationText.isNumeric(cp)) && !cp.isCjkWordScalar()
            if (joins) {
                run.appendCodePoint(cp)
                continue
            }
            if (run.isNotEmpty()) out.add(run.toString())
            run = StringBuilder()
            // Whitespace only ends a word; other non-word scalars, such as punctuation, become
            // one-scalar tokens.
            if (!TranslationText.isWhiteSpace(cp)) out.add(String(Character.toChars(cp)))
        }
        if (run.isNotEmpty()) out.add(run.toString())
        return out
    }

    /**
     * Kana, the CJK ideograph blocks and the supplementary planes 2 and 3 each count as one token
     * per scalar.
     */
    private fun Int.isCjkWordScalar(): Boolean =
        this in 0x3040..0x30FF || this in 0x3400..0x4DBF || this in 0x4E00..0x9FFF ||
            this in 0xF900..0xFAFF || this in 0x20000..0x2FFFF

    /** Most consecutive back-to-back occurrences of the block in the tokens. */
    /** Whether [text] is CJK prose: mostly CJK, with a CJK run of some length. */
    fun isWrittenInCjk(text: String): Boolean =
        cjkShare(text) >= CJK_PROSE_SHARE && longestCjkRun(text) >= CJK_PROSE_RUN

    /** The share of non-space code points that are CJK. */
    fun cjkShare(text: String): Double {
        var cjk = 0
        var all = 0
        var index = 0
        while (index < text.length) {
            val cp = text.codePointAt(index)
            index += Character.charCount(cp)
            if (TranslationText.isWhiteSpace(cp)) continue
            all++
            if (isCjk(cp)) cjk++
        }
        // A blank text has a share of 0, not NaN.
        if (all == 0) return 0.0
        return cjk.toDouble() / all
    }

    /** A block at least this CJK, with a CJK run at least this long, is CJK prose. */
    const val CJK_PROSE_SHARE = 0.50
    const val CJK_PROSE_RUN = 4

    fun longestCjkRun(text: String): Int {
        var longest = 0
        var run = 0
        var index = 0
        while (index < text.length) {
            val cp = text.codePointAt(index)
            index += Character.charCount(cp)
            // Any non-CJK code point, including a space, resets the run, so "漢 字" has a longest
            // run of 1.
            run = if (isCjk(cp)) run + 1 else 0
            longest = maxOf(longest, run)
        }
        return longest
    }

    private fun isCjk(cp: Int): Boolean =
        cp in 0x3040..0x30FF ||   // kana
            cp in 0x3400..0x4DBF ||   // Ext A
            cp in 0x4E00..0x9FFF ||   // CJK Unified Ideographs
            cp in 0xF900..0xFAFF ||   // CJK Compatibility
            cp in 0x20000..0x2FFFF    // Extensions B-F

    fun runLength(block: List<String>, tokens: List<String>): Int {
        val p = block.size
        // An empty block or one longer than the tokens never occurs, so the result is 0.
        if (p == 0 || tokens.size < p) return 0
        var best = 0
        var i = 0
        while (i + p <= tokens.size) {
            var run = 0
            var j = i
            while (j + p <= tokens.size && (0 until p).all { tokens[j + it] == block[it] }) {
                run += 1
                j += p
            }
            best = maxOf(best, run)
            // Like repetition, a found run is skipped whole so its later members do not start
            // shorter runs.
            i += if (run > 0) run * p else 1
        }
        return best
    }

    // ---- Untranslated runs ---------------------------------------------------

    /**
     * Whether the output holds UNTRANSLATED_RUN_WORDS consecutive Latin words,
     * enough of them lowercase-initial; for a Latin target the same words must
     * also occur in the source.
     */
    fun hasUntranslatedRun(source: String, output: String, latinTarget: Boolean): Boolean {
        val n = UNTRANSLATED_RUN_WORDS
        val grams = HashSet<String>()
        if (latinTarget) {
            for (run in latinRuns(source)) {
                // Only source runs of at least eight words give eight-word grams to match against
                // the output.
                if (run.size < n) continue
                for (i in 0..run.size - n) {
                    grams.add(run.subList(i, i + n).joinToString(" ") { it.lowercase() })
                }
            }
        }
        for (run in latinRuns(output)) {
            if (run.size < n) continue
            for (i in 0..run.size - n) {
                val window = run.subList(i, i + n)
                // For a Latin target, Latin output is expected, so a window counts only if the
                // same eight words, ignoring case, appear in the source.
                if (latinTarget && !grams.contains(window.joinToString(" ") { it.lowercase() })) continue
                val lowercase = window.count { it[0] in 'a'..'z' }
                // At least half of the eight words must start lowercase, so a run of capitalized
                // names or titles does not count.
                if (lowercase.toDouble() / n >= UNTRANSLATED_RUN_LOWERCASE_SHARE) return true
            }
        }
        return false
    }

    /**
     * Runs of Latin words of at least two characters, separated only by spaces,
     * commas or whitespace; an apostrophe or hyphen inside a word stays with it.
     */
    fun latinRuns(text: String): List<List<String>> {
        val runs = ArrayList<List<String>>()
        var current = ArrayList<String>()
        val word = StringBuilder()
        // Whether everything since the last word was a space, comma or whitespace.
        var gapPlain = true

        fun endRun() {
            if (current.isNotEmpty()) runs.add(current)
            current = ArrayList()
        }

        fun endWord() {
            if (word.isEmpty()) return
            // A word joins the current run only if the gap before it held nothing but spaces,
            // commas or whitespace; otherwise a new run starts.
            if (word.length >= 2 && gapPlain) {
                current.add(word.toString())
            } else {
                endRun()
                // One-letter words break a run and never start one.
                if (word.length >= 2) current = arrayListOf(word.toString())
            }
            word.setLength(0)
            gapPlain = true
        }

        for (g in TranslationText.graphemes(text)) {
            val single = g.length == 1
            val ch = g[0]
            // Only single-char graphemes count as letters, so accented letters built from
            // combining marks end a word.
            if (single && (ch in 'A'..'Z' || ch in 'a'..'z')) {
                word.append(ch)
                continue
            }
            // An apostrophe or hyphen joins only a word already started, so a leading hyphen is a
            // separator.
            if (word.isNotEmpty() && single && (ch == '\'' || ch == '-')) {
                word.append(ch)
                continue
            }
            endWord()
            val whitespace = TranslationText.isWhiteSpace(g.codePointAt(0))
            // Any other separator, such as a period or digit, marks the gap as not plain, so the
            // next word starts a new run.
            if (g != " " && g != "," && !whitespace) gapPlain = false
        }
        endWord()
        endRun()
        return runs
    }

    // ---- Script claims -------------------------------------------------------

    /** Whether the text holds a character from the Chinese-only Hanzi set. */
    fun chineseCharacters(text: String) = text.codePoints().anyMatch { it in chineseOnlyHanzi }

    /** The forbidden Hanzi set for the kind, or empty when nothing is forbidden. */
    fun forbiddenHanzi(kind: TranslationTargetLanguage.ForbiddenHanzi?): Set<Int> = when (kind) {
        null -> emptySet()
        TranslationTargetLanguage.ForbiddenHanzi.CHINESE_ONLY -> chineseOnlyHanzi
        TranslationTargetLanguage.ForbiddenHanzi.TRADITIONAL_ONLY -> traditionalOnlyHanzi
        TranslationTargetLanguage.ForbiddenHanzi.SIMPLIFIED_ONLY -> simplifiedOnlyHanzi
    }

    private fun codePoints(fileName: String): Set<Int> {
        val stream = TranslationChecks::class.java
            .getResourceAsStream("/translation/$fileName")
            ?: throw IllegalArgumentException("$fileName is missing from resources")
        // The file is trimmed and whitespace inside it dropped, so no newline or space is taken
        // as a forbidden code point.
        return stream.reader().use { it.readText().trim() }
            .codePoints()
            .toArray()
            .filterNot { Character.isWhitespace(it) }
            .toHashSet()
    }

    /** The script a code point belongs to, or null. */
    fun scriptOf(codePoint: Int): String? {
        // Every listed range starts at or above this code point, so lower ones, including all
        // ASCII, skip the range search.
        if (codePoint < lowestScriptCodePoint) return null
        for ((name, ranges) in scriptRanges) {
            if (ranges.any { codePoint in it }) return name
        }
        return null
    }

    /**
     * This must stay below scriptRanges, which it reads during object initialization.
     */
    private val lowestScriptCodePoint = scriptRanges.flatMap { it.second }.minOf { it.first }

    /** The scripts a target language owns. */
    fun ownScripts(script: TranslationTargetLanguage.Script): Set<String> = when (script) {
        // Latin is not a listed script, so a Latin target owns none of them and any listed script
        // counts as a leak.
        TranslationTargetLanguage.Script.LATN -> emptySet()
        TranslationTargetLanguage.Script.CYRL -> setOf("cyrillic")
        TranslationTargetLanguage.Script.ARAB -> setOf("arabic")
        TranslationTargetLanguage.Script.DEVA -> setOf("devanagari")
        TranslationTargetLanguage.Script.HANT,
        TranslationTargetLanguage.Script.HANS,
        -> setOf("han", "cjkPunctuation")
        TranslationTargetLanguage.Script.JPAN -> setOf("han", "kana", "cjkPunctuation")
        TranslationTargetLanguage.Script.HANG -> setOf("hangul", "han", "cjkPunctuation")
        TranslationTargetLanguage.Script.THAI -> setOf("thai")
    }

    /** The listed scripts a text uses. */
    fun scriptsIn(text: String): Set<String> =
        text.codePoints().toArray().toList().mapNotNull(::scriptOf).toSet()

    /**
     * Characters of scripts the language does not own, in first-seen order,
     * leaving out characters that also occur in the source.
     */
    fun scriptLeaks(
        text: String,
        script: TranslationTargetLanguage.Script,
        source: String? = null,
    ): List<Int> {
        val own = ownScripts(script)
        // Characters present in the source, such as names in their own script, are not counted as
        // leaks.
        val fromSource = source?.codePoints()?.toArray()?.toHashSet() ?: emptySet<Int>()
        val seen = HashSet<Int>()
        val out = ArrayList<Int>()
        var index = 0
        while (index < text.length) {
            val cp = text.codePointAt(index)
            index += Character.charCount(cp)
            val name = scriptOf(cp) ?: continue
            // Each leaked code point is reported once, in the order first seen.
            if (name !in own && cp !in fromSource && seen.add(cp)) out.add(cp)
        }
        return out
    }

    /** Whether a character is forbidden in the language's output. */
    fun isForbidden(codePoint: Int, language: TranslationTargetLanguage, sourceScripts: Set<String>): Boolean {
        // A forbidden Hanzi is rejected even when the language owns the han script and the source
        // uses it.
        if (codePoint in forbiddenHanzi(language.forbiddenHanzi)) return true
        val script = scriptOf(codePoint) ?: return false
        // Code points outside every listed script, such as Latin letters, are never forbidden by
        // script.
        return script !in ownScripts(language.script) && script !in sourceScripts
    }
}
