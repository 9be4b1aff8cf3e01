package com.bradania.mendeley.export

import com.bradania.mendeley.cite.styles.CitationQuote
import com.bradania.mendeley.cite.styles.StyledText

/**
 * Serialisers for the formatted copy modes.
 */
object CopyFormats {

    // -- Markdown (GFM) ----------------------------------------------------------------------

    /**
     * GFM: italics, bold and superscript as their markers, and an inline link around the in-text
     * citation.
     */
    fun markdown(parts: CitationQuote.Parts, link: String?): String {
        // Only the lead has its whitespace runs folded to single spaces.
        val lead = markdown(parts.lead, foldSpaces = true)
        // The tail keeps its whitespace as given; only the lead is folded.
        val tail = markdown(parts.tail)
        // Without a link, or with no citation to wrap, the citation is pasted as plain text.
        return if (link.isNullOrEmpty() || parts.citation.isEmpty()) {
            lead + markdown(parts.citation) + tail
        } else {
            // The link is inserted unescaped, so a ')' inside it would end the link target early.
            lead + "[" + markdown(parts.citation) + "](" + link + ")" + tail
        }
    }

    /**
     * GFM for one styled string. Emphasis markers hug the words, so whitespace on a run stays outside
     * them.
     */
    fun markdown(text: StyledText, foldSpaces: Boolean = false): String = buildString {
        text.runs.forEach { run ->
            // Fold whitespace first so the trimmed core matches what is pasted.
            val folded = if (foldSpaces) run.text.replace(WHITESPACE, " ") else run.text
            // Only horizontal space is trimmed, so a run ending in a newline keeps it inside the
            // markers unless foldSpaces turned it into a space.
            val core = folded.trim(::isHorizontalSpace)
            if (core.isEmpty() || !(run.italic || run.bold || run.superscript)) {
                // Blank or unstyled runs are only escaped.
                append(markdownEscape(folded))
                return@forEach
            }
            // Leading and trailing spaces stay outside the markers.
            append(folded.takeWhile { it == ' ' })
            var marked = markdownEscape(core)
            if (run.superscript) {
                // Markdown has no superscript syntax; raw HTML passes through GFM.
                marked = "<sup>$marked</sup>"
            }
            // Order gives nesting: bold italic superscript reads as *<b>**<sup>x</sup>**</b>*,
            // italic outermost.
            if (run.bold) marked = "**$marked**"
            if (run.italic) marked = "*$marked*"
            append(marked)
            append(folded.takeLastWhile { it == ' ' })
        }
    }

    /**
     * '<' is included so text like <sup> in a quote is not taken as raw HTML.
     */
    private val MARKDOWN_SPECIAL: Set<Char> = setOf('\\', '`', '*', '_', '[', ']', '<', '$', '~', '#')

    /** Backslash-escapes every character Markdown could read as markup. */
    fun markdownEscape(s: String): String {
        // Eight spare characters cover a few escapes before the builder grows.
        val out = StringBuilder(s.length + 8)
        for (ch in s) {
            if (ch in MARKDOWN_SPECIAL) out.append('\\')
            out.append(ch)
        }
        return out.toString()
    }

    // Whitespace runs folded to one space, U+00A0 included.
    private val WHITESPACE =
        Regex("[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+")

    // Tabs and Unicode space separators (U+00A0 among them) count as padding around a run.
    private fun isHorizontalSpace(c: Char): Boolean =
        c == '\t' || Character.getType(c) == Character.SPACE_SEPARATOR.toInt()

    // -- LaTeX -------------------------------------------------------------------------------

    /**
     * `\cite` when a key is given, the parenthesised locator otherwise; a link, if any, goes on a
     * comment line above the quote.
     */
    fun latex(text: String, locator: String?, key: String?, link: String?): String {
        // Straight '"' is passed through as is; only curly quotes are mapped to `` and ''.
        val quoted = "``${latexEscape(text.trim())}''"
        // A blank locator counts as none, so "   " gives \cite{key} rather than \cite[]{key}.
        val pages = locator?.trim()?.takeIf { it.isNotEmpty() }?.let(::latexLocator)
        val cited = when {
            // Without a key there is no \cite, so the locator alone is shown, e.g. "(p.~5)", or
            // nothing at all.
            key.isNullOrEmpty() -> pages?.let { "($it)" }
            pages == null -> "\\cite{$key}"
            else -> "\\cite[$pages]{$key}"
        }
        val sentence = if (cited == null) quoted else "$quoted $cited"
        // The link goes on its own % line because a bare URL in running text would need its own
        // escaping.
        return if (link.isNullOrEmpty()) sentence else "% $link\n$sentence"
    }

    /** Escapes the locator and ties `p. 5` into `p.~5` so it is not broken across lines. */
    fun latexLocator(locator: String): String = latexEscape(locator).replace(". ", ".~")

    /**
     * Escapes LaTeX special characters, turns line breaks into spaces and maps curly quotes and
     * en/em dashes to their LaTeX forms.
     */
    fun latexEscape(s: String): String = buildString {
        s.forEach { ch ->
            when (ch) {
                '\\' -> append("\\textbackslash{}")
                '&' -> append("\\&")
                '%' -> append("\\%")
                '$' -> append("\\$")
                '#' -> append("\\#")
                '_' -> append("\\_")
                '{' -> append("\\{")
                '}' -> append("\\}")
                '^' -> append("\\textasciicircum{}")
                '~' -> append("\\textasciitilde{}")
                '\n', '\r' -> append(' ')
                '\u2013' -> append("--")
                '\u2014' -> append("---")
                '\u2018' -> append("`")
                '\u2019' -> append("'")
                '\u201C' -> append("``")
                '\u201D' -> append("''")
                else -> append(ch)
            }
        }
    }
}
