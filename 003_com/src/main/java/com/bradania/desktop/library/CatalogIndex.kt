package com.bradania.desktop.library

import com.bradania.mendeley.mendeley.MendeleyClient.RemoteDocument
import java.util.BitSet

/**
 * Precomputed lookups over one catalog snapshot. The per-sort orders, search keys, tag
 * frequencies and base view counts are built lazily on first use and then reused by every
 * listing, count and recent-view call.
 */
class CatalogIndex(val documents: List<RemoteDocument>) {

    /**
     * The catalog may carry the same id more than once. [first] holds the first position of each
     * id; [repeats] holds the positions of any later documents with the same id.
     */
    private val first = HashMap<String, Int>(documents.size * 2)
    private val repeats = HashMap<String, IntArray>()

    val size: Int get() = documents.size

    init {
        documents.forEachIndexed { i, doc ->
            if (first.putIfAbsent(doc.id, i) != null) {
                // An id seen before keeps its first position in first; each later position is
                // appended, so repeats lists them in catalog order. A new array is built per
                // append.
                repeats[doc.id] = (repeats[doc.id] ?: IntArray(0)) + i
            }
        }
    }

    operator fun contains(id: String) = first.containsKey(id)

    /**
     * Runs [action] for every position in [documents] that carries [id], the first one first.
     */
    private inline fun forEachPosition(id: String, action: (Int) -> Unit) {
        /** An id the catalog does not carry has no positions. */
        val at = first[id] ?: return
        action(at)
        repeats[id]?.forEach(action)
    }

    private val searchKeys by lazy { Array(size) { normalizeForSearch(searchText(documents[it])) } }
    val tagFrequencies by lazy { LibraryTags.frequencies(documents) }
    /** A permutation of positions per sort, computed on first use. */
    private val orders = DesktopLibrary.Sort.entries.associateWith { sort -> lazy { order(sort) } }

    /** Per-view counts with every row in its default state, from a single pass over the catalog. */
    private val baseCounts by lazy {
        IntArray(SmartView.entries.size).also { result ->
            for (doc in documents) for (view in SmartView.entries) {
                if (LibraryViews.matches(view, doc, RowState.NONE)) result[view.ordinal]++
            }
        }
    }

    /**
     * Builds the order for [sort], the base view counts and the tag frequencies, so that later
     * calls only look them up.
     */
    fun prepare(sort: DesktopLibrary.Sort): CatalogIndex {
        // Touching value forces the lazy order to be computed now.
        orders.getValue(sort).value
        baseCounts
        tagFrequencies
        return this
    }

    /** Builds the search keys ahead of the first query. */
    fun prepareSearch() { searchKeys }

    private fun order(sort: DesktopLibrary.Sort): IntArray {
        val positions = (0 until size).toList()
        return when (sort) {
            /** Stable sort: creation date, then document in catalog order. */
            DesktopLibrary.Sort.RECENTLY_ADDED -> positions.sortedByDescending { documents[it].created.orEmpty() }
            // A missing date sorts as an empty string, after every present date in this descending
            // order.
            DesktopLibrary.Sort.RECENTLY_MODIFIED -> positions.sortedByDescending { documents[it].lastModified.orEmpty() }
            DesktopLibrary.Sort.TITLE -> {
                // Keys are computed once per position rather than on each comparison.
                val keys = Array(size) { normalizeForSearch(documents[it].title) }
                positions.sortedBy { keys[it] }
            }
            // A missing year counts as 0 and sorts after every positive year.
            DesktopLibrary.Sort.YEAR -> positions.sortedByDescending { documents[it].year ?: 0 }
        }.toIntArray()
    }

