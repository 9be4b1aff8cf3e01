package com.bradania.zotero.translation

import com.bradania.zotero.reading.DocumentFigureRegions
import java.text.Normalizer
import kotlin.text.Charsets
import com.bradania.mendeley.translation.TranslationText

object TranslationChecks {

    // ---- classification ------------------------------------------------------

    /** What kind of text a source block appears to be. */
    enum class Kind {
        PROSE, REFERENCES, DATA;

        val wire: String get() = name.lowercase()
    }

    /** Below this many tokens there is nothing to judge; treat as prose. */
    private const val MINIMUM_TOKENS_TO_JUDGE = 20
    private const val DATA_FUNCTION_WORD_SHARE = 0.10
    private const val REFERENCE_MARKER_DENSITY = 0.15

    // A bibliography is several complete citations, so beyond the per-block
    // markers it names more works (years) than one prose paragraph ever would.
    private const val BIBLIOGRAPHY_YEARS = 3
    private const val BIBLIOGRAPHY_YEAR_DENSITY = 0.025
    private const val BIBLIOGRAPHY_CAPITALIZED_SHARE = 0.30

    /**
     * At or above this, named authors are reporting rather than citing, whatever
     * else the block names.
     */
    private const val BIBLIOGRAPHY_FUNCTION_WORD_SHARE = 0.27

    // A word character, whitespace, and the word boundaries built from them.
    private const val W = "[\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200c\u200d]"
    private const val S = "[\\t\\n\\f\\r\\p{Z}]"
    private const val B = "(?<!$W)"
    private const val E = "(?!$W)"

    private val REFERENCE_MARKERS = Regex(
        "doi|PMID|et al\\.|$B(?:19|20)\\p{Nd}{2}[a-z]?$S*[;,.)]" +
            "|\\p{Nd}+$S*\\(\\p{Nd}+\\)$S*:$S*\\p{Nd}+" +
            "|${B}pp?\\.$S*\\p{Nd}" +
            "|$B[A-Z][a-z]+ [A-Z]{1,3}[,.]" +
            "|$B[A-Z]\\. ?[A-Z]\\." +
            // a bibliography numbers its entries; prose does not open a line
            // with two of them in a row.
            "|$B\\p{Nd}{1,3}\\.$S+(?=\\p{Nd}{1,3}\\.)",
    )

    /** A URL or "Retrieved" counts as this many reference markers. */
    private const val REFERENCE_URL_MARKER_WEIGHT = 2

    private val REFERENCE_URL_MARKERS = Regex(
        "https?://|${B}www\\.|${B}Retrieved$E",
    )

    private val BIBLIOGRAPHY_YEAR =
        Regex("$B(?:19|20)\\p{Nd}{2}[a-z]?$E")

    // A parenthetical citation names real works but is not a bibliography.
    private val PARENTHETICAL_CITATION =
        Regex("\\((?=[^()]*[a-z]{2})[^()]*$B(?:19|20)\\p{Nd}{2}[a-z]?[^()]*\\)")

    /** A long run of letters, which a block of data does not carry. */
    private val LONG_LETTER_RUN = Regex("[A-Za-z]{20,}")

    private val TRIMMED = charArrayOf('.', ',', ';', ':', '(', ')', '[', ']')

