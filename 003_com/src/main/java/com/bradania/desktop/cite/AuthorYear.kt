package com.bradania.desktop.cite

import java.util.Locale

/**
 * Helpers shared by the matchers that read an entry the way a human would: take the first
 * author's surname, take the set of words that are plausibly names, take the year.
 */
internal object AuthorYear {

    /** Lowercase particles and connectors that may sit between capitalised name words. */
    private val PARTICLES = setOf(
        "van", "von", "de", "del", "della", "der", "den", "di", "du", "da", "dos",
        "la", "le", "ten", "ter", "al", "el", "bin", "ibn", "and", "et", "jr",
    )

    /**
     * Where the first author ends: a comma, an "and"/"&", a year, a full stop after a word of three
     * or more letters, or an opening paren. In a corrupted entry any of these can appear early, so
     * the cut is only known to lie *inside* the author region.
     */
    private val REGION_END = Regex(",|\\s(?:and|&)\\s|(?<![0-9])(?:1[89]|20)\\d{2}|(?<=\\p{L}{3})\\.\\s|\\(")

    /**
     * Strips one leading list marker such as "[12]", "(3)", "4." or "5)" along with the spaces
     * after it.
     */
    private val MARKER = Regex("""^(\[[^\]\s]{1,12}]|\(\d{1,3}\)|\d{1,3}[.)])\s*""")

    private val WORD = Regex("[\\p{L}\\p{M}'’\\-]+")

    private val YEAR_ANY = Regex("""(?<![0-9])(?:1[89]|20)\d{2}""")

    /**
     * The entry's leading marker stripped, then everything up to the first region end, capped at
     * 80 characters.
     */
    fun firstAuthor(entry: String): String {
        val body = entry.replace(MARKER, "")
        // With no region end, the cut falls at the entry's end and the 80-character cap still
        // applies.
        val end = REGION_END.find(body)?.range?.first ?: body.length
        return body.substring(0, minOf(end, 80))
    }

    /** The author region: everything before the first year, capped at 600 characters. */
    fun authors(entry: String): String {
        // The year needs no digit before it, so in "ISBN 1999x" the "1999" still ends the region.
        val end = YEAR_ANY.find(entry)?.range?.first ?: entry.length
        return entry.substring(0, end.coerceAtMost(600))
    }

    /**
     * The first author reads like a name: one to seven words, the first capitalised, and every
     * other word either capitalised or a known particle.
     */
    fun opensWithAuthor(entry: String): Boolean {
        val words = WORD.findAll(firstAuthor(entry)).map { it.value }.toList()
        // Eight or more words reads as prose rather than a name.
        if (words.isEmpty() || words.size > 7) return false
        // WORD matches only non-empty runs, so first() is safe on every word.
        if (!words.first().first().isUpperCase()) return false
        return words.all { word ->
            word.first().isUpperCase() || word.lowercase(Locale.ROOT) in PARTICLES
        }
    }

    /** Every word of [region] as a set of folded names, for "does this region mention that author". */
    fun names(region: String): Set<String> =
        WORD.findAll(CitationMarkers.fold(region)).map { it.value }.toSet()

    /**
     * The year as a standalone token — not preceded by a digit, not followed by a digit or a
     * lowercase letter.
     */
    fun hasYear(entry: String, year: String): Boolean =
        Regex("""(?<![0-9])${Regex.escape(year)}(?![0-9a-z])""").containsMatchIn(entry)
}
