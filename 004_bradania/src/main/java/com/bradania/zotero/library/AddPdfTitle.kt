/*
 * Decides which title a newly added PDF starts with. prefill asks isUnusable whether the extracted
 * title is blank, equals the filename as an upload would send it, or equals a generic placeholder
 * such as document.pdf. Only then does it read a title off the filename through fromFilename, and
 * it falls back to the tidied extracted title when that is empty. Every comparison goes through
 * tidy, so whitespace differences never matter, and canRegister applies the same tidy test to an
 * edited title.
 */
package com.bradania.zotero.library


/**
 * Picks the title to pre-fill when a PDF is added: the extracted title when it looks like the
 * document's own words, otherwise a title read off the PDF's filename.
 */
object AddPdfTitle {
    /**
     * Generic names that never count as a real title. The sanitised filename is added per call;
     * each is matched both with and without its extension.
     */
    private val placeholders =
        listOf(
            "import",
            "document",
        )

    /**
     * The pre-filled field value: the filename when the extracted title looks untrustworthy, the
     * extracted title otherwise, the tidied [createdTitle] when the filename yields nothing.
     */
    fun prefill(
        createdTitle: String,
        sourceName: String,
    ): String {
        // A usable extracted title is returned as given, not tidied, so its own spacing survives.
        if (!isUnusable(createdTitle, sourceName)) return createdTitle
        val fromName = fromFilename(sourceName)
        // An empty result from the filename falls back to the tidied extracted title, even though
        // that title was judged unusable.
        return if (fromName.isEmpty()) tidy(createdTitle) else fromName
    }

    /**
     * True when [createdTitle] is very likely not the document's own words: nothing usable came
     * back, or it is just the file's name or a generic placeholder.
     */
    fun isUnusable(
        createdTitle: String,
        sourceName: String,
    ): Boolean {
        val title = tidy(createdTitle)
        if (title.isEmpty()) return true
        // Example: a source name of `Paper "A".pdf` is sent as `Paper A.pdf`, whose stem `Paper A`
        // rejects an extracted title of "paper a" because the match ignores case.
        val sent = asciiPdfFilename(sourceName)
        // The filename as [asciiPdfFilename] renders it is compared alongside each
        // placeholder with ".pdf" appended, and every candidate is also tried without its
        // extension, so "document.pdf" and "document" both reject.
        return (listOf(sent) + placeholders.map { "$it.pdf" })
            .flatMap { listOf(it, stem(it)) }
            .any { tidy(it).equals(title, ignoreCase = true) }
    }

    /**
     * A title read off the PDF's own name: any path prefix is dropped, the extension is
     * stripped and whitespace is collapsed. Falls back to the whole base name when the stem is
     * empty.
     */
    fun fromFilename(name: String): String {
        // Both separators are stripped so names from either path style reduce to the bare file
        // name.
        val base = name.substringAfterLast('/').substringAfterLast('\\')
        // Example: "docs/My  Paper.final.pdf" gives the base "My  Paper.final.pdf" and the stem
        // "My  Paper.final", which tidies to "My Paper.final"; only the last extension is removed.
        val stemmed = tidy(stem(base))
        return stemmed.ifEmpty { tidy(base) }
    }

    /** True when the title is not blank. */
    fun canRegister(title: String): Boolean = tidy(title).isNotEmpty()

    /**
     * Everything from the last dot on is cut, so "a.b.pdf" stems to "a.b", and a name without a
     * dot is returned whole.
     */
    private fun stem(name: String): String {
        val dot = name.lastIndexOf('.')
        // A dot at index 0 is kept, so a hidden-style name such as ".pdf" stems to itself rather
        // than to an empty string.
        return if (dot > 0) name.substring(0, dot) else name
    }

    /** The PDF's name as an upload sends it: printable ASCII without quotes, ending in `.pdf`. */
    private fun asciiPdfFilename(name: String): String {
        // If nothing printable remains, "import" is used as the name.
        val safe = name.filter { it in ' '..'~' && it != '"' }.ifBlank { "import" }
        // The suffix check ignores case, so "X.PDF" keeps its own extension rather than gaining a
        // second ".pdf".
        return if (safe.endsWith(".pdf", ignoreCase = true)) safe else "$safe.pdf"
    }

    /** Whitespace runs → single spaces, with leading and trailing whitespace dropped. */
    private fun tidy(raw: String): String =
        raw
            .split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .joinToString(" ")
}
