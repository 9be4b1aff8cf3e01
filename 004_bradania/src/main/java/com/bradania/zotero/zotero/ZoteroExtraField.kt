package com.bradania.zotero.zotero

/**
 * The parser for an item's Zotero `extra` field — a newline-separated blob of free-form `Label: value` pairs
 * (and an occasional bare line). Every non-blank line is retained; [labeled] pulls out the `Label: value` pairs,
 * [get] looks one up case-insensitively, and [citationCount] recognises the citation-count lines.
 */
class ZoteroExtraField(
    extra: String?,
) {
    /** The lines of the field, with blanks and surrounding whitespace dropped. */
    val lines: List<String> =
        extra
            .orEmpty()
            .lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    /**
     * The `Label: value` pairs keyed by the lowercased label. A line with an empty value (`Label:`), a value that
     * opens with `//`, or no label-shaped prefix is not a field pair and is left out.
     */
    val labeled: Map<String, String> =
        buildMap {
            for (line in lines) {
                // A line with no label-shaped prefix, such as a bare note, stays in lines but is
                // skipped here.
                val match = LABELED.find(line) ?: continue
                val value = match.groupValues[2].trim()
                if (value.isEmpty() || value.startsWith("//")) continue
                // A later line with the same label overwrites an earlier one, so the last
                // occurrence wins.
                put(match.groupValues[1].trim().lowercase(), value)
            }
        }

    /** Looks up a `Label: value` pair by its case-insensitive label. */
    operator fun get(label: String): String? = labeled[label.lowercase()]

    /** The citation key, under either of its two labels. */
    val citationKey: String? get() = this["citation key"] ?: this["citekey"]

    val readStatus: String? get() = this["read_status"]

    /**
     * The citation count tracked in the field, or null when no citation-count line is present. Recognised shapes,
     * all case-insensitive:
     *
     * - `<n> citations (<source>)`;
     * - `Citations (<source>): <n>`;
     * - `ZSCC: <n>` — a count with no labelled source.
     */
    val citationCount: CitationCount? by lazy {
        // Lines are scanned in order and the first line matching any shape wins; within one line
        // the three shapes are tried in turn.
        for (line in lines) {
            COUNT_THEN_SOURCE.find(line)?.let { match ->
                return@lazy CitationCount(match.groupValues[1].toInt(), source(match.groupValues[2]))
            }
            SOURCE_THEN_COUNT.find(line)?.let { match ->
                return@lazy CitationCount(match.groupValues[2].toInt(), source(match.groupValues[1]))
            }
            // The counts are capped at nine digits by the patterns, so toInt() cannot overflow.
            ZSCC.find(line)?.let { match -> return@lazy CitationCount(match.groupValues[1].toInt(), source = null) }
        }
        null
    }

    data class CitationCount(
        val count: Int,
        /** The source named in parentheses, or null for an un-sourced line. */
        val source: String?,
    )

    /**
     * An empty parenthesis such as `181 citations ()` gives a null source rather than an empty
     * string.
     */
    private fun source(raw: String): String? = raw.trim().ifEmpty { null }

    private companion object {
        /** `Label: value` — a `label:` prefix with the value kept verbatim after the first colon. */
        val LABELED = Regex("""^([A-Za-z _]+?)\s*:(.*)$""")

        /** `181 citations (crossref/citation-count)` — the count leads and the source follows in parentheses. */
        val COUNT_THEN_SOURCE =
            Regex("""^(\d{1,9})\s+citations?\s*\(([^)]*)\)""", RegexOption.IGNORE_CASE)

        /** `Citations (crossref/citation-count): 181` — the source leads and the count follows. */
        val SOURCE_THEN_COUNT =
            Regex("""^citations\s*\(([^)]*)\)\s*:\s*(\d{1,9})""", RegexOption.IGNORE_CASE)

        /** `ZSCC: 34` — a count-only line. */
        val ZSCC = Regex("""^ZSCC\s*:\s*(\d{1,9})""", RegexOption.IGNORE_CASE)
    }
}
