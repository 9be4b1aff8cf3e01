package com.bradania.desktop.cite

import com.bradania.desktop.workspace.OpenPaper

/**
 * A [BibRecord] rendered as BibTeX.
 *
 * Pure: a record in, a string out.
 */
object BibTeX {

    /**
     * Matches a source that mentions arXiv in any case, so "arXiv", "ARXIV" and "arxiv.org" all
     * count.
     */
    private val ARXIV_SOURCE = Regex("(?i)arxiv")

    fun entryFor(paper: OpenPaper): String = entry(BibRecord.of(paper))

    fun entry(record: BibRecord, key: String = CitationKeys.keyFor(record)): String {
        // An arXiv preprint with no journal-like source becomes @misc with eprint and
        // archivePrefix, and gets no howpublished field.
        val legacy = record.arxiv != null &&
            record.source.let { it == null || ARXIV_SOURCE.containsMatchIn(it) } &&
            (record.type == null || record.type in setOf("journal", "generic", "working_paper"))
        val type = when {
            legacy -> "misc"
            record.type in setOf("journal", "magazine_article", "newspaper_article") -> "article"
            record.type == "conference_proceedings" -> "inproceedings"
            record.type == "book" -> "book"
            record.type == "book_section" || record.type == "encyclopedia_article" -> "incollection"
            record.type == "thesis" -> "phdthesis"
            record.type == "report" -> "techreport"
            record.type == "working_paper" -> "unpublished"
            record.type != null -> "misc"
            record.source != null -> "article"
            else -> "misc"
        }

        val fields = mutableListOf<Pair<String, String>>()
        fields += "title" to "{${title(record.title)}}"
        if (record.authors.isNotEmpty()) fields += "author" to "{${names(record.authors)}}"
        record.year?.let { fields += "year" to "{$it}" }
        // Indexes MONTHS with month 1 as "jan"; a month outside 1 to 12 throws. The value stays
        // unbraced so BibTeX reads it as its month macro.
        record.month?.let { fields += "month" to MONTHS[it - 1] }

        // The container field depends on the entry type.
        when (type) {
            "article" -> fields.entryText("journal", record.source)
            "inproceedings", "incollection" -> fields.entryText("booktitle", record.source)
            "misc", "unpublished" -> if (!legacy) fields.entryText("howpublished", record.source)
        }

        fields.entryText("volume", record.volume)
        fields.entryText("number", record.issue)
        // Only a value that is exactly two word runs joined by hyphens or dashes is rewritten;
        // "12–30" becomes "12--30", while "12-30, 45" stays as it is.
        record.pages?.let { fields.entryText("pages", it.trim().replace(PAGE_RANGE, "$1--$2")) }

        if (record.editors.isNotEmpty()) fields += "editor" to "{${names(record.editors)}}"
        fields.entryText("series", record.series)
        fields.entryText("edition", record.edition)
        fields.entryText("publisher", record.publisher)
        fields.entryText("address", record.city)
        fields.entryText(if (type == "phdthesis") "school" else "institution", record.institution)
        if (type == "unpublished") fields += "note" to "{Working paper}"

        // Identifiers and URLs keep characters such as "_" and "%" literal, so they are added
        // without escaping.
        fields.entryVerbatim("doi", record.doi)
        record.arxiv?.let { fields.entryVerbatim("eprint", it); fields += "archivePrefix" to "{arXiv}" }
        fields.entryVerbatim("isbn", record.isbn)
        fields.entryVerbatim("issn", record.issn)
        fields.entryVerbatim("pmid", record.pmid)
        // Without an explicit URL, link the arXiv abstract, but only when there is no DOI.
        val url = record.url ?: record.arxiv?.takeIf { record.doi == null }?.let { "https://arxiv.org/abs/$it" }
        fields.entryVerbatim("url", url)

        // Pads every name to the longest one so the "=" signs line up. fields is never empty here,
        // because title is always added first.
        val width = fields.maxOf { it.first.length }
        return buildString {
            append('@').append(type).append('{').append(key).append(",\n")
            fields.forEachIndexed { i, (name, value) ->
                append("  ").append(name.padEnd(width)).append(" = ").append(value)
                // The last field has no trailing comma.
                append(if (i == fields.lastIndex) "\n" else ",\n")
            }
            append("}\n")
        }
    }

    // ── Escaping ────────────────────────────────────────────────────────────────
    // BibTeX values pass through LaTeX, so its special characters must be escaped.

    /**
     * Escape a field value. `\`, `^` and `~` become text commands; the other specials get a
     * leading backslash.
     */
    fun escape(s: String): String = buildString {
        for (ch in s) {
            when (ch) {
                '#', '$', '%', '&', '_', '{', '}' -> append('\\').append(ch)
                '\\' -> append("\\textbackslash{}")
                '^' -> append("\\textasciicircum{}")
                '~' -> append("\\textasciitilde{}")
                else -> append(ch)
            }
        }
    }

    /**
     * A title. Escaping it is not enough: a `{}` protects a span from the style's case changes.
     *
     * Every word with a capital after its first letter is wrapped in braces. Words such as
     * `DNA-binding` and `mRNA-1273` are matched with their hyphens, so the whole hyphenated run
     * goes in one protected block.
     */
    fun title(s: String): String {
        val text = s.trim()
        val out = StringBuilder()
        var last = 0
        for (m in WORD.findAll(text)) {
            out.append(escape(text.substring(last, m.range.first)))
            val word = m.value
            // Any capital after the first letter marks a case the style must keep.
            val protect = word.drop(1).any { it.isUpperCase() }
            // Escaping happens inside the braces, so "{" from the text can never close the
            // protecting group early.
            out.append(if (protect) "{" + escape(word) + "}" else escape(word))
            // Text between matches, such as spaces and punctuation, is escaped and kept on the
            // next pass.
            last = m.range.last + 1
        }
        out.append(escape(text.substring(last)))
        return out.toString()
    }

    /**
     * Hyphenated runs count as one word, so "mRNA-1273" is protected as a single block.
     */
    private val WORD = Regex("[\\p{L}\\p{N}]+(?:-[\\p{L}\\p{N}]+)*")

    // ── Names ───────────────────────────────────────────────────────────────────

    private fun names(people: List<BibAuthor>): String = people.joinToString(" and ") { p ->
        val family = escape(p.family)
        // A name with no given part is braced whole, so BibTeX neither splits it at "and" nor
        // reorders it.
        if (p.given != null) "$family, ${escape(p.given)}" else "{$family}"
    }

    // ── Fields ──────────────────────────────────────────────────────────────────

    private val MONTHS = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

    /** Adds the trimmed value, escaped and braced; skips a null or blank one. */
    private fun MutableList<Pair<String, String>>.entryText(name: String, value: String?) {
        val v = value?.trim() ?: return
        if (v.isNotEmpty()) add(name to "{${escape(v)}}")
    }

    /** Adds the trimmed value braced but unescaped; skips a null or blank one. */
    private fun MutableList<Pair<String, String>>.entryVerbatim(name: String, value: String?) {
        val v = value?.trim() ?: return
        if (v.isNotEmpty()) add(name to "{$v}")
    }

    // Rewrites a page range joined by hyphens or dashes to BibTeX's `--` form: "12-3" becomes "12--3".
    private val PAGE_RANGE = Regex("""^(\w+)\s*[-–—]+\s*(\w+)$""")
}
