/*
 * Provides the text helpers used when formatting citations: whitespace splitting, string cleaning,
 * script detection, title casing, ordinals and page-range shortening. The private `words` splitter
 * feeds both `identifier` and `clean`. `titleCase` cuts the input at punctuation tags, decides per
 * word using `stopWords` and `capitalized`, then rejoins the words with the same tags. `pageRange`
 * formats each comma-separated part through `rangeRegex` and then either `minimize` or the Chicago
 * divisor loop. The object holds only immutable sets and regexes, so the calls can run in any
 * order.
 */
package com.bradania.mendeley.cite.styles

import java.util.Locale

/**
 * Text helpers for citation formatting: word splitting, cleaning, title casing, ordinals
 * and page-range shortening. The Romanesque test works on Unicode code points rather than
 * UTF-16 code units.
 */
internal object CiteText {

    /** Compared against the lowercased form of each word. */
    val stopWords = setOf(
        "about", "above", "across", "afore", "after", "against", "al",
        "along", "alongside", "amid", "amidst", "among", "amongst",
        "anenst", "apropos", "apud", "around", "as", "aside", "astride",
        "at", "athwart", "atop", "barring", "before", "behind", "below",
        "beneath", "beside", "besides", "between", "beyond", "but", "by",
        "circa", "despite", "down", "during", "et", "except",
        "for", "forenenst", "from", "given", "in", "inside", "into",
        "lest", "like", "modulo", "near", "next", "notwithstanding",
        "of", "off", "on", "onto", "out", "over", "per", "plus", "pro",
        "qua", "sans", "since", "than", "through", "thru", "throughout",
        "thruout", "till", "to", "toward", "towards", "under",
        "underneath", "until", "unto", "up", "upon", "versus", "vs.",
        "v.", "vs", "v", "via", "vis-à-vis", "with", "within",
        "without", "or", "yet", "so", "and", "nor",
        // articles
        "a", "an", "the",
        // name particles
        "de", "d'", "von", "van",
        // circa abbreviations
        "c", "ca",
    )

    /**
     * Punctuation at which `titleCase` cuts segments; each one is put back after its segment, and
     * '!', '?' and ':' also make the next word capitalized.
     */
    private val tagChars = setOf(
        '\u2018', '\u2019', '\u201C', '\u201D', '"', '\'', '-', '\u2013', '\u2014',
        '/', '.', ',', ';', '?', '!', ':', '[', ']', '(', ')',
    )

    fun trim(s: String): String = s.trim()

