/*
 * Builds a citation record for an open paper from two layers. The first is a catalog baseline
 * taken from the paper row and `NotesExport` facts. The second is an optional detailed JSON
 * payload that overrides or extends that baseline. `of` chooses the path: local and companion
 * papers get a title-only record, and every other paper gets the baseline first, which is then
 * passed to `detailed` as the fallback for title, authors, year, source, DOI and arXiv. Author
 * names are split into family and given parts, either from the metadata families or through
 * `cslName`.
 */
package com.bradania.desktop.cite

import com.bradania.desktop.export.NotesExport
import com.bradania.desktop.workspace.OpenPaper
import org.json.JSONArray
import org.json.JSONObject

/**
 * One library paper as citation data. Names are already split CSL-style ([BibAuthor]);
 * everything beyond the catalog baseline is optional and survives as `null`.
 *
 * The catalog baseline is what the paper row already carries (title, authors, year, source,
 * DOI/arXiv). Everything else is read only from the detailed cached record
 * ([PaperBibliography.cached]); a row without a detailed payload exports the baseline alone.
 */
data class BibRecord(
    val title: String,
    val authors: List<BibAuthor> = emptyList(),
    val year: Int? = null,
    val month: Int? = null,
    val type: String? = null,
    val source: String? = null,
    val volume: String? = null,
    val issue: String? = null,
    val pages: String? = null,
    val publisher: String? = null,
    val city: String? = null,
    val institution: String? = null,
    val edition: String? = null,
    val series: String? = null,
    val editors: List<BibAuthor> = emptyList(),
    val doi: String? = null,
    val arxiv: String? = null,
    val isbn: String? = null,
    val issn: String? = null,
    val pmid: String? = null,
    val url: String? = null,
    /** The detailed record's `citation_key`. */
    val libraryCitationKey: String? = null,
    /** A local paper or a companion reference: only the title is known. */
    val local: Boolean = false,
) {
    companion object {
        /**
         * The default `details` is looked up from the cache on each call, so passing null
         * explicitly forces the baseline-only path.
         */
        fun of(paper: OpenPaper, details: JSONObject? = PaperBibliography.cached(paper)): BibRecord {
            if (paper.isLocal || paper.isCompanion) {
                return BibRecord(title = paper.title, local = true)
            }
            val fallback = catalog(paper)
            if (details != null) {
                // Any exception thrown while reading the payload is swallowed here, so a malformed
                // detailed record exports the baseline instead of failing.
                runCatching { detailed(details, fallback) }.getOrNull()?.let { return it }
            }
            return fallback
        }

        /** The baseline a row always carries. */
        private fun catalog(paper: OpenPaper): BibRecord {
            val metadata = paper.metadata
            val facts = NotesExport.Paper.facts(paper)
            // Families are paired with authors by index, so they are used only when both lists
            // have the same length; otherwise every name goes through `author`.
            val families = metadata?.families?.takeIf { it.size == facts.authors.size }
            val authors = facts.authors.mapIndexed { index, display ->
                val family = families?.get(index)?.trim()
                    ?.takeIf { it.isNotEmpty() && display.endsWith(it) }
                if (family != null) {
                    BibAuthor(family, display.removeSuffix(family).trim().ifEmpty { null })
                } else {
                    author(display)
                }
            }
            val source = metadata?.source?.trim()?.takeIf { it.isNotEmpty() }
            return BibRecord(
                title = paper.title,
                authors = authors,
                year = facts.year,
                source = source,
                doi = facts.doi,
                arxiv = facts.arxiv,
            )
        }

        /** Display name -> CSL [BibAuthor], split by [NotesExport.cslName]. */
        fun author(display: String): BibAuthor {
            val name = NotesExport.cslName(display)
            // Prefers the family/given split, then the literal, then the trimmed display string,
            // so the result always has a name part.
            name.optString("family").takeIf { it.isNotEmpty() }?.let { family ->
                return BibAuthor(family, name.optString("given").takeIf { it.isNotEmpty() })
            }
            val literal = name.optString("literal")
            return BibAuthor(if (literal.isNotEmpty()) literal else display.trim())
        }

        private fun detailed(doc: JSONObject, fallback: BibRecord): BibRecord {
            fun text(key: String): String? =
                if (doc.isNull(key)) null else doc.optString(key).trim().takeIf { it.isNotEmpty() }
            fun names(array: JSONArray?): List<BibAuthor> {
                val result = ArrayList<BibAuthor>()
                for (index in 0 until (array?.length() ?: 0)) {
                    val person = array?.optJSONObject(index) ?: continue
                    val last = person.optString("last_name").trim()
                    val first = person.optString("first_name").trim()
                    when {
                        // A person with only a first name becomes a single-part name, and an entry
                        // with neither name is dropped.
                        last.isNotEmpty() -> result.add(BibAuthor(last, first.takeIf { it.isNotEmpty() }))
                        first.isNotEmpty() -> result.add(BibAuthor(first))
                    }
                }
                return result
            }

            val identifiers = doc.optJSONObject("identifiers")
            fun id(key: String): String? =
                identifiers?.optString(key)?.trim()?.takeIf { it.isNotEmpty() }
            return BibRecord(
                title = text("title") ?: fallback.title,
                authors = names(doc.optJSONArray("authors")).ifEmpty { fallback.authors },
                year = if (doc.has("year") && !doc.isNull("year")) doc.optInt("year").takeIf { it > 0 }
                else fallback.year,
                month = if (doc.has("month") && !doc.isNull("month")) doc.optInt("month").takeIf { it in 1..12 }
                else null,
                type = text("type"),
                source = text("source") ?: fallback.source,
                volume = text("volume"),
                issue = text("issue"),
                pages = text("pages"),
                publisher = text("publisher"),
                city = text("city"),
                institution = text("institution"),
                edition = text("edition"),
                series = text("series"),
                editors = names(doc.optJSONArray("editors")),
                doi = id("doi") ?: fallback.doi,
                arxiv = id("arxiv") ?: fallback.arxiv,
                isbn = id("isbn"),
                issn = id("issn"),
                pmid = id("pmid"),
                url = doc.optJSONArray("websites")?.let { sites ->
                    (0 until sites.length()).firstNotNullOfOrNull { index ->
                        sites.optString(index).trim().takeIf { it.startsWith("http") }
                    }
                },
                libraryCitationKey = text("citation_key"),
            )
        }
    }
}
