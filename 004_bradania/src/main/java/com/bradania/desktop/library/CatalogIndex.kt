package com.bradania.desktop.library

import com.bradania.desktop.library.DesktopLibrary.Sort
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Lookup structures over a catalog's documents.
 *
 * Sorts are stable, so rows with equal keys keep their catalog order.
 */
class CatalogIndex(val documents: List<ZoteroClient.RemoteDocument>) {
    /** First position of each id; any later positions of the same id go to [repeats]. */
    private val first = HashMap<String, Int>(documents.size * 2)
    private val repeats = HashMap<String, IntArray>()

    init {
        documents.forEachIndexed { i, doc ->
            if (first.putIfAbsent(doc.id, i) != null) {
                // Each repeat copies the array one element longer, so a duplicated id's later
                // positions stay in ascending catalog order.
                repeats[doc.id] = (repeats[doc.id] ?: intArrayOf()) + i
            }
        }
    }

    val size get() = documents.size

    /** Calls [action] with every position that holds [id]. */
    private inline fun forEachPosition(id: String, action: (Int) -> Unit) {
        // Positions come in ascending order: the first one, then the repeats in the order they
        // were found.
        first[id]?.let { action(it); repeats[id]?.forEach(action) }
    }

    /** Normalized once per item, not on every keystroke. */
    private val searchKeys: Array<String> by lazy {
        Array(size) { i -> normalizeForSearch(searchText(documents[i])) }
    }

    /** Item counts per tag, computed once per catalog. */
    val tagFrequencies: Map<String, Int> by lazy { LibraryTags.frequencies(documents) }

    /** Whether any document carries a citation count. */
    val hasCitationCounts: Boolean by lazy { documents.any { it.citationCount != null } }

    /** Normalized titles, the keys of the title sort. */
    private val titleKeys: Array<String> by lazy {
        Array(size) { normalizeForSearch(documents[it].title) }
    }

    /**
     * Each sort's order is built only on first use and then kept for the life of this index.
     */
    private val orders: Map<Sort, Lazy<IntArray>> = DesktopLibrary.Sort.entries
        .associateWith { sort -> lazy { order(sort) } }

    // Positions in display order for a sort; ties keep catalog order.
    private fun order(sort: Sort): IntArray {
        val positions = (0 until size).toList()
        return when (sort) {
            // A missing date becomes "", which sorts below any other string and so falls to the
            // end of this descending order.
            Sort.RECENTLY_ADDED -> positions.sortedByDescending { documents[it].created ?: "" }
            Sort.RECENTLY_MODIFIED -> positions.sortedByDescending { documents[it].lastModified ?: "" }
            Sort.TITLE -> positions.sortedBy { titleKeys[it] }
            // A missing year counts as 0, which puts it after every positive year.
            Sort.YEAR -> positions.sortedByDescending { documents[it].year ?: 0 }
            // Items without a count sort last; equal counts fall back to the title.
            Sort.CITATIONS -> positions.sortedWith(compareByDescending<Int> { documents[it].citationCount ?: Int.MIN_VALUE }.thenBy { titleKeys[it] })
        }.toIntArray()
    }

    /** Builds the order for [sort], the base counts and the tag frequencies ahead of first use. */
    fun prepare(sort: Sort): CatalogIndex = apply {
        // Reading value forces the lazy order to be built now.
        orders.getValue(sort).value
        baseCounts
        tagFrequencies
    }

    /** Builds the normalized search keys ahead of the first query. */
    fun prepareSearch() {
        searchKeys
    }

