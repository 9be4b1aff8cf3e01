/*
 * Resolves flat folders into a sorted tree once, at construction, and answers rows, children and
 * ancestors from the resulting maps. The init block groups folders by a checked parent id. It
 * adopts depth-first from the top-level folders and then from any folder left over, so each id is
 * placed exactly once. rows walks that tree and applies the collapse state, or, when a query is
 * given, a filter over folded names.
 */
package com.bradania.mendeley.library

import com.bradania.mendeley.mendeley.MendeleyClient
import java.text.Normalizer
import java.util.Locale

/**
 * The collection tree resolved from a flat list of folders, where each folder's
 * `parentId` points up its chain.
 */
class CollectionOutline(folders: List<MendeleyClient.RemoteFolder>) {

    /**
     * One visible line of the outline; depth is 0 for a root and grows by one per level.
     */
    data class Row(
        val folder: MendeleyClient.RemoteFolder,
        val depth: Int,
        val hasChildren: Boolean,
        val isExpanded: Boolean,
        /** With a filter active this is false on an ancestor shown only to reach a match. */
        val isMatch: Boolean,
    )

    /**
     * This counts the input list, duplicates included, so it can exceed the number of placed
     * folders.
     */
    val count: Int = folders.size

    /**
     * Top-level folders in display order, including folders raised to the top because their chain
     * never reached one.
     */
    private val roots: List<MendeleyClient.RemoteFolder>
    /**
     * Keyed by parent id; only folders that actually have placed children appear.
     */
    private val childrenByParent: Map<String, List<MendeleyClient.RemoteFolder>>
    /**
     * Child id to the parent it was placed under; roots have no entry.
     */
    private val parentById: Map<String, String>

    init {
        // Used to tell whether a parentId points at a listed folder.
        val ids = folders.mapTo(hashSetOf()) { it.id }
        // A parentId that names no listed folder, or the folder itself, is treated as null, so
        // that folder becomes top-level instead of disappearing.
        val byParent = folders.groupBy { folder -> folder.parentId?.takeIf { it in ids && it != folder.id } }

        // Ids already placed; add returning false means the folder is skipped.
        val placed = hashSetOf<String>()
        val roots = mutableListOf<MendeleyClient.RemoteFolder>()
        val childrenByParent = hashMapOf<String, MutableList<MendeleyClient.RemoteFolder>>()
        val parentById = hashMapOf<String, String>()

        // Adopt depth-first from the top-level folders. The visited set keeps a cycle in the
        // data from becoming one in the tree.
        fun adopt(parent: MendeleyClient.RemoteFolder) {
            // Siblings are sorted by lowercased name, so rows come out in a stable order whatever
            // order the input list had.
            val kids = byParent[parent.id].orEmpty().sortedBy { it.name.lowercase() }
            for (kid in kids) {
                // Every folder is placed once. The first parent to adopt it wins, so a duplicate
                // id is shown only once.
                if (placed.add(kid.id)) {
                    // A placed folder is listed under its parent and linked back to it, and then
                    // its own children are adopted in turn.
                    childrenByParent.getOrPut(parent.id) { mutableListOf() }.add(kid)
                    parentById[kid.id] = parent.id
                    adopt(kid)
                }
            }
        }

        // For example, A (no parent), B (parent A) and C (parent Z, not listed) give roots A then
        // C, with B under A.
        for (root in byParent[null].orEmpty().sortedBy { it.name.lowercase() }) {
            if (placed.add(root.id)) {
                roots.add(root)
                adopt(root)
            }
        }

        // Folders not reachable from a top-level folder (e.g. members of a cycle) are surfaced
        // at the root rather than dropped.
        for (orphan in folders.filter { it.id !in placed }.sortedBy { it.name.lowercase() }) {
            // Example: X with parent Y and Y with parent X never fall under the null key. X sorts
            // first, becomes a root and adopts Y, and Y's child X is already placed, so the walk
            // stops.
            if (placed.add(orphan.id)) {
                roots.add(orphan)
                adopt(orphan)
            }
        }

        this.roots = roots
        this.childrenByParent = childrenByParent
        this.parentById = parentById
    }

    /** True when any root folder has children. */
    val hasNesting: Boolean get() = roots.any { childrenByParent.containsKey(it.id) }

    /**
     * Direct children in sorted order; unknown or childless ids answer empty.
     */
    fun children(id: String): List<MendeleyClient.RemoteFolder> = childrenByParent[id].orEmpty()

    /** Parents, nearest first. A detached node answers empty. */
    fun ancestors(id: String): List<String> {
        val chain = mutableListOf<String>()
        val seen = hashSetOf(id)
        // Roots and unknown ids have no parent entry, so their chain is empty.
        var current = parentById[id]
        // The seen set stops the walk if a parent chain ever loops, so the call always ends.
        while (current != null && seen.add(current)) {
            chain.add(current)
            current = parentById[current]
        }
        return chain
    }

    /**
     * The filter is offered from [FILTER_THRESHOLD] folders on, and whenever a query is
     * already entered.
     */
    fun offersFilter(query: String): Boolean = count >= FILTER_THRESHOLD || query.isNotEmpty()

    /**
     * The visible rows, in display order.
     *
     * While filtering, each match is shown together with its ancestors and [collapsed] is
     * ignored.
     */
    fun rows(collapsed: Set<String> = emptySet(), query: String = ""): List<Row> {
        // The query is folded the same way as the names, so "E" matches "é".
        val needle = fold(query).trim()
        // An empty query, or one made only of spaces, gives null matches and so no filter at all.
        val matches = needle.takeIf { it.isNotEmpty() }
            ?.let { n -> foldedNames.filter { (_, folded) -> n in folded }.mapTo(hashSetOf()) { it.first } }
        // Null means "no filter", which is a different statement from "zero matches".
        val shown = matches?.let { hits -> hits.flatMapTo(HashSet(hits)) { ancestors(it) } }

        val out = mutableListOf<Row>()
        fun walk(folder: MendeleyClient.RemoteFolder, depth: Int) {
            // While filtering, only matches and their ancestors are emitted.
            if (shown != null && folder.id !in shown) return
            val kids = childrenByParent[folder.id].orEmpty()
            // While filtering, every shown row is expanded, or a collapsed ancestor would hide its
            // match.
            val expanded = shown != null || folder.id !in collapsed
            // isMatch is true on every row when no filter is active.
            out.add(Row(folder, depth, kids.isNotEmpty(), expanded, matches == null || folder.id in matches))
            // A collapsed folder still reports hasChildren, but its subtree is not emitted.
            if (expanded) kids.forEach { walk(it, depth + 1) }
        }

        // The filter walks the resolved tree itself rather than re-adopting matches.
        roots.forEach { walk(it, 0) }
        return out
    }

    /**
     * Every folder's id paired with its folded name, computed once on first use.
     */
    private val foldedNames: List<Pair<String, String>> by lazy {
        (roots + childrenByParent.values.flatten()).map { it.id to fold(it.name) }
    }

    companion object {
        /**
         * offersFilter compares this with count, which includes duplicates.
         */
        const val FILTER_THRESHOLD = 15

        /**
         * Unicode nonspacing marks, removed after NFKD decomposition; for example, "Élan" folds to
         * "elan".
         */
        private val COMBINING_MARKS = "\\p{Mn}+".toRegex()

        /**
         * Case- and accent-insensitive form of a name: decomposed, stripped of combining
         * marks and lowercased.
         */
        fun fold(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFKD)
            .replace(COMBINING_MARKS, "")
            .lowercase(Locale.ROOT)
    }
}