    fun sourceKind(text: String): Kind {
        val tokens = TranslationText.words(text)
        // With fewer than 20 tokens no share is meaningful, so a short block is always prose.
        if (tokens.size < MINIMUM_TOKENS_TO_JUDGE) return Kind.PROSE

        val total = tokens.size.toDouble()
        // Punctuation is trimmed from both ends so that "the," and "(and" still match the word
        // lists.
        val words = tokens.map { it.lowercase().trim(*TRIMMED) }
        val functionCount = words.count { it in functionWords }
        val proseCount = words.count { it in TranslationSourceLanguage.PROSE_WORDS }
        // Either word list may recognise the language; the larger count decides.
        val function = maxOf(functionCount, proseCount)

        // Parenthetical citations are blanked before counting markers, so "(Smith, 2019)" in prose
        // adds no year marker; a reference list without parentheses keeps all of its markers.
        val entries = PARENTHETICAL_CITATION.replace(text, " ")
        val markers = REFERENCE_MARKERS.findAll(entries).count() +
            REFERENCE_URL_MARKER_WEIGHT * REFERENCE_URL_MARKERS.findAll(entries).count()
        // Markers are counted against the word count: 20 tokens need 3 markers to reach 0.15, and
        // a URL alone counts as 2.
        if (markers / total >= REFERENCE_MARKER_DENSITY) return Kind.REFERENCES

        // Written in a script the list cannot see, so the share alone would call
        // real prose data.
        if (isWrittenInCjk(text)) return Kind.PROSE
        if (isWrittenInNonLatinScript(text)) return Kind.PROSE

        // A low function-word share means data only when there is no run of 20 Latin letters,
        // since such a run is a word data does not carry.
        if (function / total < DATA_FUNCTION_WORD_SHARE && !LONG_LETTER_RUN.containsMatchIn(text)) {
            return Kind.DATA
        }

        // References name many works year by year; prose names few by name.
        val years = BIBLIOGRAPHY_YEAR.findAll(text).count()
        // All three conditions must hold: at least 3 years, at least one year per 40 tokens, and a
        // function-word share of at most 0.27; 40 tokens with 3 years pass the density test at
        // 0.075.
        if (years >= BIBLIOGRAPHY_YEARS && years / total >= BIBLIOGRAPHY_YEAR_DENSITY &&
            function / total <= BIBLIOGRAPHY_FUNCTION_WORD_SHARE
        ) {
            // A bibliography opens most entries with a capitalized name; 30 percent of tokens
            // capitalized is the bar, 12 of 40 tokens.
            val capitalized = tokens.count { Character.isUpperCase(it.codePointAt(0)) }
            if (capitalized / total >= BIBLIOGRAPHY_CAPITALIZED_SHARE) return Kind.REFERENCES
        }
        return Kind.PROSE
    }

    // ---- inline formula markup -----------------------------------------------

    /**
     * The fixed strings a readable translation has no use for,
     * whatever the language.
     */
    private val SPECIAL_TOKEN_LITERAL = Regex(
        "<\\|[^\\t\\n\\f\\r\\p{Z}|<>]{1,40}\\|>|</?(?:tool_call|tool_response|think)>",
    )

    /** Whether the translation carries formula or special-token markup its source did not. */
    fun carriesInventedMarkup(source: String, translation: String): Boolean {
        if (TranslationInlineMath.carriesMarkers(translation) &&
            !TranslationInlineMath.carriesMarkers(source)
        ) return true
        if (inventedSpecialTokens(source, translation).isNotEmpty()) return true
        // LaTeX-shaped markup in a block that sent none of its own is a model
        // wrapping its answer in a formatter.
        if (MATH_DELIMITERS.any { it in translation && it !in source }) return true
        if (TEX_COMMAND.containsMatchIn(translation) && !TEX_COMMAND.containsMatchIn(source)) return true
        // A dollar pair counts as invented only when the source has no dollar sign at all; a price
        // such as "$5" in the source lets paired dollars through.
        if (DOLLAR_PAIR.containsMatchIn(translation) &&
            !DOLLAR_PAIR.containsMatchIn(source) && "$" !in source
        ) return true
        return false
    }

    /** The fixed strings the translation carries that the source did not. */
    fun inventedSpecialTokens(source: String, translation: String): List<String> {
        // Every special-token literal contains '<', so a translation without one is skipped before
        // the regex runs.
        if ('<' !in translation) return emptyList()
        return SPECIAL_TOKEN_LITERAL.findAll(translation)
            .map { it.value }
            .distinct()
            .filterNot { it in source }
            .toList()
    }

    private val TEX_COMMAND = Regex("\\\\[A-Za-z]{2,}")
    private val DOLLAR_PAIR = Regex("\\$[^$\\n]{1,120}\\$")
    private val MATH_DELIMITERS = listOf("\\(", "\\)", "\\[", "\\]")

    internal fun mathFidelity(source: String, translation: String): TranslationMathFidelity.Comparison =
        TranslationMathFidelity.compare(source, translation)

    // ---- translation quality -------------------------------------------------

    /** A retry reason, or null to accept the translation. */
    fun rejection(source: String, translation: String): Rejection? {
        if (carriesInventedMarkup(source, translation)) return Rejection.INVENTED_MARKUP
        if (repetition(translation, source) != null) return Rejection.REPETITION
        if (isEcho(source, translation)) return Rejection.ECHO
        return null
    }

