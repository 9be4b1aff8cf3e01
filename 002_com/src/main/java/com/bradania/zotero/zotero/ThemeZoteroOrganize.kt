/*
 * Files the papers cited in a theme note under a tag, a top-level collection named after the
 * theme, or both, working through each Zotero library those papers come from. Papers are taken
 * from the note's passages and grouped by group id. For each library, `run` first resolves the
 * collection by reusing a remembered one, finding one with the same name or creating one, and then
 * updates each item. An item update reads the item, adds only the tag or collection it lacks, and
 * retries once on a version conflict. Results come back as a Report with counts and the
 * collections used, which the Collection JSON helpers can store.
 */
package com.bradania.zotero.zotero

import com.bradania.zotero.observability.DiagnosticLog
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

object ThemeZoteroOrganize {
    /**
     * Library key for papers without a group id; papers in a group use the group id itself, as
     * library() shows.
     */
    const val MY_LIBRARY = "user"

    data class Choice(val tag: Boolean = false, val collection: Boolean = false) {
        val any get() = tag || collection

        companion object {
            /**
             * Null input, malformed JSON and missing fields all fall back to false, so a bad
             * stored value turns organizing off instead of throwing.
             */
            fun decode(json: String?): Choice {
                val o = json?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return Choice()
                return Choice(tag = o.optBoolean("tag", false), collection = o.optBoolean("collection", false))
            }
        }

        fun encode(): String = JSONObject().put("tag", tag).put("collection", collection).toString()
    }

    data class Paper(val key: String, val groupId: String?)

    data class Collection(val key: String, val name: String) {
        companion object {
            /**
             * Reads account id, then library key, then remembered collection. Entries that are not
             * objects or that have an empty key are skipped, and accounts left with no entries are
             * dropped.
             */
            fun decodeAll(json: String?): Map<String, Map<String, Collection>> {
                val root = json?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return emptyMap()
                return root.keys().asSequence().associateWith { accountId ->
                    val libraries = root.optJSONObject(accountId) ?: JSONObject()
                    libraries.keys().asSequence()
                        .mapNotNull { libraryId ->
                            val entry = libraries.optJSONObject(libraryId) ?: return@mapNotNull null
                            val key = entry.optString("key").ifEmpty { return@mapNotNull null }
                            libraryId to Collection(key, entry.optString("name"))
                        }
                        .toMap()
                }.filterValues { it.isNotEmpty() }
            }

            /**
             * Returns null for an empty map instead of an empty object. Keys are written in sorted
             * order, so equal maps encode to the same string.
             */
            fun encodeAll(all: Map<String, Map<String, Collection>>): String? {
                if (all.isEmpty()) return null
                val root = JSONObject()
                all.toSortedMap().forEach { (accountId, libraries) ->
                    val byLibrary = JSONObject()
                    libraries.toSortedMap().forEach { (libraryId, collection) ->
                        byLibrary.put(libraryId, JSONObject().put("key", collection.key).put("name", collection.name))
                    }
                    root.put(accountId, byLibrary)
                }
                return root.toString()
            }
        }
    }

    /**
     * done counts papers whose update returned normally, including ones that needed no change.
     * forbidden counts refused papers for each library key, and failed counts papers hit by other
     * errors.
     */
    data class Report(
        val done: Int = 0,
        val forbidden: Map<String, Int> = emptyMap(),
        val failed: Int = 0,
        val collections: Map<String, Collection> = emptyMap(),
    ) {
        /**
         * collections is not consulted here.
         */
        fun isEmpty(): Boolean = done == 0 && forbidden.isEmpty() && failed == 0
    }

    fun library(groupId: String?): String = groupId ?: MY_LIBRARY

    /**
     * Keeps only non-local passage sources that have a document id, and drops repeats by key and
     * group while keeping first-seen order. An empty group id becomes null, so that paper counts
     * as part of the user library. For example, passages citing A, B, A in one group give [A, B].
     */
    fun papers(parts: List<ThemeZoteroNote.Part>): List<Paper> =
        parts.asSequence()
            .filterIsInstance<ThemeZoteroNote.Part.Passage>()
            .map { it.source }
            .filterNot { it.isLocal }
            .filter { it.documentId.isNotEmpty() }
            .mapTo(linkedSetOf()) { Paper(it.documentId, it.groupId?.takeIf(String::isNotEmpty)) }
            .toList()

    /**
     * The tags the item should carry afterwards, or null when nothing is added
     * or the item already carries the named tag.
     */
    fun tags(current: List<TagWrite>, adding: String?): List<TagWrite>? {
        // Existing tags are trimmed before comparing, so " Theme " counts as already present. run
        // passes an adding value that is already trimmed.
        if (adding == null || current.any { it.tag.trim() == adding }) return null
        return current + TagWrite(adding)
    }

    fun collections(current: List<String>, adding: String?): List<String>? {
        // Null means the collections need no write, which lets add skip the request when tags are
        // also null.
        if (adding == null || adding in current) return null
        return current + adding
    }

    /**
     * The remembered folder still counts only if it is live and still carries
     * the name this theme goes by.
     */
    fun isStillTheThemes(remembered: Collection, name: String, found: ZoteroClient.RemoteFolder?): Boolean {
        // found is the remote lookup of the remembered key. A missing or deleted folder, or a name
        // that no longer matches, means the collection must be resolved again.
        if (remembered.name != name || found == null) return false
        return !found.deleted
    }

