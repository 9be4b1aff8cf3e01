/*
 * Holds the formatted references for one document's citation keys and renders citations and the
 * reference list from them. load and device build the references map, and numbers, listedKeys,
 * entries and unresolvedKeys are recomputed from citedKeys and references on every access.
 * citation parses one bracketed cluster into keys and locators. styled and replacingClusters find
 * clusters with CLUSTER and splice each rendered one in, leaving clusters that fail to render as
 * raw text. For example, citedKeys [b, a, b, x] with x unresolved give numbers b=1, a=2 and
 * unresolvedKeys [x].
 */
package com.bradania.mendeley.cite.styles

import com.bradania.zotero.cite.styles.CitationFormatSource
import com.bradania.zotero.cite.styles.CitationStyle
import com.bradania.zotero.cite.styles.CiteFormatter
import com.bradania.zotero.cite.styles.CiteItemRecord
import com.bradania.zotero.cite.styles.CiteLocatorRule
import com.bradania.zotero.cite.styles.DeviceCitationSource

import java.text.Normalizer

/**
 * Everything a theme needs to cite one document: the citation style, the
 * formatted entry for every key it cites, and the numbering of that set.
 *
 * @param citedKeys citation keys in order of first appearance — the order
 *        that numeric styles number them in.
 * @param references formatted entries by cite key.
 * @param keepKeys when true [replacingClusters] leaves the `[@key, p. 5]`
 *        clusters verbatim instead of replacing them with in-text citations.
 */
