package com.bradania.mendeley.library

import com.bradania.mendeley.mendeley.MendeleyAnnotationRow
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.text.CjkText

/**
 * Collection scoping, ordering and search for annotations across papers.
 */
object CrossPaperScope {

    /** By paper, then page, then from the top of the page down, then by id. */
    private val ORDER = compareBy<MendeleyAnnotationRow>(
        { it.documentId }, { it.page }, { -it.top }, { it.id },
    )

    /**
     * The panel's tree: every collection as a row, nested under its parent.
     *
     * A sub-collection whose parent is missing, or which names itself as parent, becomes a root.
     */
    fun collectionTree(folders: List<MendeleyClient.RemoteFolder>): List<CollectionRow> {
        val ids = folders.mapTo(HashSet()) { it.id }
        // A parent that is absent or is the folder itself maps to the null key, so walk(null, 0)
        // lists that folder as a root.
        val childrenOf = folders.groupBy { it.parentId?.takeIf { p -> p in ids && p != it.id } }
        val rows = ArrayList<CollectionRow>(folders.size)
        val visited = HashSet<String>()

        fun walk(parent: String?, depth: Int) {
            for (folder in childrenOf[parent].orEmpty().sortedBy { it.name.lowercase() }) {
                // A folder listed twice under one parent, or reached again, is emitted only once.
                if (!visited.add(folder.id)) continue
                rows += CollectionRow(folder.id, folder.name, depth)
                walk(folder.id, depth + 1)
            }
        }
        walk(null, 0)
        // A malformed mirror can contain a cycle. Such rows are reached from none of the roots above,
        // so list them at the root.
        for (folder in folders.filter { it.id !in visited }.sortedBy { it.name.lowercase() }) {
            // A walk from an earlier leftover can already have claimed this folder, so it is
            // checked again here.
            if (visited.add(folder.id)) {
                rows += CollectionRow(folder.id, folder.name, 0)
                walk(folder.id, 1)
            }
        }
        return rows
    }

    /**
     * The collection and every collection beneath it. `seen` makes a malformed mirror with
     * `A -> B -> A` terminate rather than loop.
     */
    fun subtree(collectionId: String, folders: List<MendeleyClient.RemoteFolder>): Set<String> {
        val childrenOf = folders.groupBy { it.parentId }
        val seen = LinkedHashSet<String>()
        val pending = mutableListOf(collectionId)
        while (pending.isNotEmpty()) {
            // Taking from the end makes this a depth-first stack; the order only affects iteration
            // of the returned set, which starts with collectionId.
            val id = pending.removeAt(pending.lastIndex)
            // A collection id is always in the result, even when no folder carries it.
            if (!seen.add(id)) continue
            for (child in childrenOf[id].orEmpty()) pending.add(child.id)
        }
        return seen
    }

    /** A collection, widened to everything beneath it and to the files of the documents among those. */
    fun of(
        collectionId: String,
        folders: List<MendeleyClient.RemoteFolder>,
        memberships: Map<String, Set<String>>,
        fileDocuments: Map<String, String>,
    ): AnnotationScope {
        val documents = HashSet<String>()
        for (id in subtree(collectionId, folders)) {
            for (document in memberships[id] ?: emptySet()) documents.add(document)
        }
        // A file is in scope when the document it belongs to is; files of other documents drop
        // out.
        val files = fileDocuments.filterValues { it in documents }.keys.toSet()
        return AnnotationScope(files, documents)
    }

    /**
     * The shown rows, optionally narrowed to a scope, in paper, page and position order.
     */
    fun listed(
        rows: List<MendeleyAnnotationRow>,
        hasLocalAnnotations: (String) -> Boolean,
        scope: AnnotationScope? = null,
    ): List<MendeleyAnnotationRow> = shown(rows, hasLocalAnnotations, scope).sortedWith(ORDER)

    /**
     * Every shown row whose text contains every word of the query, optionally narrowed to a scope,
     * at most `limit` of them.
     */
    fun search(
        rows: List<MendeleyAnnotationRow>,
        query: String,
        hasLocalAnnotations: (String) -> Boolean,
        scope: AnnotationScope? = null,
        limit: Int = 200,
    ): List<MendeleyAnnotationRow> {
        val words = words(query)
        // A query of only spaces, quotes, stars or parentheses matches nothing rather than
        // everything.
        if (words.isEmpty()) return emptyList()
        return shown(rows, hasLocalAnnotations, scope)
            .filter { row ->
                val text = CjkText.collapseSpaces(row.text).lowercase()
                // Words match as substrings in any order, so "net work" matches "network".
                words.all { text.contains(it) }
            }
            // The cap keeps the first rows in order.
            .sortedWith(ORDER)
            .take(limit)
    }

    /** Splits a query on whitespace into lowercase words, stripping quotes, `*` and parentheses. */
    fun words(query: String): List<String> =
        query.split(Regex("\\s+"))
            .map { it.trim('"', '*', '(', ')').lowercase() }
            .filter(String::isNotEmpty)

    /** Rows inside the scope whose paper has no local annotations. */
    private fun shown(
        rows: List<MendeleyAnnotationRow>,
        hasLocalAnnotations: (String) -> Boolean,
        scope: AnnotationScope?,
    ): List<MendeleyAnnotationRow> {
        // Asks once per paper, however many rows share it.
        val local = HashMap<String, Boolean>()
        // Papers with local annotations are hidden whatever the scope, because those annotations
        // take their place.
        return rows.filter { row ->
            (scope == null || row.documentId in scope.documentIds) &&
                !local.getOrPut(row.documentId) { hasLocalAnnotations(row.documentId) }
        }
    }
}