    /**
     * Lists the documents that [inputs] selects, in the chosen sort order. [checkpoint] is invoked
     * once every 1024 positions.
     */
    fun list(inputs: ListInputs, checkpoint: () -> Unit = {}): List<RemoteDocument> {
        val members = inputs.members
        val inFolder = inputs.folderId != null
        // A folder whose member set is unknown lists nothing; the view still gets an empty list so
        // its own handling applies.
        if (inFolder && members == null) return LibraryViews.apply(inputs.view, emptyList(), { inputs.state(it) }, inputs.viewContext)
        val terms = searchTerms(inputs.query)
        val keys = if (terms.isEmpty()) null else searchKeys
        val view = inputs.view
        val tags = inputs.tags
        val out = ArrayList<RemoteDocument>()
        val order = orders.getValue(inputs.sort).value
        for ((n, i) in order.withIndex()) {
            // Fires at positions 0, 1024, 2048 and so on, so a 3000-document order calls it three
            // times.
            if (n and 1023 == 0) checkpoint()
            val doc = documents[i]
            if (inFolder && doc.id !in members!!) continue
            if (!LibraryTags.matches(doc, tags)) continue
            // Every term must occur in the document's key; with no terms the search keys are never
            // built.
            if (keys != null && !terms.all(keys[i]::contains)) continue
            if (view == SmartView.ALL || view == SmartView.TRASH || LibraryViews.matches(view, doc, inputs.state(doc.id), inputs.viewContext)) out += doc
        }
        /** A view that brings its own order keeps it over the chosen sort. */
        return LibraryViews.ownOrder(view, inputs::state)?.let { out.sortedWith(it) } ?: out
    }

    /**
     * The per-view counts for the given row states: starting from the base counts, every row with
     * a non-default state has its default contribution removed and its actual one added. Search
     * and tags do not enter these numbers.
     */
    fun counts(states: Map<String, RowState>): Map<SmartView, Int> {
        // Copied so the cached base counts stay unchanged across calls.
        val counts = baseCounts.copyOf()
        for ((id, state) in states) {
            // A default state contributes exactly what baseCounts already holds, so it needs no
            // adjustment.
            if (state == RowState.NONE) continue
            forEachPosition(id) { position ->
                val doc = documents[position]
                for (view in SmartView.entries) {
                    // Each position of a repeated id is adjusted separately, matching baseCounts,
                    // which counted every position once.
                    if (LibraryViews.matches(view, doc, RowState.NONE)) counts[view.ordinal]--
                    if (LibraryViews.matches(view, doc, state)) counts[view.ordinal]++
                }
            }
        }
        /** Views in [ASKED_ELSEWHERE] report 0. */
        return SmartView.entries.associateWith { if (it in ASKED_ELSEWHERE) 0 else counts[it.ordinal] }
    }

    /**
     * The documents that were opened according to [states] or are listed in [recentIds]: most
     * recently opened first, then in the order of [recentIds].
     */
    fun recent(states: Map<String, RowState>, recentIds: List<String>): List<RemoteDocument> {
        // If recentIds repeats an id, associate keeps its last index.
        val here = recentIds.withIndex().associate { (i, id) -> id to i }
        /**
         * Collected as positions: ids the catalog does not carry are skipped, and every position
         * is taken only once.
         */
        val picked = BitSet(size)
        // Setting a bit twice is harmless, so an id both opened and listed in recentIds yields
        // each of its positions once.
        for ((id, state) in states) if (state.lastOpenedAt != null) forEachPosition(id, picked::set)
        for (id in here.keys) forEachPosition(id, picked::set)
        val candidates = ArrayList<RemoteDocument>(picked.cardinality())
        // Bits are visited in ascending order, so candidates start in catalog order before the
        // stable sort.
        var i = picked.nextSetBit(0)
        while (i >= 0) {
            candidates += documents[i]
            i = picked.nextSetBit(i + 1)
        }
        return candidates
            .sortedWith(
                compareByDescending<RemoteDocument> { states[it.id]?.lastOpenedAt }
                    .thenBy { here[it.id] ?: Int.MAX_VALUE },
            )
    }

    companion object {
        val EMPTY = CatalogIndex(emptyList())

        internal fun searchText(doc: RemoteDocument): String =
            listOfNotNull(doc.title, doc.authors, doc.year?.toString(), doc.source, doc.doi, doc.arxiv).plus(doc.tags).joinToString(" ")
    }
}
