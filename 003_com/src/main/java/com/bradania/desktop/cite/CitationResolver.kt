/*
 * Resolves citation keys to reference-list entries. Numbered and labelled keys use lookup tables
 * built at construction, then keep only the list that listFor picks for the page. Author–year keys
 * search a lazily built surname index and are narrowed by year, second author, et al. and author
 * count. A marker's keys are resolved one by one and duplicate entries are dropped.
 */
package com.bradania.desktop.cite

class CitationResolver(private val lists: ReferenceLists) {
    private val byNumber: Map<Int, List<ReferenceListEntry>> =
        lists.entries.filter { it.number != null }.groupBy { it.number!! }

    private val byLabel: Map<String, List<ReferenceListEntry>> =
        lists.entries.filter { it.label != null }.groupBy { it.label!! }

    /**
     * Only entries with neither a number nor a label are indexed. Each is stored under every name
     * in its first-author set, so one entry can appear under several keys.
     */
    private val bySurname: Map<String, List<Indexed>> by lazy {
        val out = HashMap<String, MutableList<Indexed>>()
        for (e in lists.entries) {
            if (e.number != null || e.label != null) continue
            val authors = AuthorYear.authors(e.text)
            // authorCount is the number of commas in the author text plus one, so "A, B, C" gives
            // 3.
            val indexed = Indexed(
                entry = e,
                firstAuthor = AuthorYear.names(AuthorYear.firstAuthor(e.text)),
                authors = AuthorYear.names(authors),
                authorCount = authors.count { it == ',' } + 1,
            )
            for (s in indexed.firstAuthor) out.getOrPut(s) { mutableListOf() }.add(indexed)
        }
        out
    }

    private val spansByPage: Map<Int, List<ReferenceSpan>> =
        lists.spans.groupBy { it.pageIndex }

    private class Indexed(
        val entry: ReferenceListEntry,
        val firstAuthor: Set<String>,
        val authors: Set<String>,
        val authorCount: Int,
    )

    val isEmpty: Boolean get() = lists.isEmpty
    val entries: List<ReferenceListEntry> get() = lists.entries
    fun spansOn(pageIndex: Int): List<ReferenceSpan> = spansByPage[pageIndex] ?: emptyList()

    /** The entries a marker stands for. */
    fun resolve(marker: CitationMarker, pageIndex: Int): List<ReferenceListEntry> =
        marker.keys.flatMap { resolve(it, pageIndex) }.distinct()

    internal fun resolve(key: CiteKey, pageIndex: Int): List<ReferenceListEntry> =
        when (key) {
            is CiteKey.Number -> pick(byNumber[key.value].orEmpty(), pageIndex)
            is CiteKey.Label -> pick(byLabel[key.value].orEmpty(), pageIndex)
            is CiteKey.AuthorYear -> authorYear(key)
        }

    private fun pick(candidates: List<ReferenceListEntry>, pageIndex: Int): List<ReferenceListEntry> {
        val best = lists.listFor(pageIndex, candidates.map { it.list }.toSet()) ?: return emptyList()
        // Only the first candidate in the chosen list is returned, so a number repeated within one
        // list yields a single entry.
        return candidates.firstOrNull { it.list == best }?.let { listOf(it) }.orEmpty()
    }

    private fun authorYear(key: CiteKey.AuthorYear): List<ReferenceListEntry> {
        val surname = CitationMarkers.fold(key.surname)
        var hits = bySurname[surname].orEmpty()
            .filter { AuthorYear.hasYear(it.entry.text, key.year) }

        // Each narrowing step runs only while more than one hit remains. It is discarded if it
        // would leave no hits, so narrowing never empties a nonempty result.
        if (hits.size > 1 && key.second != null) {
            val second = CitationMarkers.fold(key.second)
            val narrowed = hits.filter { second in it.authors }
            if (narrowed.isNotEmpty()) hits = narrowed
        }
        if (hits.size > 1 && key.etAl) {
            val narrowed = hits.filter { it.authorCount >= 3 }
            if (narrowed.isNotEmpty()) hits = narrowed
        }
        if (hits.size > 1 && !key.etAl && key.second == null) {
            // A bare surname (no second author, no et al.) points at a single-author entry.
            val narrowed = hits.filter { it.authorCount == 1 }
            if (narrowed.isNotEmpty()) hits = narrowed
        }

        // When more than MAX_TIED entries still match, the citation counts as ambiguous. For
        // example, four hits return an empty list.
        return if (hits.size <= MAX_TIED) hits.map { it.entry } else emptyList()
    }

    companion object {
        const val MAX_TIED = 3

        val EMPTY = CitationResolver(ReferenceLists.EMPTY)

    }
}
