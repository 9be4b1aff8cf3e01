package com.bradania.zotero.library

import androidx.compose.runtime.internal.StabilityInferred
import com.bradania.mendeley.text.CjkText
import com.bradania.zotero.zotero.ZoteroAnnotationRow
import com.bradania.zotero.zotero.ZoteroClient
import java.util.Locale

// Pure helpers for cross-paper annotation search and listing. Zotero-side
// annotations are dropped for any file that already has local annotations.
@StabilityInferred(parameters = 1)
internal object CrossPaperScope {
    /**
     * Order the user's collection tree depth-first so the collection picker
     * reads top-down (parents above their children). Cycles and orphans are
     * tolerated — anything the parent walk can't reach still lands at the
     * bottom, sorted alphabetically, so no collection is lost from the list.
     */
    fun collectionTree(folders: List<ZoteroClient.RemoteFolder>): List<CollectionRow> {
        val known = folders.mapTo(HashSet()) { it.id }
        // A parent that is unknown or is the folder itself is grouped under null, so that folder
        // is treated as a root instead of vanishing.
        val byParent = folders.groupBy { folder -> folder.parentId?.takeIf { it in known && it != folder.id } }
        val out = ArrayList<CollectionRow>(folders.size)
        val seen = HashSet<String>()
        fun walk(parent: String?, depth: Int) {
            val children = byParent[parent].orEmpty().sortedBy { it.name.lowercase(Locale.ROOT) }
            for (folder in children) {
                // The seen check stops a cycle from recursing forever and keeps a folder reachable
                // by two paths from being listed twice.
                if (!seen.add(folder.id)) continue
                out += CollectionRow(folder.id, folder.name, depth)
                walk(folder.id, depth + 1)
            }
        }
        walk(null, 0)
        // Only folders in a parent cycle with no root are left here; each such cycle is started at
        // its alphabetically first member at depth 0.
        for (folder in folders.filter { it.id !in seen }.sortedBy { it.name.lowercase(Locale.ROOT) }) {
            if (!seen.add(folder.id)) continue
            out += CollectionRow(folder.id, folder.name, 0)
            walk(folder.id, 1)
        }
        return out
    }

    /**
     * Builds the AnnotationScope for "this collection and its descendants":
     * the documents filed in any of those collections and the files those
     * documents point to.
     */
    fun of(
        collectionId: String,
        folders: List<ZoteroClient.RemoteFolder>,
        memberships: Map<String, Set<String>>,
        documents: List<ZoteroClient.RemoteDocument>,
    ): AnnotationScope {
        // Unlike the picker tree, parentId is used as-is, so a folder naming itself as parent is
        // simply ignored by the visited check below.
        val byParent = folders.groupBy { it.parentId }
        val collections = HashSet<String>()
        // Worklist instead of recursion so a deep folder chain cannot overflow
        // the stack.
        val pending = mutableListOf(collectionId)
        while (pending.isNotEmpty()) {
            val current = pending.removeAt(pending.lastIndex)
            // The add check both skips duplicates and ends cycles, so a looping parent chain still
            // terminates.
            if (collections.add(current)) {
                byParent[current].orEmpty().forEach { pending.add(it.id) }
            }
        }
        // A collection with no membership entry contributes no documents; documents without a
        // fileId are dropped from fileIds but kept in docIds.
        val docIds = collections.flatMapTo(HashSet()) { memberships[it].orEmpty() }
        val fileIds = documents.asSequence()
            .filter { it.id in docIds }
            .mapNotNullTo(HashSet()) { it.fileId }
        return AnnotationScope(fileIds, docIds)
    }

    /**
     * Metadata-only listing — no text search. Sorted the same way as `search`
     * so switching from blank to typed results doesn't reshuffle.
     */
    fun listed(
        rows: List<ZoteroAnnotationRow>,
        hasLocalAnnotations: (String) -> Boolean,
        scope: AnnotationScope? = null,
    ): List<ZoteroAnnotationRow> =
        shown(rows, hasLocalAnnotations, scope)
            .sortedWith(compareBy({ it.fileId }, { it.page }, { it.sortIndex.orEmpty() }))

    /**
     * Tokenised AND search across annotation text + comment, dropping any file
     * that has local annotations.
     */
    fun search(
        rows: List<ZoteroAnnotationRow>,
        query: String,
        hasLocalAnnotations: (String) -> Boolean,
        scope: AnnotationScope? = null,
        limit: Int = 200,
    ): List<ZoteroAnnotationRow> {
        val words = words(query)
        // A query of only whitespace, quotes, asterisks or parentheses returns nothing rather than
        // every row.
        if (words.isEmpty()) return emptyList()
        return shown(rows, hasLocalAnnotations, scope)
            .filter { row ->
                val haystack = CjkText.collapseSpaces("${row.text.orEmpty()}\n${row.comment.orEmpty()}").lowercase(Locale.ROOT)
                // Substring match, so "net" also hits "network"; word order and adjacency are not
                // checked.
                words.all { haystack.contains(it) }
            }
            .sortedWith(compareBy({ it.fileId }, { it.page }, { it.sortIndex.orEmpty() }))
            .take(limit)
    }

    /**
     * Splits a user query on whitespace into lowercase words, stripping
     * quotes, asterisks and parentheses and dropping empty words.
     */
    fun words(query: String): List<String> =
        query.split(Regex("\\s+"))
            .map { it.trim('"', '*', '(', ')').lowercase(Locale.ROOT) }
            .filter { it.isNotEmpty() }

    /**
     * A null scope means no collection filter, so every row whose file has no local annotations is
     * shown.
     */
    private fun shown(
        rows: List<ZoteroAnnotationRow>,
        hasLocalAnnotations: (String) -> Boolean,
        scope: AnnotationScope?,
    ): List<ZoteroAnnotationRow> {
        // Memo per file so hasLocalAnnotations runs once per file.
        val localByFile = HashMap<String, Boolean>()
        return rows.filter { row ->
            (scope == null || row.fileId in scope.fileIds) &&
                !localByFile.getOrPut(row.fileId) { hasLocalAnnotations(row.fileId) }
        }
    }
}
