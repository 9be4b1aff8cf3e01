package com.bradania.desktop.cite

import com.bradania.mendeley.reading.InTextCitation
import java.text.Normalizer

/**
 * Finds citation markers in text: numeric mentions, bracketed labels and author-year citations.
 */
object CitationMarkers {

    /**
     * `\uFFFE` and `\u0002`. They are removed before matching, and offsets are mapped back onto
     * the raw text.
     */
    private val SOFT_BREAKS = charArrayOf('\uFFFE', '\u0002')

    /** Combining marks and the like, for accent-insensitive name comparison. */
    private val MARKS = "\\p{M}+".toRegex()

    /** Runs of whitespace, collapsed for display. */
    private val SPACES = "\\s+".toRegex()

    /**
     * Abbreviated systems write `[Smi05]`, `[Bai+08]`. The label must contain digits, which is
     * what separates it from running English: `[Wilson]` is not a reference.
     */
    private const val LABEL = "[A-Za-z][A-Za-z+\\-]{0,8}\\d{2}[a-z]?"
    private val LABELS = "\\[($LABEL(?:\\s*[,;]\\s*$LABEL)*)]".toRegex()

    /** A capitalised name that contains at least one lowercase letter. */
    private const val NAME = "\\p{Lu}[\\p{L}\\p{M}'’\\-]*\\p{Ll}[\\p{L}\\p{M}'’\\-]*"

    /** One or more years from 1800 to 2099, each with an optional letter suffix, separated by commas. */
    private const val YEARS = "(?:1[89]|20)\\d{2}[a-z]?(?:\\s*,\\s*(?:1[89]|20)\\d{2}[a-z]?)*"

    private val YEAR = "(?:1[89]|20)\\d{2}[a-z]?".toRegex()
    private val ET_AL = "\\bet\\s+al\\b".toRegex()

    /**
     * `Smith & Jones, 2024`, `Smith et al. (2019)`, `Smith, Jones and Brown 2020`.
     *
     * The name and its years are separated by a comma, an opening bracket or whitespace.
     */
    private val AUTHOR_YEAR = (
        "(?<![\\p{L}\\p{M}])" +
            "($NAME)" +
            "(?:\\s+et\\s+al\\.?" +
            "|(?:\\s*,\\s+$NAME){1,4}\\s*,?\\s+(?:and|&)\\s+$NAME" +
            "|\\s+(?:and|&)\\s+((?:\\p{L}{1,4}\\s+){0,2}$NAME))?" +
            "(?:'s|’s)?" +
            "(?:\\s*,\\s*|\\s*[(\\[]\\s*|\\s+)" +
            "($YEARS)" +
            // A year must not run on into further digits.
            "(?![0-9])"
        ).toRegex()

    fun find(text: String): List<CitationMarker> {
        // Shorter text cannot hold a label or an author-year citation.
        if (text.length < 3) {
            return emptyList()
        }
        val clean = Cleaned(text)
        val out = mutableListOf<CitationMarker>()

        // Numeric mentions come from InTextCitation.
        for (m in InTextCitation.mentions(clean.text)) {
            out += clean.marker(m.range, m.numbers.map { CiteKey.Number(it) })
        }
        for (m in LABELS.findAll(clean.text)) {
            // Splitting on both separators turns "[Smi05; Bai+08]" into two labels.
            val labels = m.groupValues[1].split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }
            out += clean.marker(m.range, labels.map { CiteKey.Label(it) })
        }
        for (m in AUTHOR_YEAR.findAll(clean.text)) {
            val surname = m.groupValues[1]
            // The companion group may carry up to two short leading words, as in "van der Berg";
            // the last space-separated word is kept as the name.
            val companion = m.groupValues[2].takeIf { it.isNotEmpty() }?.split(' ')?.last()
            val etAl = ET_AL.containsMatchIn(m.value)
            // Group 3 holds the whole year list, so "Smith 2019a, 2020" gives two keys, 2019a and
            // 2020, sharing one range.
            val years = YEAR.findAll(m.groupValues[3]).map { it.value }.toList()
            if (years.isEmpty()) {
                continue
            }
            // Take in a following closing bracket when the match itself opened one.
            var end = m.range.last
            // getOrNull keeps this safe when the match ends the text. The bracket check runs on
            // the whole match, so a bracket anywhere in it, such as after et al., qualifies.
            if (clean.text.getOrNull(end + 1).let { it == ')' || it == ']' } &&
                m.value.any { it == '(' || it == '[' }
            ) {
                end++
            }
            out += clean.marker(m.range.first..end, years.map { CiteKey.AuthorYear(surname, companion, etAl, it) })
        }
        // The three passes run independently, so markers from different systems may overlap;
        // sorting orders them by start only.
        return out.sortedBy { it.range.first }
    }

    /**
     * Lowercases and strips accents for name comparison. Also folds the typographic apostrophe and
     * letters that NFD leaves intact (`ø`, `ß`, `æ`, `ł`, `đ`).
     */
    fun fold(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFD)
        .replace(MARKS, "")
        .lowercase()
        .replace('’', '\'')
        .replace("ø", "o")
        .replace("ß", "ss")
        .replace("æ", "ae")
        .replace("ł", "l")
        .replace("đ", "d")

    /**
     * Matching runs on a copy from which [SOFT_BREAKS] are removed, with every position mapped
     * back onto the raw text. Without soft breaks the raw text is used as is and no map is
     * allocated.
     */
    private class Cleaned(raw: String) {
        private val map: IntArray?
        val text: String

        init {
            if (raw.none { it in SOFT_BREAKS }) {
                map = null
                text = raw
            } else {
                val kept = IntArray(raw.length)
                val out = StringBuilder(raw.length)
                raw.forEachIndexed { i, c ->
                    if (c !in SOFT_BREAKS) {
                        // Only the first out.length slots are filled; the rest stay zero but are
                        // never read, since matches index the clean text only.
                        kept[out.length] = i
                        out.append(c)
                    }
                }
                map = kept
                text = out.toString()
            }
        }

        fun marker(range: IntRange, keys: List<CiteKey>): CitationMarker {
            // Positions are looked up in the clean copy, so a range between two kept characters
            // spans any soft breaks removed there; the end maps to the last kept character, not
            // past it.
            val rawRange = map?.let { it[range.first]..it[range.last] } ?: range
            // The display text is cut from the clean copy, so it never contains soft breaks even
            // though the range points into the raw text.
            val raw = text.substring(range.first, range.last + 1)
            return CitationMarker(rawRange, raw.replace(SPACES, " "), keys)
        }
    }
}
