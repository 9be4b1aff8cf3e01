/*
 * Builds a citation key from the author family name, year and first significant title word, each
 * reduced to lowercase ASCII letters and digits.
 */
package com.bradania.zotero.export

import java.text.Normalizer

object CiteKey {
    private val STOP_WORDS = setOf(
        "the", "a", "an", "of", "on", "in", "for", "and", "with",
        "from", "toward", "towards", "about", "into"
    )

    /** First author family + year + first significant title word. */
    fun make(item: CslItem): String {
        val author = item.firstAuthorFamily?.ascii() ?: "anon"
        val year = item.year?.toString() ?: "nd"
        // Müller, 2020, "On the Theory of Heat" gives muller2020theory; a word counts only if its
        // ascii form exceeds three characters and is no stop word.
        val firstWord = item.title
            .split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.isNotEmpty() }
            .map { it.ascii() }
            .firstOrNull { it.length > 3 && it !in STOP_WORDS }
            .orEmpty()
        return author + year + firstWord
    }

    private val MARKS = Regex("\\p{M}+")

    private fun String.ascii(): String = Normalizer
        .normalize(this, Normalizer.Form.NFD)
        .replace(MARKS, "")
        .filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' }
        .lowercase()
}