    enum class Rejection { INVENTED_MARKUP, REPETITION, ECHO }

    /**
     * The source repeated, cased to taste. Only a language that already reads as
     * source text trips this, and a bare label never had anything to translate.
     */
    fun isEcho(source: String, translation: String): Boolean {
        val said = echoKey(translation)
        // An empty key, such as punctuation or digits-free symbols only, is never an echo;
        // matching keys ignore case, width and punctuation.
        if (said.isEmpty() || said != echoKey(source)) return false
        // Source is passed for both texts, so the echo only counts when the source itself has an
        // eight-word mostly lowercase Latin run; a short label that matches is left alone.
        return hasUntranslatedRun(source, source, latinTarget = false)
    }

    /** The text NFKC-normalized, lowercased and reduced to its letters and digits. */
    fun echoKey(text: String): String {
        // NFKC first folds full-width and compatibility forms, so "ＡＢＣ" and "abc" produce the same
        // key.
        val folded = TranslationText.lowercasedPerScalar(
            Normalizer.normalize(text, Normalizer.Form.NFKC),
        )
        val out = StringBuilder(folded.length)
        var index = 0
        while (index < folded.length) {
            val cp = folded.codePointAt(index)
            index += Character.charCount(cp)
            if (TranslationText.isAlphabetic(cp) || TranslationText.isNumeric(cp)) {
                out.appendCodePoint(cp)
            }
        }
        return out.toString()
    }

    /**
     * A block the translation repeats at least [REPETITION_RUNS] times in a row,
     * or null.
     *
     * Repetitions the source itself repeats as often are left alone.
     */
    fun repetition(translation: String, source: String): Repetition? {
        val tokens = repetitionTokens(translation)
        if (tokens.size < REPETITION_RUNS) return null
        val sourceContent = contentTokens(repetitionTokens(source))

        // Periods run from one token up to 16, capped so that four copies of the block still fit;
        // a 10-token translation tries periods 1 and 2 only.
        for (period in 1..minOf(MAXIMUM_REPETITION_PERIOD, tokens.size / REPETITION_RUNS)) {
            var i = 0
            while (i + period * REPETITION_RUNS <= tokens.size) {
                var times = 1
                // Counting stops at the end of the tokens, so a final copy cut short is not
                // counted.
                while (i + (times + 1) * period <= tokens.size &&
                    sameBlock(tokens, i + times * period, i, period)
                ) times++
                val block = tokens.subList(i, i + period)
                val content = contentTokens(block)
                // A block must run at least four times, hold a letter or digit, and run more times
                // than the source repeats it back to back; pure punctuation runs such as "...."
                // never count.
                if (times >= REPETITION_RUNS && content.isNotEmpty() &&
                    runLength(content, sourceContent) < times
                ) return Repetition(block.joinToString(""), times)
                // After a run the scan jumps past every copy, so a block of 3 seen 5 times moves
                // on by 15 tokens; with no run it steps one token, letting every start position be
                // tried.
                i += if (times > 1) times * period else 1
            }
        }
        // Only when no back-to-back block is found does the check fall back to a repeated last
        // sentence.
        return repeatedTail(translation, source)
    }

    private fun sameBlock(tokens: List<String>, at: Int, of: Int, period: Int): Boolean {
        for (k in 0 until period) if (tokens[at + k] != tokens[of + k]) return false
        return true
    }

    /** A repeated [block] of text and how many [times] it ran. */
    data class Repetition(val block: String, val times: Int)

    /** The tokens that carry a letter or a digit. */
    fun contentTokens(tokens: List<String>): List<String> =
        tokens.filter { token ->
            token.codePoints().anyMatch { TranslationText.isAlphabetic(it) || TranslationText.isNumeric(it) }
        }

