package com.bradania.mendeley.cite.styles

/**
 * Skips empty values while building a delimited entry, so optional fields can be
 * added unconditionally and absent metadata simply omits itself.
 */
internal class CiteGroup {
    private val pieces = ArrayList<StyledText>()

    fun add(s: String?, italic: Boolean = false, bold: Boolean = false) {
        // Only null and "" are dropped; whitespace-only strings are kept as pieces.
        if (s.isNullOrEmpty()) return
        pieces.add(StyledText(s, italic = italic, bold = bold))
    }

    fun add(t: StyledText?) {
        if (t == null || t.isEmpty()) return
        pieces.add(t)
    }

    val isEmpty: Boolean get() = pieces.isEmpty()

    fun joined(delimiter: String, punctuationInQuote: Boolean = true): StyledText {
        val b = CiteBuilder(punctuationInQuote)
        pieces.forEachIndexed { i, p ->
            if (i > 0) b.add(delimiter)
            b.add(p)
        }
        return b.text
    }
}
