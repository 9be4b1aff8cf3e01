package com.bradania.zotero.reading

import com.bradania.zotero.pdf.PdfiumHyphen
import java.util.Locale

/**
 * What one book's own words say about a hyphenated line break: the halves its pages
 * join across a hyphen marker, the words it writes plain or hyphenated, and how it
 * capitalises them. Collected page by page with [Builder].
 */
class HyphenVocabulary(
    /** Halves joined across a hyphen marker on a page, [wordKey]-normalised. */
    val joinPairs: Set<Pair<String, String>>,
    /** Plain tokens of the page text, [shippedWordKey]-normalised. */
    val plainWords: Set<String>,
    /** Tokens of the page text that contain a hyphen, [shippedHyphenKey]-normalised. */
    val hyphenWords: Set<String>,
    /** Word runs with a capital after their first character, case kept. */
    val wordsWithInnerCapitals: Set<String> = emptySet(),
    /** Word runs containing a capital, lowercased. */
    val capitalisedWords: Set<String> = emptySet(),
    /** Word runs without a capital, lowercased. */
    val smallLetterWords: Set<String> = emptySet(),
    /** Every unbroken word seen on a line, [wordKey]-normalised. */
    val words: Set<String> = plainWords,
    /** Words of [words] that were seen more than once. */
    val repeatedWords: Set<String> = emptySet(),
    /** Hyphenated spellings seen on a line, [hyphenKey]-normalised. */
    val compounds: Set<String> = hyphenWords,
    /** Like [joinPairs], but with [shippedWordKey] keys. */
    val shippedJoinPairs: Set<Pair<String, String>> = joinPairs,
) {
    /**
     * Halves shorter than COMPOUND_HALF_MIN_LETTERS letters are treated as word fragments rather
     * than compound parts in keepsHyphen.
     */
    companion object {
        const val COMPOUND_HALF_MIN_LETTERS = 3

        val EMPTY = HyphenVocabulary(emptySet(), emptySet(), emptySet())

        /**
         * Unlike SHIPPED_HYPHEN_PAIR, this excludes only explicit whitespace and separator
         * classes, so both regexes can disagree on exotic spacing and feed the two pair sets
         * differently.
         */
        private val HYPHEN_PAIR =
            Regex("([^\\t\\n\\f\\r\\p{Z}\\uFFFE\\u0002]+)[\\uFFFE\\u0002]([^\\t\\n\\f\\r\\p{Z}\\uFFFE\\u0002]+)")
        private val SHIPPED_HYPHEN_PAIR = Regex("([^\\s\\uFFFE\\u0002]+)[\\uFFFE\\u0002]([^\\s\\uFFFE\\u0002]+)")
        private val SHIPPED_WHITESPACE = Regex("\\s+")
        private val WHITESPACE = Regex("[\\t\\n\\f\\r\\p{Z}]+")
        private val LINE_BREAK = Regex("\r\n|\n|\r")

        /** Letters and digits only, lowercased. */
        fun shippedWordKey(w: String): String = w.filter { it.isLetterOrDigit() }.lowercase(Locale.ROOT)

        /** Letters, digits and hyphens, outer hyphens trimmed, lowercased. */
        fun shippedHyphenKey(w: String): String =
            w.filter { it.isLetterOrDigit() || it == '-' }.trim('-').lowercase(Locale.ROOT)

        fun wordKey(w: String): String = keep(w, withHyphens = false).lowercase(Locale.ROOT)

        fun hyphenKey(w: String): String =
            keep(w, withHyphens = true).trim('-').lowercase(Locale.ROOT)

        /** [wordKey] without folding case — the key the capitalisation lists are built on. */
        fun casedKey(token: String): String = keep(token, withHyphens = false)

        private fun keep(
            text: String,
            withHyphens: Boolean,
        ): String =
            buildString {
                forEachCharacter(text) { base, start, end ->
                    if (isWordCharacter(base) || (withHyphens && base == '-'.code)) {
                        appendRange(text, start, end)
                    }
                }
            }

        // Walks [text] by grapheme: a base code point together with the combining marks after it.
        internal inline fun forEachCharacter(
            text: String,
            action: (base: Int, start: Int, end: Int) -> Unit,
        ) {
            // Combining marks are attached to the preceding code point, so a mark at the start of
            // the text still begins its own grapheme with the mark as base.
            var index = 0
            while (index < text.length) {
                val codePoint = text.codePointAt(index)
                // charCount keeps surrogate pairs together, so index always lands on a code point
                // boundary.
                var end = index + Character.charCount(codePoint)
                while (end < text.length) {
                    val next = text.codePointAt(end)
                    if (!isCombiningMark(next)) break
                    end += Character.charCount(next)
                }
                action(codePoint, index, end)
                index = end
            }
        }

        /** The base code point of every grapheme; combining marks are folded into their base. */
        internal fun characterBases(text: String): IntArray {
            val bases = ArrayList<Int>(text.length)
            forEachCharacter(text) { base, _, _ -> bases += base }
            return bases.toIntArray()
        }

        internal fun characterCount(text: String): Int {
            var count = 0
            forEachCharacter(text) { _, _, _ -> count++ }
            return count
        }

        @PublishedApi
        internal fun isCombiningMark(codePoint: Int): Boolean =
            when (Character.getType(codePoint).toByte()) {
                Character.NON_SPACING_MARK,
                Character.ENCLOSING_MARK,
                Character.COMBINING_SPACING_MARK,
                -> true
                else -> false
            }

        // A word character is a letter or a number.
        internal fun isWordCharacter(codePoint: Int): Boolean =
            Character.isAlphabetic(codePoint) || isSwiftNumber(codePoint)

        // Splits a token into runs of word characters and hyphens. U+2010 and U+2011 count
        // as hyphens, soft hyphens are dropped, and any other character ends a run.
        fun units(token: String): List<String> {
            val result = mutableListOf<String>()
            val current = StringBuilder()
            forEachCharacter(token) { base, start, end ->
                when {
                    // U+2010 and U+2011 are folded to ASCII '-' so the segment helpers only need
                    // to split on '-'.
                    base == 0x2010 || base == 0x2011 -> current.append('-')
                    base == 0x00AD -> Unit
                    isUnitCharacter(base) -> current.appendRange(token, start, end)
                    current.isNotEmpty() -> {
                        result += current.toString()
                        current.setLength(0)
                    }
                }
            }
            if (current.isNotEmpty()) result += current.toString()
            return result
        }

        fun lastUnit(token: String): String {
            data class Slice(val base: Int, val start: Int, val end: Int)
            val slices = ArrayList<Slice>()
            forEachCharacter(token) { base, start, end -> slices += Slice(base, start, end) }
            val pieces = mutableListOf<String>()
            // Scans backwards: characters outside a unit are skipped until the first unit
            // character is found, then the next such character ends the unit.
            for (slice in slices.asReversed()) {
                val (base, start, end) = slice
                when {
                    base == 0x00AD -> Unit
                    base == 0x2010 || base == 0x2011 -> pieces += "-"
                    isUnitCharacter(base) -> pieces += token.substring(start, end)
                    pieces.isEmpty() -> Unit
                    else -> break
                }
            }
            // Outer hyphens are trimmed, so "foo-" gives "foo" and "--" gives an empty string.
            return pieces.reversed().joinToString("").trim('-')
        }

        fun firstUnit(token: String): String {
            val unit = StringBuilder()
            forEachCharacter(token) { base, start, end ->
                when {
                    base == 0x00AD -> Unit
                    base == 0x2010 || base == 0x2011 -> unit.append('-')
                    isUnitCharacter(base) -> unit.appendRange(token, start, end)
                    // Returns at the first non-unit character after the unit has started; leading
                    // punctuation is skipped.
                    unit.isNotEmpty() -> return unit.toString().trim('-')
                }
            }
            return unit.toString().trim('-')
        }

        private fun isUnitCharacter(base: Int): Boolean = isWordCharacter(base) || base == '-'.code

        // The last / first non-empty hyphen segment of a unit.
        fun lastSegment(unit: String): String = unit.split('-').lastOrNull { it.isNotEmpty() } ?: ""

        fun firstSegment(unit: String): String = unit.split('-').firstOrNull { it.isNotEmpty() } ?: ""

        // Whether a unit ends in one letter after a digit (`O1s`, `2a`).
        fun endsInOneLetterAfterADigit(unit: String): Boolean {
            val bases = characterBases(unit)
            return bases.size >= 2 &&
                isSwiftNumber(bases[bases.size - 2]) &&
                Character.isAlphabetic(bases[bases.size - 1])
        }

        // The halves of the word a break parted, each cut to its nearest hyphen segment
        // and normalised to the key the lists store.
        fun closedHalves(
            left: String,
            right: String,
        ): String = wordKey(lastSegment(left)) + wordKey(firstSegment(right))

        /**
         * Whether the last segment of [left] starts with a capital and [right] starts with
         * a capital followed by a small letter.
         */
        fun opensTitleCasedPair(
            left: String,
            right: String,
        ): Boolean {
            // An empty last segment, as for "-" or "", has no first character and is never
            // title-cased.
            val last = characterBases(lastSegment(left)).firstOrNull() ?: return false
            if (!Character.isAlphabetic(last) || !Character.isUpperCase(last)) return false
            val first = characterBases(right)
            return first.size >= 2 &&
                Character.isAlphabetic(first[0]) &&
                Character.isUpperCase(first[0]) &&
                Character.isAlphabetic(first[1]) &&
                Character.isLowerCase(first[1])
        }

        /**
         * Splits [token] into runs of word characters and files each run: a run with a
         * capital after its first character goes into [innerCapitals] as written, a run
         * with any capital into [capitalised], any other run into [smallLetters], the
         * last two lowercased.
         *
         * Iterated by grapheme, so a combining mark stays inside its run.
         */
        fun addWordRuns(
            token: String,
            innerCapitals: MutableSet<String>,
            capitalised: MutableSet<String>,
            smallLetters: MutableSet<String>,
        ) {
            val run = StringBuilder()
            var capitalInside = false
            var anyCapital = false

            fun flush() {
                if (run.isEmpty()) return
                val word = run.toString()
                if (capitalInside) innerCapitals += word
                // A run is filed in exactly one of capitalised or smallLetters, so
                // writesOnlyWithCapitals can tell a word never seen in lower case.
                if (anyCapital) capitalised += word.lowercase(Locale.ROOT) else smallLetters += word.lowercase(Locale.ROOT)
                run.setLength(0)
                capitalInside = false
                anyCapital = false
            }
            forEachCharacter(token) { base, start, end ->
                if (!isWordCharacter(base)) {
                    flush()
                    return@forEachCharacter
                }
                val capital = Character.isUpperCase(base)
                // A capital counts as inner only after the run has begun, so "Paris" is not filed
                // in innerCapitals but "iPhone" is.
                if (capital && run.isNotEmpty() && Character.isAlphabetic(base)) capitalInside = true
                if (capital) anyCapital = true
                run.appendRange(token, start, end)
            }
            flush()
        }
    }

    /**
     * Whether the hyphen of a line break between [left] and [right] belongs to the word
     * rather than to the line end.
     */
    fun keepsHyphen(
        left: String,
        right: String,
    ): Boolean {
        // A hyphen already inside the right half means the break falls within a hyphenated
        // compound, so the line-end hyphen is kept.
        if ('-' in right) return true
        // Closed-up order matters: a word the book writes unbroken wins over any compound match
        // below.
        if (wordKey(left) + wordKey(right) in words) return false
        if (hyphenKey(left) + "-" + hyphenKey(right) in compounds) return true
        val before = wordKey(lastSegment(left))
        val after = wordKey(right)
        val beforeBases = characterBases(before)
        val afterBases = characterBases(after)
        // With a hyphen already in the left half, the hyphen is dropped if the parted segment is a
        // known word, or for example "self-con" + "tained" lets "contained" decide.
        if ('-' in left) {
            if (writesWhatTheBreakParted(left, right)) return false
            // A short all-letter tail after a long all-letter head is a plain line break.
            return !(
                afterBases.size < COMPOUND_HALF_MIN_LETTERS &&
                    beforeBases.size >= COMPOUND_HALF_MIN_LETTERS &&
                    beforeBases.all { Character.isAlphabetic(it) } &&
                    afterBases.all { Character.isAlphabetic(it) }
            )
        }
        // Two long all-letter halves keep the hyphen only when both are words seen repeatedly.
        return beforeBases.size >= COMPOUND_HALF_MIN_LETTERS &&
            afterBases.size >= COMPOUND_HALF_MIN_LETTERS &&
            beforeBases.all { Character.isAlphabetic(it) } &&
            afterBases.all { Character.isAlphabetic(it) } &&
            before in repeatedWords &&
            after in repeatedWords
    }

    /** Whether the book writes [key] as an unbroken word. */
    fun writes(key: String): Boolean = key.isNotEmpty() && words.contains(key)

    /** The halves closed up are a word the book writes, or together they spell one of its compounds. */
    fun writesWhatTheBreakParted(
        left: String,
        right: String,
    ): Boolean =
        wordKey(lastSegment(left)) + wordKey(firstSegment(right)) in words ||
            hyphenKey(left) + hyphenKey(right) in compounds

    /** The compound itself is set with a hyphen somewhere (`reading-flow` in prose). */
    fun writesCompound(
        left: String,
        right: String,
    ): Boolean = hyphenKey(left) + "-" + hyphenKey(right) in compounds

    /** The halves closed up, case kept, are a word the book writes with an inner capital. */
    fun writesWithItsCapitals(
        left: String,
        right: String,
    ): Boolean = casedKey(lastSegment(left)) + casedKey(firstSegment(right)) in wordsWithInnerCapitals

    /** Whether [key] was only ever seen with a capital. */
    fun writesOnlyWithCapitals(key: String): Boolean = key in capitalisedWords && key !in smallLetterWords

    /** Collects a [HyphenVocabulary] from the text of a book's pages. */
    class Builder {
        private val joinPairs: MutableSet<Pair<String, String>> = LinkedHashSet()
        private val shippedJoinPairs: MutableSet<Pair<String, String>> = LinkedHashSet()
        private val plainWords: MutableSet<String> = LinkedHashSet()
        private val hyphenWords: MutableSet<String> = LinkedHashSet()
        private val wordsWithInnerCapitals: MutableSet<String> = LinkedHashSet()
        private val capitalisedWords: MutableSet<String> = LinkedHashSet()
        private val smallLetterWords: MutableSet<String> = LinkedHashSet()
        private val words: MutableSet<String> = LinkedHashSet()
        private val repeatedWords: MutableSet<String> = LinkedHashSet()
        private val compounds: MutableSet<String> = LinkedHashSet()

        // Whether the previous line ended in a broken word.
        private var afterBrokenWord = false

        fun addPageText(raw: String) {
            // Each marker joins the run before it to the run after it; the two keyed halves are
            // kept only when both survive normalisation, so a marker beside punctuation adds
            // nothing.
            for (m in HYPHEN_PAIR.findAll(raw)) {
                val pair = wordKey(m.groupValues[1]) to wordKey(m.groupValues[2])
                if (pair.first.isNotEmpty() && pair.second.isNotEmpty()) joinPairs += pair
            }
            for (m in SHIPPED_HYPHEN_PAIR.findAll(raw)) {
                val pair = shippedWordKey(m.groupValues[1]) to shippedWordKey(m.groupValues[2])
                if (pair.first.isNotEmpty() && pair.second.isNotEmpty()) shippedJoinPairs += pair
            }
            for (token in SHIPPED_WHITESPACE.split(raw)) {
                // Tokens holding a hyphen marker are a word split across lines, so neither half is
                // filed as a plain or hyphenated word here; their halves are already in the pair
                // sets.
                if (PdfiumHyphen.PAGE_TEXT_CHAR in token || PdfiumHyphen.CHAR_LIST_CHAR in token) continue
                if ('-' in token) {
                    hyphenWords += shippedHyphenKey(token)
                    continue
                }
                shippedWordKey(token).takeIf { it.isNotEmpty() }?.let { plainWords += it }
            }
            // The hyphen markers become a line-end hyphen before the text is read line by line.
            val lines =
                raw
                    .replace(PdfiumHyphen.PAGE_TEXT_CHAR.toString(), "-\n")
                    .replace(PdfiumHyphen.CHAR_LIST_CHAR.toString(), "-\n")
            addLines(LINE_BREAK.split(lines))
        }

        fun addLines(lines: List<String>) {
            for (line in lines) {
                var opensLine = true
                var endsBroken = false
                for (token in WHITESPACE.split(line)) {
                    if (token.isEmpty()) continue
                    val units = units(token)
                    for ((position, unit) in units.withIndex()) {
                        // Only the token's last unit can be a broken head, and only when it still
                        // ends in a hyphen; for example "well-" at line end.
                        val isBrokenHead = position == units.size - 1 && unit.endsWith('-')
                        // Only the very first unit of a line can continue the word broken on the
                        // previous line.
                        val isBrokenTail = afterBrokenWord && opensLine && position == 0
                        val trimmed = unit.trim('-')
                        // Reassigned for every unit, so only the last unit of the line's last
                        // token decides whether the line ends broken.
                        endsBroken = isBrokenHead
                        if (trimmed.isEmpty()) continue
                        // Halves of a broken word are not full words, so they must not enter the
                        // capitalisation lists or the word set; doing so would make fragments look
                        // like words the book writes.
                        if (!isBrokenHead && !isBrokenTail) {
                            for (segment in trimmed.split('-')) {
                                addWordRuns(segment, wordsWithInnerCapitals, capitalisedWords, smallLetterWords)
                            }
                        }
                        // Compounds are recorded even when they are a broken head or tail, since
                        // the hyphen inside the trimmed unit was set by the text, not by the line
                        // end.
                        if ('-' in trimmed) {
                            hyphenKey(trimmed).takeIf { it.isNotEmpty() }?.let { compounds += it }
                            continue
                        }
                        if (!isBrokenHead && !isBrokenTail) {
                            val key = wordKey(trimmed)
                            // Set.add returns false on the second sighting, so a key lands in
                            // repeatedWords from its second occurrence on.
                            if (key.isNotEmpty() && !words.add(key)) repeatedWords += key
                        }
                    }
                    opensLine = false
                    // A token with no units, such as pure punctuation, clears the flag so a hyphen
                    // earlier on the line does not mark the line as broken.
                    if (units.isEmpty()) endsBroken = false
                }
                // A line that ends on a hyphenated unit carries over, so the first unit of the
                // next line is read as the tail of that broken word; a line that ends on a
                // whitespace-only or empty token resets this.
                afterBrokenWord = endsBroken
            }
        }

        /**
         * The copy carries afterBrokenWord too, so continuing either builder with the next page
         * treats a broken word at the page end the same way.
         */
        fun copy(): Builder =
            Builder().also { copy ->
                copy.joinPairs.addAll(joinPairs)
                copy.shippedJoinPairs.addAll(shippedJoinPairs)
                copy.plainWords.addAll(plainWords)
                copy.hyphenWords.addAll(hyphenWords)
                copy.wordsWithInnerCapitals.addAll(wordsWithInnerCapitals)
                copy.capitalisedWords.addAll(capitalisedWords)
                copy.smallLetterWords.addAll(smallLetterWords)
                copy.words.addAll(words)
                copy.repeatedWords.addAll(repeatedWords)
                copy.compounds.addAll(compounds)
                copy.afterBrokenWord = afterBrokenWord
            }

        /**
         * The builder's own sets are handed over without copying, so adding pages after build
         * changes the built vocabulary as well.
         */
        fun build(): HyphenVocabulary =
            HyphenVocabulary(
                joinPairs,
                plainWords,
                hyphenWords,
                wordsWithInnerCapitals,
                capitalisedWords,
                smallLetterWords,
                words,
                repeatedWords,
                compounds,
                shippedJoinPairs,
            )
    }
}