    /**
     * A last sentence that repeats the one before it, unless the source ends
     * the same way.
     */
    fun repeatedTail(translation: String, source: String): Repetition? {
        val sentences = sentencePieces(translation)
        if (sentences.size < 2) return null
        val last = sentences[sentences.lastIndex]
        val before = sentences[sentences.lastIndex - 1]
        // The last two sentences must match exactly and the last must hold at least 8 tokens, so a
        // short repeated phrase such as "Yes. Yes." passes.
        if (last == before && repetitionTokens(last).size >= REPEATED_TAIL_TOKENS) {
            val own = sentencePieces(source)
            // A source that itself ends with two identical sentences permits the same in the
            // translation.
            if (own.size >= 2 && own.last() == own[own.lastIndex - 1]) return null
            return Repetition(last, 2)
        }
        return null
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
        // The text after the final ender is added even when empty; empty pieces are dropped after
        // trimming, so "A. B." yields two pieces, not three.
        out.add(text.substring(start))
        return out.map { TranslationText.trimmed(it) }.filter { it.isNotEmpty() }
    }

    /**
     * Runs of letters and digits as one token each, and every other non-space
     * code point as its own token. CJK text does not space its words, so each
     * CJK character is its own token too.
     */
    fun repetitionTokens(text: String): List<String> {
        val out = ArrayList<String>()
        val run = StringBuilder()
        var index = 0
        while (index < text.length) {
            val cp = text.codePointAt(index)
            index += Character.charCount(cp)
            // CJK letters never join a run, so each CJK character stands as its own token while
            // Latin words stay whole.
            val joins = (TranslationText.isAlphabetic(cp) || TranslationText.isNumeric(cp)) &&
                !isCjk(cp)
            when {
                joins -> run.appendCodePoint(cp)
                else -> {
                    if (run.isNotEmpty()) {
                        out.add(run.toString())
                        run.setLength(0)
                    }
                    // Whitespace separates tokens but is never one itself, so spacing differences
                    // do not break a repeated block.
                    if (!TranslationText.isWhiteSpace(cp)) {
                        out.add(String(Character.toChars(cp)))
                    }
                }
            }
        }
        if (run.isNotEmpty()) out.add(run.toString())
        return out
    }

    /** Code points that end a sentence. */
    private val SENTENCE_ENDERS: Set<Int> =
        ".!?。．！？".codePoints().toArray().toSet()

    fun isWrittenInCjk(text: String): Boolean =
        cjkShare(text) >= CJK_PROSE_SHARE && longestCjkRun(text) >= CJK_PROSE_RUN

    /** Whether at least half of the letters belong to a non-Latin prose script. */
    fun isWrittenInNonLatinScript(text: String): Boolean {
        var letters = 0
        var nonLatin = 0
        var index = 0
        while (index < text.length) {
            val cp = text.codePointAt(index)
            index += Character.charCount(cp)
            if (!Character.isLetter(cp)) continue
            letters++
            if (isNonLatinLetter(cp)) nonLatin++
        }
        // With no letters at all the answer is false, not a division by zero.
        return letters > 0 && nonLatin.toDouble() / letters >= NON_LATIN_PROSE_SHARE
    }

    const val NON_LATIN_PROSE_SHARE = 0.5

    private fun isNonLatinLetter(cp: Int): Boolean =
        scriptOf(cp) in NON_LATIN_PROSE_SCRIPTS

    val NON_LATIN_PROSE_SCRIPTS =
        setOf("cyrillic", "hebrew", "arabic", "devanagari", "thai", "hangul")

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

    /** The most times [block] occurs back to back in [tokens]. */
    fun runLength(block: List<String>, tokens: List<String>): Int {
        val p = block.size
        // An empty block or a token list shorter than the block has no run.
        if (p == 0 || tokens.size < p) return 0
        var best = 0
        var i = 0
        while (i + p <= tokens.size) {
            var run = 0
            var j = i
            while (j + p <= tokens.size && (0 until p).all { tokens[j + it] == block[it] }) {
                run++
                j += p
            }
            best = maxOf(best, run)
            // As in repetition, a found run is skipped whole and otherwise the scan steps one
            // token.
            i += if (run > 0) run * p else 1
        }
        return best
    }

    const val REPETITION_RUNS = 4
    const val MAXIMUM_REPETITION_PERIOD = 16
    const val REPEATED_TAIL_TOKENS = 8

    const val UNTRANSLATED_RUN_WORDS = 8
    const val UNTRANSLATED_RUN_MINIMUM_WORD = 2
    const val UNTRANSLATED_RUN_LOWERCASE_SHARE = 0.5

