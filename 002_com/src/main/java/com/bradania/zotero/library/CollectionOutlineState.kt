package com.bradania.zotero.library

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.zotero.observability.Analytics

import java.util.concurrent.atomic.AtomicBoolean

/**
 * The collapse state that outlines show: which collections are currently closed,
 * for which library, plus the search [query].
 *
 * Collapsed sets are seeded from [load] on first use per library and handed to
 * [save] on every change.
 *
 * **Interface:** [isFiltering], [collapsed], [toggle], [expand], [notePicked],
 * [enter], [noteFoldUsed], plus the search [query].
 */
class CollectionOutlineState(
    private val load: (library: String) -> Set<String>,
    private val save: (library: String, ids: Set<String>) -> Unit,
) {
    /** What the outline is filtering by. Blank means it is not filtering. */
    var query by mutableStateOf("")

    /**
     * Keyed by the value of libraryKey, so the personal library and each group keep separate
     * collapsed sets.
     */
    private val closed = HashMap<String, Set<String>>()

    /** Bumped by every change, so readers of [collapsed] observe it. */
    private var revision by mutableIntStateOf(0)

    /** Whether [query] holds anything but whitespace. */
    val isFiltering: Boolean get() = query.isNotBlank()

    /** The collapsed collections of one library, seeded from persistence once. */
    fun collapsed(library: String): Set<String> {
        revision // Observing it here recomposes the reader on every change.
        // Reads never write to persistence; a library seen for the first time is loaded once and
        // cached, even when its set is empty.
        return closed.getOrPut(library) { load(library) }
    }

    /** Open or close one branch, remember it, report the first use. */
    fun toggle(id: String, library: String) {
        val now = collapsed(library)
        // Toggling the same id twice restores the original set, since minus and plus on a set each
        // change one member.
        store(library, if (id in now) now - id else now + id)
        noteFoldUsed()
    }

    /** Open the given branches; stores only when one of them was closed. */
    fun expand(ids: Collection<String>, library: String) {
        val now = collapsed(library)
        val open = now - ids.toSet()
        // Sets hold no duplicates, so a smaller size means at least one given id was collapsed;
        // ids that were already open cost no save.
        if (open.size != now.size) store(library, open)
    }

    /** Reports the search as used when a collection is picked while filtering. */
    fun notePicked() {
        if (isFiltering) {
            Analytics.featureUsed(Analytics.Feature.COLLECTION_SEARCH, surface = Analytics.Surface.LIBRARY)
        }
    }

    /** Look inside a collection: report the drill-in and open the branches leading to it. */
    fun enter(id: String, outline: CollectionOutline, library: String) {
        Analytics.featureUsed(Analytics.Feature.SUBCOLLECTION_OPEN, surface = Analytics.Surface.LIBRARY)
        // Only ancestors are opened; the entered collection itself keeps its own collapse state.
        expand(outline.ancestors(id), library)
    }

    private fun store(library: String, ids: Set<String>) {
        closed[library] = ids
        save(library, ids)
        // Bumped last, after the map and persistence agree, so a recomposition triggered here
        // reads the stored set.
        revision++
    }

    /**
     * The first fold in a process is reported once; every later call returns
     * after one atomic check.
     */
    companion object {
        private val foldReported = AtomicBoolean(false)

        /** Which library a set of collapsed keys belongs to. */
        fun libraryKey(groupId: String?): String = groupId?.let { "group:$it" } ?: "personal"

        fun noteFoldUsed() {
            // compareAndSet lets exactly one caller win even when toggles race across threads, so
            // the event fires at most once per process.
            if (foldReported.compareAndSet(false, true)) {
                Analytics.featureUsed(Analytics.Feature.COLLECTION_FOLD, surface = Analytics.Surface.LIBRARY)
            }
        }

        /** Test seam: the first-use latch is process state. */
        internal fun resetFoldReportForTest() = foldReported.set(false)
    }
}
