package com.bradania.desktop.workspace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The workspace's open set: the papers a desk is keeping your place for, owned by its Workspace.
 *
 * Ordered: insertion order until the user reorders, which sticks. The set is capped at
 * [MAX_OPEN]; admitting past the cap evicts from the front of the order.
 */
internal class OpenShelf {
    var entries: List<ShelfEntry> by mutableStateOf(emptyList())
        private set

    val size: Int get() = entries.size
    val isEmpty: Boolean get() = entries.isEmpty()

    fun contains(documentId: String) = entries.any { it.documentId == documentId }
    fun entry(documentId: String): ShelfEntry? = entries.firstOrNull { it.documentId == documentId }
    fun indexOf(documentId: String) = entries.indexOfFirst { it.documentId == documentId }

    /**
     * Admit [paper] (a re-key, not a second record, when its id is already shelved) and evict
     * entries from the front until there is room under the cap. An entry marked in [keep] is
     * passed over; if only kept entries remain, the first one is evicted anyway.
     * Companions are refused at the gate. Returns the evicted papers.
     */
    fun admit(paper: OpenPaper, keep: Set<String> = emptySet()): List<OpenPaper> {
        if (paper.isCompanion) return emptyList()
        val clean = forShelf(paper)

        // Re-admitting a shelved id is a re-key, not a second record.
        val at = indexOf(clean.documentId)
        if (at >= 0) {
            // Copying the list before replacing the entry assigns a new list to the state, which
            // is what lets Compose see the change; the entry keeps its place, view and page count.
            entries = entries.toMutableList().also { it[at] = it[at].copy(paper = clean) }
            return emptyList()
        }

        val evicted = mutableListOf<OpenPaper>()
        val sortedEntries = entries.toMutableList()
        // Evicts until there is room for one more, so with 8 entries and a cap of 8 one entry
        // leaves and the new paper becomes the eighth.
        while (sortedEntries.size >= MAX_OPEN) {
            // When every remaining entry is in keep, the front one goes anyway, so the cap always
            // holds.
            val evict = sortedEntries.firstOrNull { it.documentId !in keep } ?: sortedEntries.first()
            sortedEntries.remove(evict)
            evicted += evict.paper
        }

        // The new paper always lands at the end of the order, after any reordered entries.
        entries = sortedEntries + ShelfEntry(clean)
        return evicted
    }

    /** Drop an entry. Returns its original index, or -1 when it was not shelved. */
    fun remove(documentId: String): Int {
        val at = indexOf(documentId)
        // Removes by index, so only the first entry with that id is dropped.
        if (at >= 0) entries = entries.filterIndexed { i, _ -> i != at }
        return at
    }

    /** Move the entry for [documentId] to [toIndex] (drag reorder), clamped; the new order sticks. */
    fun move(documentId: String, toIndex: Int) {
        val from = indexOf(documentId)
        if (from < 0) return
        // An index past either end clamps to the first or last slot; a move to 20 on a shelf of 5
        // lands at index 4.
        val to = toIndex.coerceIn(0, entries.size - 1)
        if (from == to) return
        val next = entries.toMutableList()
        next.add(to, next.removeAt(from))
        entries = next
    }

    /**
     * Attach what the pane last reported about [documentId], stamped fresh. Nothing changes when
     * the same view and page count are already recorded as fresh.
     */
    fun noteView(documentId: String, view: PaperView, pageCount: Int = 0) {
        val at = indexOf(documentId)
        if (at < 0) return
        val existing = entries[at]
        // Skipping an unchanged report avoids writing an equal but new list to the state.
        if (existing.view == view && existing.viewIsFresh && existing.pageCount == pageCount) return
        entries = entries.toMutableList()
            .also { it[at] = existing.copy(view = view, viewIsFresh = true, pageCount = pageCount) }
    }

    /**
     * The next/previous paper in shelf order from [from], wrapping at the ends. [from] itself and
     * any id in [skip] are passed over; returns null when nothing else qualifies.
     */
    fun step(from: String?, delta: Int, skip: Set<String> = emptySet()): ShelfEntry? {
        val n = entries.size
        if (n == 0 || delta == 0) return null
        // When from is null or not shelved, the start sits just outside the list, so a forward
        // walk begins at index 0 and a backward walk at the last entry.
        val here = indexOf(from.orEmpty()).let {
            if (it >= 0) it else if (delta > 0) -1 else n
        }
        val step = if (delta > 0) 1 else -1
        // walk the ring until we come back to where we started
        for (k in 1..n) {
            // floorMod keeps the index in range for negative steps: from 0 with step -1 over 5
            // entries gives 4.
            val next = entries[Math.floorMod(here + step * k, n)]
            if (next.documentId != from && next.documentId !in skip) return next
        }
        return null
    }

    /** Replace the whole set, dropping companions and duplicates and trimming to the cap. */
    fun restore(saved: List<ShelfEntry>, keep: Set<String> = emptySet()) {
        // Companions are filtered before duplicates, and the first entry for each id wins.
        val admitted = saved.filterNot { it.paper.isCompanion }
            .distinctBy { it.documentId }
            .map { it.copy(paper = forShelf(it.paper), viewIsFresh = false) }
            .toMutableList()
        // Unlike admit, this trims down to the cap itself rather than leaving room for one more.
        while (admitted.size > MAX_OPEN) {
            val evict = admitted.firstOrNull { it.documentId !in keep } ?: admitted.first()
            admitted.remove(evict)
        }
        entries = admitted
    }

    /**
     * Evicted papers are not returned here, unlike admit.
     */
    fun clear() { entries = emptyList() }

    companion object {
        /** The open set's stored form: a copy of [paper] with its transient fields cleared. */
        private fun forShelf(paper: OpenPaper): OpenPaper = paper.copy(
            paper.component1(),
            paper.component2(),
            paper.component3(),
            paper.component4(),
            paper.component5(),
            paper.component6(),
            null,
            null,
            paper.component9(),
            0L,
            null,
            paper.component12(),
            paper.component13(),
            false,
        )

        /** The open set's cap. */
        const val MAX_OPEN = 8
    }
}