    /**
     * Whether [output] holds a run of [UNTRANSLATED_RUN_WORDS] Latin words, mostly
     * lowercase. For a Latin target the run must also appear, lowercased, in [source].
     */
    fun hasUntranslatedRun(source: String, output: String, latinTarget: Boolean): Boolean {
        val n = UNTRANSLATED_RUN_WORDS
        val grams = HashSet<String>()
        if (latinTarget) {
            // For a Latin target every eight-word window of the source is stored lowercased, so
            // only windows copied from the source can count; for other targets any such window
            // counts.
            latinRuns(source).forEach { run ->
                if (run.size >= n) {
                    for (i in 0..run.size - n) {
                        grams.add(run.subList(i, i + n).joinToString(" ") { it.lowercase() })
                    }
                }
            }
        }
        latinRuns(output).forEach { run ->
            if (run.size < n) return@forEach
            for (i in 0..run.size - n) {
                val window = run.subList(i, i + n)
                if (latinTarget && window.joinToString(" ") { it.lowercase() } !in grams) continue
                // Capitalized runs are names and titles, which may stay as they are.
                val lowercase = window.count { it[0] in 'a'..'z' }
                if (lowercase.toDouble() / n >= UNTRANSLATED_RUN_LOWERCASE_SHARE) return true
            }
        }
        return false
    }

    /**
     * Runs of Latin words separated only by spaces or commas. A word shorter than
     * [UNTRANSLATED_RUN_MINIMUM_WORD] letters, or any other separator, breaks a run.
     */
    fun latinRuns(text: String): List<List<String>> {
        val runs = ArrayList<List<String>>()
        var current = ArrayList<String>()
        val word = StringBuilder()
        var gapIsPlain = true

        fun endRun() {
            if (current.isNotEmpty()) runs.add(current)
            current = ArrayList()
        }

        fun endWord() {
            if (word.isEmpty()) return
            // A word joins the current run only when at least two letters long and preceded by
            // nothing but spaces, commas or whitespace; otherwise the run ends and a long enough
            // word starts a new one.
            if (word.length >= UNTRANSLATED_RUN_MINIMUM_WORD && gapIsPlain) {
                current.add(word.toString())
            } else {
                endRun()
                if (word.length >= UNTRANSLATED_RUN_MINIMUM_WORD) {
                    current = arrayListOf(word.toString())
                }
            }
            word.setLength(0)
            gapIsPlain = true
        }

        for (character in TranslationText.graphemes(text)) {
            // A grapheme of more than one char, such as a letter with a combining mark, is not an
            // ASCII letter and ends the word.
            val single = character.length == 1
            val c = character[0]
            if (single && (c in 'A'..'Z' || c in 'a'..'z')) {
                word.append(c)
                continue
            }
            // An apostrophe or hyphen joins a word only after a letter, so "don't" and
            // "well-known" stay one word while a leading hyphen breaks.
            if (word.isNotEmpty() && single && (c == '\'' || c == '-')) {
                word.append(c)
                continue
            }
            endWord()
            val whitespace = TranslationText.isWhiteSpace(character.codePointAt(0))
            if (character != " " && character != "," && !whitespace) {
                gapIsPlain = false
            }
        }
        endWord()
        endRun()
        return runs
    }

    /** Unicode blocks of each script the leak checks know. */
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

    /** No script range starts below this, so [scriptOf] can answer at once. */
    private val lowestScriptCodePoint = scriptRanges.flatMap { it.second }.minOf { it.first }

    fun scriptOf(codePoint: Int): String? {
        // Code points below the lowest listed block, including all ASCII, belong to no script and
        // return null at once.
        if (codePoint < lowestScriptCodePoint) return null
        // Ranges are tried in list order and the first match names the script.
        return scriptRanges.firstOrNull { (_, ranges) ->
            ranges.any { codePoint in it }
        }?.first
    }