    /**
     * Only top-level, non-deleted folders can match, and remote names are trimmed before
     * comparing. If several share the name, the first one wins.
     */
    fun sameNamed(name: String, collections: List<ZoteroClient.RemoteFolder>): ZoteroClient.RemoteFolder? =
        collections.firstOrNull { it.parentId == null && !it.deleted && it.name.trim() == name }

    /**
     * Failures are counted in the report rather than thrown; only
     * cancellation propagates.
     */
    suspend fun run(
        papers: List<Paper>,
        name: String,
        choice: Choice,
        remembered: Map<String, Collection>,
        library: ThemeZoteroLibrary,
    ): Report {
        val theme = name.trim()
        // With no action chosen, a blank name or no papers, nothing is contacted and an empty
        // Report is returned.
        if (!choice.any || theme.isEmpty() || papers.isEmpty()) return Report()

        var done = 0
        var failed = 0
        val forbidden = mutableMapOf<String, Int>()
        val collections = mutableMapOf<String, Collection>()

        // Libraries are handled in the order their first paper appears, and papers with a null
        // group id form one library.
        for (groupId in papers.map { it.groupId }.distinct()) {
            val inLibrary = papers.filter { it.groupId == groupId }
            val key = library(groupId)
            val folder = if (choice.collection) {
                try {
                    // The resolved collection is recorded under the library key before any item is
                    // written, so it reaches the Report even if those writes fail.
                    collection(theme, groupId, remembered[key], library).also { collections[key] = it }.key
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (isForbidden(error)) {
                        // A 403 while resolving the collection counts every paper of that library
                        // as forbidden and skips its items.
                        forbidden[key] = (forbidden[key] ?: 0) + inLibrary.size
                        continue
                    }
                    DiagnosticLog.record("zotero-note", "theme collection failed: ${error.javaClass.simpleName}")
                    // When tagging is also chosen, the library is still tagged without a
                    // collection; otherwise all its papers count as failed.
                    if (!choice.tag) {
                        failed += inLibrary.size
                        continue
                    }
                    null
                }
            } else {
                null
            }

            for ((index, paper) in inLibrary.withIndex()) {
                try {
                    add(if (choice.tag) theme else null, folder, paper, library)
                    done++
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (isForbidden(error)) {
                        // The rest of this library is counted as forbidden.
                        forbidden[key] = (forbidden[key] ?: 0) + inLibrary.size - index
                        break
                    }
                    DiagnosticLog.record("zotero-note", "theme tag/collection failed: ${error.javaClass.simpleName}")
                    // Other errors count only this paper, and the loop moves on to the next one.
                    failed++
                }
            }
        }
        return Report(done, forbidden, failed, collections)
    }

    suspend fun collection(
        name: String,
        groupId: String?,
        remembered: Collection?,
        library: ThemeZoteroLibrary,
    ): Collection {
        // The name check comes first, so a renamed theme needs no remote lookup. The remote folder
        // must also still exist and not be deleted.
        if (remembered != null && remembered.name == name &&
            isStillTheThemes(remembered, name, library.themeCollection(remembered.key, groupId))
        ) {
            return remembered
        }
        // Before creating a folder, an existing top-level folder with the same name is reused, so
        // repeated runs without a remembered collection do not make duplicates.
        sameNamed(name, library.themeCollections(groupId))?.let { return Collection(it.id, name) }
        return Collection(library.createThemeCollection(name, groupId), name)
    }

    suspend fun add(
        tag: String?,
        collection: String?,
        paper: Paper,
        library: ThemeZoteroLibrary,
    ) {
        // At most two attempts. Each one reads the item fresh and writes against its version. A
        // conflict on the first attempt retries with the newer version, and a conflict on the
        // second is rethrown.
        repeat(2) {
            val item = library.themeItem(paper.key, paper.groupId)
            val tags = tags(item.tags, tag)
            val collections = collections(item.collections, collection)
            // The item already has both the tag and the collection, so no write is made.
            if (tags == null && collections == null) return
            try {
                library.writeThemeItem(paper.key, paper.groupId, tags, collections, item.version)
                return
            } catch (error: ZoteroConflictException) {
                if (it > 0) throw error
            }
        }
    }

    /**
     * The dedicated exception and a general API error with status 403 both count as a refusal of
     * permission.
     */
    fun isForbidden(error: Throwable): Boolean =
        error is ZoteroForbiddenException || (error is ZoteroApiException && error.code == 403)

    /** A tag body carries its type only when the type is non-zero. */
    data class TagWrite(val tag: String, val type: Int? = null) {
        fun json(): JSONObject = JSONObject().put("tag", tag).apply {
            type?.takeIf { it != 0 }?.let { put("type", it) }
        }
    }

    /**
     * Builds the write body from only the lists that are given; a null list leaves its key out of
     * the body entirely.
     */
    fun patch(tags: List<TagWrite>?, collections: List<String>?): JSONObject =
        JSONObject().apply {
            collections?.let { put("collections", JSONArray(it)) }
            tags?.let { put("tags", JSONArray().apply { it.forEach { tag -> put(tag.json()) } }) }
        }
}
