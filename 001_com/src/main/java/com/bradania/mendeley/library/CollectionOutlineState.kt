package com.bradania.mendeley.library

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.mendeley.observability.Analytics

import java.util.concurrent.atomic.AtomicBoolean

/**
 * State for the library's collection outline: which folds are closed, per
 * library, and the type-to-find query that a fold/expand never clears.
 *
 * The closed set is read through [load] and written through [save], both keyed
 * by library; the query is held in memory only.
 */
class CollectionOutlineState(
    private val load: (String) -> Set<String>,
    private val save: (String, Set<String>) -> Unit,
) {
    var query: String by mutableStateOf("")

    val isFiltering: Boolean get() = query.isNotBlank()

    /**
     * Closed folds, cached per library; [revision] makes Compose recompose when
     * the cache changes. The cache is the source of truth: [save] persists what
     * was written here and is never read back.
     */
    private val closed = mutableMapOf<String, Set<String>>()
    private var revision by mutableIntStateOf(0)

    fun collapsed(library: String): Set<String> {
        // Reading the counter registers a dependency, so a later store that bumps it recomposes
        // this reader even though the map itself is not observable.
        revision // make the reader recompose when this set changes under them
        // The first read of a library loads it once; after that the cache wins, so a save that
        // fails is not seen until the process restarts.
        return closed.getOrPut(library) { load(library) }
    }

    fun toggle(id: String, library: String) {
        val now = collapsed(library)
        // Sets are immutable here, so each toggle builds a new set and hands it to store, never
        // mutating the cached one.
        store(library, if (id in now) now - id else now + id)
        noteFoldUsed()
    }

    /**
     * Open every given fold, without ever closing one already open. Stores only
     * when something changed.
     */
    fun expand(ids: Collection<String>, library: String) {
        val now = collapsed(library)
        // Ids that are not closed just fall out of the subtraction, so expand can only open folds.
        val remaining = now - ids.toSet()
        // An equal size means nothing was removed, which skips a save and a recomposition.
        if (remaining.size != now.size) store(library, remaining)
    }

    /**
     * A paper was picked out of the outline: reported as collection search
     * while a query is active.
     */
    fun notePicked() {
        if (isFiltering) {
            Analytics.featureUsed(Analytics.Feature.COLLECTION_SEARCH, surface = Analytics.Surface.LIBRARY)
        }
    }

    /** Opens a subcollection: reports it and expands every ancestor of [id]. */
    fun enter(id: String, outline: CollectionOutline, library: String) {
        Analytics.featureUsed(Analytics.Feature.SUBCOLLECTION_OPEN, surface = Analytics.Surface.LIBRARY)
        // Only ancestors are opened; the fold of the entered id itself keeps its state.
        expand(outline.ancestors(id), library)
    }

    private fun store(library: String, ids: Set<String>) {
        closed[library] = ids
        save(library, ids)
        // Bump last, after the cache holds the new set, so a recomposition never reads the old
        // one.
        revision++
    }

    companion object {
        private val foldReported = AtomicBoolean(false)

        /** Reports fold use once per process. */
        fun noteFoldUsed() {
            // compareAndSet lets exactly one caller win even when several threads toggle at once.
            if (foldReported.compareAndSet(false, true)) {
                Analytics.featureUsed(Analytics.Feature.COLLECTION_FOLD, surface = Analytics.Surface.LIBRARY)
            }
        }

        internal fun resetFoldReportForTest() {
            foldReported.set(false)
        }

        /**
         * The preference namespace for a library: the personal library and each
         * group fold independently.
         */
        fun libraryKey(groupId: String?): String =
            if (groupId == null) "personal" else "group:$groupId"
    }
}