data class ThemeCitations(
    val style: CitationStyle,
    val citedKeys: List<String>,
    val references: Map<String, FormattedReference>,
    val keepKeys: Boolean = false,
) {
    /** Numbers for the cited keys that resolved, counted in citation order with duplicates skipped. */
    val numbers: Map<String, Int>
        get() = buildMap { for (key in citedKeys) if (key in references && key !in this) put(key, size + 1) }

    /** The entry list order: appearance for numeric styles, author-sorted otherwise. */
    val listedKeys: List<String>
        get() {
            // distinct keeps the first appearance, matching the order that numbers assigns.
            val keys = citedKeys.filter { it in references }.distinct()
            // For numeric styles this is first-appearance order, such as [b, a], the same order as
            // their numbers.
            if (style.isNumeric) return keys
            // Sorts by the plain entry with accents removed and lowercased, so "Émile" files with
            // "emile"; entries without text sort first as "".
            return keys.sortedBy { references[it]?.entry?.plain.orEmpty().fold() }
        }

    /** Reference-list entries, numbered when the style needs numbers. */
    val entries: List<StyledText>
        get() = listedKeys.mapNotNull { key ->
            references[key]?.entry?.let { CiteFormatter.numbered(it, numbers[key] ?: 0, style) }
        }

    /** Cite keys no source could resolve — rendered visibly rather than dropped. */
    val unresolvedKeys: List<String>
        get() = citedKeys.filter { it !in references }.distinct()

    /** The rendered in-text citation for one raw `[@key, locator]` cluster. */
    fun citation(cluster: String): StyledText? {
        // One outer pair of brackets is removed only when both are present, so "[@a; @b]" becomes
        // "@a; @b".
        val inner = if (cluster.startsWith("[") && cluster.endsWith("]")) cluster.substring(1, cluster.length - 1) else cluster
        val cites = mutableListOf<Pair<String, CiteLocator?>>()
        // Items are separated by ";", so "[@doe, p. 5; @roe]" yields " @doe, p. 5" and " @roe".
        for (item in inner.split(";")) {
            // One unparseable item or unknown key rejects the whole cluster, which then stays as
            // raw text in the output.
            val match = ITEM.find(item) ?: return null
            // Trailing punctuation is stripped because the key pattern also accepts '.', so
            // "[@smith.]" still finds "smith".
            val key = match.groupValues[1].trimEnd('.', ',')
            if (key !in references) return null
            // The locator is null only when the item has no comma part after the key.
            cites += key to match.groups[2]?.value?.let { CiteLocator.parse(it) }
        }
        if (cites.isEmpty()) return null
        // Read once, because the property rebuilds the map on every access.
        val numbers = numbers
        // Numeric styles render each cite from its number, other styles from the formatted in-text
        // citation; CiteLocatorRule then applies the locator to either.
        val rendered = cites.map { (key, locator) ->
            if (style.isNumeric) {
                CiteLocatorRule.apply(locator, CiteFormatter.numberCitation(numbers[key] ?: 0, style), style)
            } else {
                CiteLocatorRule.apply(locator, references[key]?.citation ?: StyledText(), style)
            }
        }
        // A non-empty cluster always yields at least one item, so rendered[0] exists; a single
        // cite skips the merge logic.
        if (rendered.size <= 1) return rendered[0]
        // Numeric clusters without locators collapse into one number citation.
        if (style.isNumeric && cites.all { it.second == null }) {
            // Uses the full list of numbers so the formatter can group them, e.g. keys numbered 3,
            // 1, 2 become one citation rather than three.
            return CiteFormatter.numberCitation(cites.mapNotNull { numbers[it.first] }, style)
        }
        // Reached for non-numeric styles with several cites, and for numeric ones where at least
        // one cite has a locator.
        return merge(rendered)
    }

    /** [text] with each `[@key…]` cluster replaced by its in-text citation. */
    fun styled(text: String): StyledText {
        var out = StyledText()
        var cursor = 0
        for (match in CLUSTER.findAll(text)) {
            // Unrendered clusters are skipped without moving the cursor, so their text is copied
            // verbatim with the next stretch.
            val cited = citation(match.value) ?: continue
            // The text since the previous cluster is copied first, then the rendered citation.
            out += text.substring(cursor, match.range.first)
            out += cited
            // The range end is inclusive, hence the +1 to resume just after the closing bracket.
            cursor = match.range.last + 1
        }
        // The tail after the last rendered cluster, or the whole text when none rendered.
        out += text.substring(cursor)
        return out
    }

    /** [markdown] with clusters replaced by their rendered citations, unless [keepKeys] is set. */
    fun replacingClusters(markdown: String): String {
        if (keepKeys) return markdown
        val out = StringBuilder()
        var cursor = 0
        for (match in CLUSTER.findAll(markdown)) {
            val cited = citation(match.value) ?: continue
            out.append(markdown, cursor, match.range.first)
            // The rendered citation goes in as its Markdown form, so the result stays Markdown.
            out.append(cited.markdown)
            cursor = match.range.last + 1
        }
        out.append(markdown, cursor, markdown.length)
        return out.toString()
    }

    /** The reference list as Markdown, ready to append to the prose. */
    fun markdownReferenceList(): String {
        // Entries come in listedKeys order, numbered when the style needs numbers.
        val lines = entries.map { it.markdown }
        // Unresolved keys are listed in raw cluster form so missing sources stay visible.
        val warnings = unresolvedKeys.map { "- [@$it]" }
        // The entry block and the unresolved block are joined by a blank line for numeric styles
        // and by a single newline otherwise. For example, an author-date list with entry "A" and
        // unresolved key x gives "- A", a newline, then "- [@x]".
        return buildList {
            if (lines.isNotEmpty()) add(
                when (style) {
                    // IEEE entries are separated by blank lines; Vancouver and Nature entries go
                    // on consecutive lines; other styles become a bulleted list.
                    CitationStyle.IEEE -> lines.joinToString("\n\n")
                    CitationStyle.VANCOUVER, CitationStyle.NATURE -> lines.joinToString("\n")
                    else -> lines.joinToString("\n") { "- $it" }
                },
            )
            if (warnings.isNotEmpty()) add(warnings.joinToString("\n"))
        }.joinToString(if (style.isNumeric) "\n\n" else "\n")
    }

    companion object {
        /**
         * Brackets are excluded inside, so nested or stray brackets never match, and an "@" is
         * required so plain bracketed text is left alone.
         */
        private val CLUSTER = Regex("""\[[^\[\]]*@[^\[\]]*\]""")
        private val ITEM = Regex("""^\s*@([A-Za-z0-9_:.\-]+)\s*(?:,\s*(.*?))?\s*$""")

        /**
         * "Ångström" decomposes into base letters plus combining marks; the marks are removed and
         * the rest lowercased to "angstrom".
         */
        private fun String.fold(): String = Normalizer.normalize(this, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "").lowercase()

        /**
         * Joins several in-text citations. When every one is parenthesized they
         * share a single pair of parentheses separated by "; ", otherwise they
         * are joined with ", ".
         */
        private fun merge(citations: List<StyledText>): StyledText {
            val plain = citations.map { it.plain }
            // Checked on the plain text, so styling runs do not affect whether citations share
            // parentheses.
            if (!plain.all { it.startsWith("(") && it.endsWith(")") }) {
                // Mixed or narrative forms cannot share parentheses, so they are joined side by
                // side.
                return citations.drop(1).fold(citations[0]) { acc, next -> acc + StyledText(", ") + next }
            }
            // Built run by run, so each citation's styling survives the merge.
            var out = StyledText()
            for ((index, citation) in citations.withIndex()) {
                val runs = citation.runs.toMutableList()
                if (index > 0 && runs.isNotEmpty()) {
                    // Every citation after the first loses its opening parenthesis, and every one
                    // but the last loses its closing one, so "(A 2001)" and "(B 2002)" become "(A
                    // 2001; B 2002)".
                    runs[0] = runs[0].copy(text = runs[0].text.drop(1))
                }
                if (index < citations.size - 1 && runs.isNotEmpty()) {
                    val last = runs[runs.size - 1]
                    runs[runs.size - 1] = last.copy(text = last.text.dropLast(1))
                }
                if (index > 0) out += "; "
                out += StyledText(runs)
            }
            return out
        }

        /**
         * Formats the distinct [requests] through [source] and pairs the results
         * with their cite keys. Entries the source could not resolve are left
         * absent.
         */
        suspend fun load(
            citedKeys: List<String>,
            requests: Map<String, CiteRequest>,
            style: CitationStyle,
            keepKeys: Boolean = false,
            source: CitationFormatSource,
        ): ThemeCitations {
            // Nothing is requested from the source when there is nothing to cite or format.
            val formatted = if (citedKeys.isEmpty() || requests.isEmpty()) {
                emptyMap()
            } else {
                // Requests sharing a resultKey are formatted once, and each cite key then takes
                // the shared result.
                source.references(requests.values.distinctBy { it.resultKey }, style)
            }
            val references = buildMap {
                // Keys whose result is absent are left out, so they end up in unresolvedKeys.
                for ((key, request) in requests) formatted?.get(request.resultKey)?.let { put(key, it) }
            }
            // Keys in citedKeys that have no request at all never enter references, so they too
            // are listed as unresolved.
            return ThemeCitations(style, citedKeys, references, keepKeys)
        }

        /**
         * Formats [records] with the device citation source instead of a
         * [CitationFormatSource].
         */
        fun device(
            citedKeys: List<String>,
            records: Map<String, CiteRecord>,
            style: CitationStyle,
            keepKeys: Boolean = false,
        ): ThemeCitations = ThemeCitations(
            style, citedKeys,
            records.mapValues { (key, record) -> DeviceCitationSource.format(CiteItemRecord.item(record, key), style) },
            keepKeys,
        )
    }
}