    /** The documents [inputs] selects, in its sort order. A folder whose members
     *  aren't known lists nothing. [checkpoint] runs every 1024 rows. */
    fun list(inputs: ListInputs, checkpoint: () -> Unit = {}): List<ZoteroClient.RemoteDocument> {
        val members = inputs.members
        val inFolder = inputs.folderId != null
        if (inFolder && members == null) {
            return LibraryViews.apply(inputs.view, emptyList(), { inputs.state(it) }, inputs.viewContext)
        }
        // Only a real query pays to normalize the catalog; the normalized keys
        // are built once and kept across keystrokes.
        val terms = searchTerms(inputs.query)
        // With no terms the search keys are never read, so an unsearched catalog never builds
        // them.
        val keys = if (terms.isEmpty()) null else searchKeys
        val view = inputs.view
        val tags = inputs.tags
        val out = ArrayList<ZoteroClient.RemoteDocument>()
        val order = orders.getValue(inputs.sort).value
        for (n in order.indices) {
            // The checkpoint runs at n = 0, 1024, 2048 and so on, including once before the first
            // row.
            if ((n and 1023) == 0) checkpoint()
            val i = order[n]
            val doc = documents[i]
            // The early return above guarantees that members is non-null here whenever inFolder is
            // true.
            if (inFolder && doc.id !in members!!) continue
            if (!LibraryTags.matches(doc, tags)) continue
            if (keys != null && !terms.all { term -> keys[i].contains(term) }) continue
            // All and Trash take every row left after the filters above.
            if (view == SmartView.ALL || view == SmartView.TRASH ||
                LibraryViews.matches(view, doc, inputs.state(doc.id), inputs.viewContext)) {
                out.add(doc)
            }
        }
        // A view with its own order re-sorts the filtered rows. Because the sort is stable, rows
        // that tie keep the order of the chosen sort.
        return (LibraryViews.ownOrder(view) { inputs.state(it) }?.let { out.sortedWith(it) } ?: out)
    }

    /** Per-view counts with every row in its default state. */
    private val baseCounts: IntArray by lazy {
        val counts = IntArray(SmartView.entries.size)
        documents.forEach { doc ->
            SmartView.entries.forEach { view ->
                if (LibraryViews.matches(view, doc, RowState.NONE)) counts[view.ordinal]++
            }
        }
        counts
    }

    fun counts(states: Map<String, RowState>): Map<SmartView, Int> {
        // The work happens on a copy, so the cached base counts stay at the default state for
        // later calls.
        val counts = baseCounts.copyOf()
        // Move each row with a non-default state from its default views to its current ones.
        states.forEach { (id, state) ->
            if (state != RowState.NONE) forEachPosition(id) { at ->
                val doc = documents[at]
                // A view that matches both the default and the current state gets -1 and then +1,
                // so its count does not change.
                SmartView.entries.forEach { view ->
                    if (LibraryViews.matches(view, doc, RowState.NONE)) counts[view.ordinal]--
                    if (LibraryViews.matches(view, doc, state)) counts[view.ordinal]++
                }
            }
        }
        // Views in ASKED_ELSEWHERE report zero here.
        return SmartView.entries.associateWith {
            if (it in ASKED_ELSEWHERE) 0 else counts[it.ordinal]
        }
    }

    /** Rows opened according to [states] or listed in [recentIds], most recently
     *  opened first, then in [recentIds] order. */
    fun recent(states: Map<String, RowState>, recentIds: List<String>): List<ZoteroClient.RemoteDocument> {
        // If an id appears twice in recentIds, associate keeps its last index.
        val here = recentIds.withIndex().associate { (i, id) -> id to i }
        val picked = java.util.BitSet(size)
        // A duplicated catalog id marks every position that holds it, so each copy can appear in
        // the result.
        states.forEach { (id, state) -> if (state.lastOpenedAt != null) forEachPosition(id) { picked.set(it) } }
        here.keys.forEach { id -> forEachPosition(id) { picked.set(it) } }
        // Each position is taken once, in catalog order.
        val candidates = ArrayList<ZoteroClient.RemoteDocument>(picked.cardinality())
        var at = picked.nextSetBit(0)
        while (at >= 0) {
            candidates.add(documents[at])
            at = picked.nextSetBit(at + 1)
        }
        // A null lastOpenedAt compares as the smallest value, so in this descending order rows
        // never opened come after every opened row.
        return candidates.sortedWith(
            compareByDescending<ZoteroClient.RemoteDocument> { states[it.id]?.lastOpenedAt }
                .thenBy { here[it.id] ?: Int.MAX_VALUE },
        )
    }

    /**
     * Every id present in the catalog has an entry in first, so checking repeats is not needed.
     */
    fun contains(id: String): Boolean = first.containsKey(id)

    companion object {
        /** An index over no documents. */
        val EMPTY = CatalogIndex(emptyList())

        /** The text a search term may match: title, authors, year, source,
         *  DOI, arXiv id and tags. */
        internal fun searchText(doc: ZoteroClient.RemoteDocument): String = listOfNotNull(
            doc.title,
            doc.authors,
            doc.year?.toString(),
            doc.source,
            doc.doi,
            doc.arxiv,
        ).plus(doc.tags).joinToString(" ")
    }
}