    /** The scripts a target is allowed to answer in. */
    fun ownScripts(script: TranslationTargetLanguage.Script): Set<String> = when (script) {
        TranslationTargetLanguage.Script.JPAN -> setOf("han", "kana", "cjkPunctuation")
        TranslationTargetLanguage.Script.HANS, TranslationTargetLanguage.Script.HANT ->
            setOf("han", "cjkPunctuation")
        TranslationTargetLanguage.Script.HANG -> setOf("hangul", "han", "cjkPunctuation")
        // A Latin target owns no listed script, so every listed script counts as a leak unless the
        // source carries it.
        TranslationTargetLanguage.Script.LATN -> emptySet()
        TranslationTargetLanguage.Script.CYRL -> setOf("cyrillic")
        TranslationTargetLanguage.Script.ARAB -> setOf("arabic")
        TranslationTargetLanguage.Script.DEVA -> setOf("devanagari")
        TranslationTargetLanguage.Script.THAI -> setOf("thai")
    }

    fun scriptsIn(text: String): Set<String> =
        text.codePoints().toArray().asList().mapNotNull { scriptOf(it) }.toSet()

    /**
     * Code points outside the scripts of [script] and absent from [source],
     * each once, in order of appearance.
     */
    fun scriptLeaks(
        text: String,
        script: TranslationTargetLanguage.Script,
        source: String? = null,
    ): List<Int> {
        val own = ownScripts(script)
        val fromSource = source?.codePoints()?.toArray()?.toHashSet() ?: emptySet<Int>()
        val seen = HashSet<Int>()
        val out = ArrayList<Int>()
        var index = 0
        while (index < text.length) {
            val cp = text.codePointAt(index)
            index += Character.charCount(cp)
            // Code points in no listed script, such as Latin letters and digits, are never leaks.
            val script = scriptOf(cp) ?: continue
            // A code point the source itself contains is passed through as carried over, not
            // leaked.
            if (script in own || cp in fromSource) continue
            if (seen.add(cp)) out.add(cp)
        }
        return out
    }

    /** The hanzi a target must not use; none when it names no kind. */
    fun forbiddenHanzi(kind: TranslationTargetLanguage.ForbiddenHanzi?): Set<Int> =
        when (kind) {
            null -> emptySet()
            TranslationTargetLanguage.ForbiddenHanzi.CHINESE_ONLY -> chineseOnlyHanzi
            TranslationTargetLanguage.ForbiddenHanzi.TRADITIONAL_ONLY -> traditionalOnlyHanzi
            TranslationTargetLanguage.ForbiddenHanzi.SIMPLIFIED_ONLY -> simplifiedOnlyHanzi
        }

    /** Hanzi used only in Chinese. */
    val chineseOnlyHanzi: Set<Int> by lazy { codePoints("chinese-only-hanzi-v1.txt") }

    /** Hanzi used only in Traditional Chinese. */
    val traditionalOnlyHanzi: Set<Int> by lazy { codePoints("traditional-only-hanzi-v1.txt") }

    /** Hanzi used only in Simplified Chinese. */
    val simplifiedOnlyHanzi: Set<Int> by lazy { codePoints("simplified-only-hanzi-v1.txt") }

    /** Whether [codePoint] has no place in a translation into [language]. */
    fun isForbidden(codePoint: Int, language: TranslationTargetLanguage, sourceScripts: Set<String>): Boolean {
        // A forbidden hanzi is rejected even though han is an own script of the target.
        if (codePoint in forbiddenHanzi(language.forbiddenHanzi)) return true
        // A character of its own script is the text, not a leak.
        val script = scriptOf(codePoint) ?: return false
        return script !in ownScripts(language.script) && script !in sourceScripts
    }

    private fun codePoints(fileName: String): Set<Int> {
        // A missing resource fails on first use of the lazy set, not when the object loads.
        val stream = TranslationChecks::class.java.getResourceAsStream("/translation/$fileName")
            ?: throw IllegalArgumentException("$fileName is missing from resources")
        // The file is read as UTF-8 and trimmed, then every code point in it other than
        // whitespace becomes a member of the set.
        return stream.reader(Charsets.UTF_8).use { it.readText() }
            .trim()
            .codePoints()
            .toArray()
            .filterNot { Character.isWhitespace(it) }
            .toHashSet()
    }

    private val functionWords: Set<String>
        get() = DocumentFigureRegions.FUNCTION_WORDS

    fun chineseCharacters(text: String): Boolean =
        text.codePoints().anyMatch { it in chineseOnlyHanzi }

    /** The shortest term a glossary carries. */
    const val MINIMUM_GLOSSARY_TERM_LENGTH = 3
}
