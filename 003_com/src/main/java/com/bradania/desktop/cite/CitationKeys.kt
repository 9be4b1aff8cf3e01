package com.bradania.desktop.cite

import com.bradania.desktop.workspace.OpenPaper
import java.text.Normalizer

/**
 * Citation keys made from a paper's record: the library's own key when it declares one,
 * otherwise first author's surname, year and first significant title word ("devlin2019bert").
 * A local paper, which has only a title, gets the title word alone.
 */
object CitationKeys {

    private val STOP_WORDS = setOf(
        "a", "an", "the", "on", "of", "in", "for", "and", "to", "with", "at", "by", "from", "is", "are",
    )

    /** Fallback for a record with nothing usable in it. */
    private const val FALLBACK = "paper"

    fun keyFor(paper: OpenPaper): String = keyFor(BibRecord.of(paper))

    fun keyFor(record: BibRecord): String {
        record.libraryCitationKey?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val word = words(record.title).firstOrNull { it !in STOP_WORDS }.orEmpty()
        if (record.local) return word.ifEmpty { FALLBACK }
        val surname = words(record.authors.firstOrNull()?.family.orEmpty()).joinToString("")
        val key = surname + (record.year?.toString().orEmpty()) + word
        return key.ifEmpty { FALLBACK }
    }

    /** The paper's key in the remembered form. */
    fun cite(paper: OpenPaper): String = CitationKeyForm.current.wrap(keyFor(paper))

    /** The paper's key with a page [locator] ("p. 4"), in [form]. */
    fun sourceLine(paper: OpenPaper, locator: String?, form: CitationKeyForm = CitationKeyForm.current): String =
        form.wrap(keyFor(paper), locator)

    /** Lower-case ASCII words of [text], accents dropped. */
    private fun words(text: String): List<String> =
        Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase()
            .split(Regex("[^a-z0-9]+"))
            .filter { it.isNotEmpty() }
}