    /** Splits on whitespace (including NEL), dropping empty words. */
    private fun words(s: String): List<String> {
        val out = ArrayList<String>()
        val current = StringBuilder()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c.isWhitespace() || c == '\u0085') { // Character.isWhitespace lacks NEL
                if (current.isNotEmpty()) {
                    out.add(current.toString())
                    current.setLength(0)
                }
            } else {
                current.append(c)
            }
            i++
        }
        // Flushes the last word, since no trailing whitespace arrives to close it.
        if (current.isNotEmpty()) out.add(current.toString())
        return out
    }

    /**
     * Removes all whitespace, so " 10.1 /x " gives "10.1/x"; null or whitespace-only input gives
     * null.
     */
    fun identifier(s: String?): String? =
        s?.let { words(it).joinToString("") }?.ifEmpty { null }

    /**
     * Collapses whitespace runs to single spaces and trims the ends, then turns an apostrophe that
     * follows a letter into U+2019: "O'Brien" becomes "O’Brien", while a leading "'quote" keeps
     * its straight apostrophe.
     */
    fun clean(s: String?): String? {
        val collapsed = s?.let { words(it).joinToString(" ") }?.ifEmpty { null } ?: return null
        // Skips the rebuild when there is no straight apostrophe to convert.
        if (!collapsed.contains('\'')) return collapsed
        val out = StringBuilder(collapsed.length)
        var previous: Char? = null
        for (c in collapsed) {
            if (c == '\'' && previous != null && previous.isLetter()) out.append('\u2019')
            else out.append(c)
            previous = c
        }
        return out.toString()
    }

    /** True when the scalar belongs to a Romanesque writing system. */
    fun isRomanesque(scalar: Int): Boolean =
        scalar == 0x2D ||                       // dash
            scalar in 0x30..0x39 ||             // 0-9
            scalar in 0x41..0x5A ||             // A-Z
            scalar in 0x61..0x7A ||             // a-z
            scalar in 0x0E01..0x0E5B ||         // Thai
            scalar in 0x00C0..0x017F ||         // Latin-1 Supplement and Latin Extended-A
            scalar in 0x0370..0x03FF ||         // Greek
            scalar in 0x0400..0x052F ||         // Cyrillic
            scalar in 0x0590..0x05D4 ||         // Hebrew
            scalar in 0x05D6..0x05FF ||         // Hebrew
            scalar in 0x1F00..0x1FFF ||         // Greek Extended
            scalar in 0x0600..0x06FF ||         // Arabic
            scalar == 0x200C ||                 // ZWNJ
            scalar == 0x200D ||                 // ZWJ
            scalar == 0x200E ||                 // LRM
            scalar in 0x218..0x21B ||           // Latin Extended scalars
            scalar in 0x202A..0x202E            // bidi embedding controls

    /**
     * Steps by code point, so a surrogate pair is tested as one scalar; it returns at the first
     * match, and an empty string gives false.
     */
    fun hasRomanesque(s: String): Boolean {
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            if (isRomanesque(cp)) return true
            i += Character.charCount(cp)
        }
        return false
    }

    /**
     * Excludes the dash and digits that `isRomanesque` accepts, so "-12" and "3b" give false while
     * "Été" gives true.
     */
    fun startsWithLetterLikeLatin(s: String): Boolean {
        if (s.isEmpty()) return false
        val first = s.codePointAt(0)
        return first != 0x2D && first !in 0x30..0x39 && isRomanesque(first)
    }

    /**
     * Example: "war and peace: a study" is cut into ["war and peace", " a study"] with tags [':'].
     */
    fun titleCase(s: String): String {
        val segments = ArrayList<String>()
        val tags = ArrayList<Char>()
        val current = StringBuilder()
        for (c in s) {
            if (c in tagChars) {
                segments.add(current.toString()); tags.add(c); current.setLength(0)
            } else current.append(c)
        }
        segments.add(current.toString())

        var isFirst = true
        var afterPunct = false
        var lastWord: Pair<Int, Int>? = null
        // Splits on single spaces, so a leading space gives an empty first word that is skipped
        // below, and joinToString(" ") restores the original spacing.
        val words = segments.map { it.split(" ").toMutableList() }

        for (index in segments.indices) {
            if (index > 0 && tags[index - 1] in setOf('!', '?', ':')) afterPunct = true
            // Only the first segment records the tag after it, which lets its last word be
            // capitalized before a hyphen.
            val followingTag = if (index == 0 && tags.isNotEmpty()) tags[0] else null
            // A blank segment is skipped without clearing `afterPunct`, so the flag carries over
            // to the next non-blank segment.
            if (trim(segments[index]).isEmpty()) continue

            for (w in words[index].indices) {
                val word = words[index][w]
                if (word.isEmpty()) continue
                val lower = word.lowercase()
                // Traced on the example above: "war" and "peace" are capitalized as multi-letter
                // non-stop words, "and" is not, and "a" is capitalized because ':' came before it,
                // giving "War and Peace: A Study".
                var capitalize = when {
                    word.length > 1 && lower !in stopWords -> true
                    w == words[index].size - 1 && followingTag == '-' -> true
                    isFirst || afterPunct -> true
                    else -> false
                }
                // Only all-lowercase words are changed, so "NASA" and "iPhone" keep their casing.
                if (capitalize && word == lower) words[index][w] = capitalized(word)
                afterPunct = false
                isFirst = false
                lastWord = index to w
            }
        }

        // A multi-letter stop word at the end is capitalized anyway, so "things to think about"
        // ends in "About".
        lastWord?.let { (s2, w) ->
            val word = words[s2][w]
            if (word.length > 1 && word.lowercase() in stopWords && word == word.lowercase()) {
                words[s2][w] = capitalized(word)
            }
        }

        // There is one fewer tag than segments, so each segment except the last is followed by its
        // tag.
        return buildString {
            for (index in segments.indices) {
                append(words[index].joinToString(" "))
                if (index < tags.size) append(tags[index])
            }
        }
    }

    /** Uppercases the first character; a lone Greek-block letter is left as is. */
    fun capitalized(word: String): String {
        if (word.isEmpty()) return word
        if (word.length == 1 && word[0].code in 0x370 until 0x400) return word
        // Uses Locale.ROOT so the result does not depend on the device locale.
        return word[0].toString().uppercase(Locale.ROOT) + word.substring(1)
    }

    /** Capitalizes the first character when the string is all lowercase. */
    fun capitalizeFirst(s: String): String =
        if (s != s.lowercase()) s else capitalized(s)

    fun ordinal(s: String): String {
        // Non-integer input comes back unchanged; the output is rebuilt from the parsed number, so
        // "007" gives "7th".
        val n = s.toLongOrNull() ?: return s
        val suffix = when {
            // Checked before the last-digit rules so that 112 gives "112th", while 21 gives
            // "21st".
            n % 100 in 11L..13L -> "th"
            n % 10 == 1L -> "st"
            n % 10 == 2L -> "nd"
            n % 10 == 3L -> "rd"
            else -> "th"
        }
        return "$n$suffix"
    }

    /** True when the trimmed string is digits, optionally wrapped in letters. */
    fun isNumeric(s: String): Boolean {
        val trimmed = trim(s)
        if (trimmed.isEmpty()) return false
        // Letters are allowed only at the ends: "12a" and "A1" match, but "1-2" does not.
        return numeric.containsMatchIn(trimmed)
    }

    private val numeric = Regex("^[A-Za-z]*[0-9]+[A-Za-z]*$")

    enum class PageRangeFormat { EXPANDED, MINIMAL, MINIMAL_TWO, CHICAGO16 }

    /**
     * Each comma-separated part is formatted on its own and rejoined with ", ".
     */
    fun pageRange(page: String, format: PageRangeFormat, delimiter: String = "\u2013"): String =
        page.split(",").joinToString(", ") { rangePart(trim(it), format, delimiter) }

    /**
     * Captures an optional letter prefix and the digits on each side of a dash run, as in
     * "S12-S19".
     */
    private val rangeRegex = Regex("^([a-zA-Z]*)([0-9]+)\\s*[-\u2013\u2014]+\\s*([a-zA-Z]*)([0-9]+)$")

    private fun rangePart(page: String, format: PageRangeFormat, delimiter: String): String {
        val match = rangeRegex.find(page) ?: return page.replace("-", delimiter)
        val prefix1 = match.groupValues[1]
        val begin = match.groupValues[2]
        val prefix2 = match.groupValues[3]
        var end = match.groupValues[4]

        // Differing prefixes leave the part unformatted, but an empty second prefix is accepted.
        if (prefix2.isNotEmpty() && prefix1 != prefix2) return page.replace("-", delimiter)
        // Fills a short end from the start of begin: "321-8" gives end "328", and "1496-504" gives
        // "1504".
        if (end.length < begin.length) end = begin.take(begin.length - end.length) + end

        val b = begin.toLongOrNull(); val e = end.toLongOrNull()
        // Ranges that do not rise, such as "50-40" or "12-12", only have their hyphens replaced.
        val formattable = b != null && e != null && b < e
        if (!formattable) return page.replace("-", delimiter)

        when (format) {
            PageRangeFormat.EXPANDED -> Unit
            PageRangeFormat.MINIMAL -> end = minimize(begin, end, 0)
            PageRangeFormat.MINIMAL_TWO -> end = minimize(begin, end, 2)
            PageRangeFormat.CHICAGO16 -> {
                // Chicago 16 leaves ranges starting at or below 100 or on a multiple of 100 full;
                // otherwise 321-328 becomes 321-28 and 1496-1504 becomes 1496-504.
                if (b!! > 100L && b % 100 != 0L) {
                    // The loop tries divisors 100, 1000 and so on while fewer than the end's digit
                    // count, and cuts at the first one where begin and end share the higher
                    // digits; if none match, as with 1496-2504, the end stays in full.
                    val digits = e!!.toString().length
                    var divisor = 100L
                    for (i in 2 until maxOf(digits, 2)) {
                        if (b / divisor == e / divisor) { end = (e % divisor).toString(); break }
                        divisor *= 10
                    }
                }
            }
        }

        // The end's letter prefix is kept only for EXPANDED: "S12-S19" gives "S12–S19", but under
        // MINIMAL it gives "S12–9".
        return prefix1 + begin + delimiter + (if (format == PageRangeFormat.EXPANDED) prefix2 else "") + end
    }

    /**
     * Drops leading digits shared with begin while more than `keep` digits remain. For 321 and 328
     * with keep 2, one digit is dropped, giving "28"; with keep 0 it stops at the differing digit,
     * giving "8". Because b < e, at least one digit always differs, so the result is never empty.
     */
    private fun minimize(begin: String, end: String, keep: Int): String {
        if (begin.length != end.length) return end
        var dropped = 0
        var i = 0
        while (i < begin.length && begin[i] == end[i] && end.length - dropped > keep) {
            dropped++; i++
        }
        return end.substring(dropped)
    }

    /**
     * A hyphen, en dash, comma or ampersand anywhere counts as plural, as in "12-15" or "3 & 7".
     */
    fun isPlural(page: String): Boolean =
        page.contains("-") || page.contains("\u2013") || page.contains(",") || page.contains("&")
}
