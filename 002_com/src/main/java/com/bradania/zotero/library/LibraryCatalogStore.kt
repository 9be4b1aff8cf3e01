/*
 * Keeps a cached catalog for each library scope of one user, with one JSON file per scope in a
 * per-user directory. save encodes a Snapshot and writes it on the IO dispatcher while holding a
 * mutex shared by every store for the same userId. load reads the file back through decode and
 * returns null when the file is missing or cannot be parsed. savedScopes recovers scope keys from
 * file names through scopeKeyOf, which reverses the naming used by file.
 */
package com.bradania.zotero.library

import android.content.Context
import com.bradania.zotero.util.AtomicFiles
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient.RemoteDocument
import com.bradania.zotero.zotero.ZoteroClient.RemoteFolder
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cached view of one Zotero library scope (personal library or a group library) - the document
 * list, the folders, the memberships and the trashed set, persisted as a single JSON file per scope.
 */
class LibraryCatalogStore(context: Context, private val userId: String) {

    /**
     * An empty scopeKey stands for the personal scope. The scopeKey is not written into the JSON,
     * so on load it comes from the file name. In memberships, each document id maps to a set of
     * strings that are written sorted.
     */
    class Snapshot(
        val scopeKey: String,
        val syncedAtIso: String,
        val documents: List<RemoteDocument>,
        val folders: List<RemoteFolder>,
        val memberships: Map<String, Set<String>>,
        val trashed: List<RemoteDocument>,
        /** Null when no progress was recorded; [effectiveProgress] then falls back to
         *  [MembershipProgress.legacy]. */
        val membershipProgress: MembershipProgress? = null,
        /** Zotero library version this snapshot reflects; null when unknown. */
        val libraryVersion: Int? = null
    ) {
        /** The recorded progress, or one derived from [folders] and [memberships] when none
         *  was recorded. */
        val effectiveProgress: MembershipProgress?
            get() = membershipProgress ?: MembershipProgress.legacy(folders, memberships)
    }

    /**
     * The per-user directory is shared by file, savedScopes and clear. It may not exist until the
     * first save creates it.
     */
    private val root = AccountStore.catalogDir(context, userId)

    /**
     * An empty key is written as "personal". For example, "" gives catalog-personal.json and "g7"
     * gives catalog-g7.json.
     */
    private fun file(scopeKey: String) =
        File(root, "catalog-${scopeKey.ifEmpty { "personal" }}.json")

    /** Scopes with a persisted catalog, derived from file names. */
    fun savedScopes(): List<String> = root.listFiles().orEmpty()
        .mapNotNull { scopeKeyOf(it.name) }
        .sorted()

    /**
     * Reads happen without the write lock. Any exception from reading, parsing or decoding,
     * including a missing required key, makes the result null rather than propagating.
     */
    suspend fun load(scopeKey: String): Snapshot? = withContext(Dispatchers.IO) {
        val f = file(scopeKey)
        if (!f.exists()) return@withContext null
        runCatching {
            val parsed = JSONObject(f.readText())
            decode(scopeKey, parsed)
        }.getOrNull()
    }

    /**
     * Throws IllegalStateException when AtomicFiles.writeText reports failure, so callers see a
     * failed write instead of silently keeping stale data.
     */
    suspend fun save(snapshot: Snapshot) {
        withContext(Dispatchers.IO) {
            // One writer at a time per user, so concurrent saves don't interleave.
            writeLock(userId).withLock {
                // The directory is created on demand here. If it already exists, the false result
                // of mkdirs is ignored.
                root.mkdirs()
                if (!AtomicFiles.writeText(file(snapshot.scopeKey), encode(snapshot).toString())) {
                    throw IllegalStateException("catalog save failed")
                }
            }
        }
    }

    /** Removes every persisted scope for this login. */
    fun clear() {
        // listFiles returns null when the directory is absent, so this does nothing in that case.
        // It deletes every file in the directory without taking the write lock.
        root.listFiles()?.forEach { it.delete() }
    }

    companion object {
        /**
         * The map lives in the companion, so separate store instances for the same user share one
         * Mutex. With getOrPut on a ConcurrentMap, the first mutex stored is the one every racing
         * caller gets. Entries are never removed.
         */
        private val writeLocks = ConcurrentHashMap<String, Mutex>()
        private fun writeLock(userId: String): Mutex =
            writeLocks.getOrPut(userId) { Mutex() }

        /** Scope label of a catalog file name; null for anything that is not one of this class's
         *  files. `personal` maps back to the empty personal-scope key, the way [file] writes it. */
        fun scopeKeyOf(name: String): String? {
            // For example, "catalog-g7.json" gives "g7" and "catalog-personal.json" gives "".
            // "catalog-.json" and "notes.txt" both give null.
            if (!name.startsWith("catalog-") || !name.endsWith(".json")) return null
            val label = name.removePrefix("catalog-").removeSuffix(".json")
            return label.takeIf { it.isNotEmpty() }?.let { if (it == "personal") "" else it }
        }

        /**
         * Nullable values go through putOpt, so their keys are left out when null. The
         * membershipProgress key is written only when progress was recorded, so a reload leaves it
         * null and effectiveProgress falls back to the legacy derivation.
         */
        internal fun encode(snapshot: Snapshot): JSONObject = JSONObject()
            .put("syncedAt", snapshot.syncedAtIso)
            .put("documents", JSONArray(snapshot.documents.map { documentToJson(it) }))
            .put("folders", JSONArray(snapshot.folders.map { f ->
                JSONObject().put("id", f.id).put("name", f.name)
                    .putOpt("parentId", f.parentId).put("version", f.version)
            }))
            .put("memberships", JSONObject().apply {
                // Sorting makes equal sets serialize to the same array order.
                snapshot.memberships.forEach { (docId, tags) ->
                    put(docId, JSONArray(tags.sorted()))
                }
            })
            .put("trashed", JSONArray(snapshot.trashed.map { documentToJson(it) }))
            .also { json -> snapshot.membershipProgress?.let { json.put("membershipProgress", it.toJson()) } }
            .putOpt("libraryVersion", snapshot.libraryVersion)

        /**
         * The keys folders, memberships, syncedAt and documents are required, and any of them
         * missing throws. trashed, membershipProgress and libraryVersion may be absent. A
         * libraryVersion of 0 or below, or a missing one, decodes as null.
         */
        internal fun decode(scopeKey: String, root: JSONObject): Snapshot {
            val folders = root.getJSONArray("folders")
            val memberships = root.getJSONObject("memberships")
            // When trashed is missing, optJSONArray gives null, which becomes an empty list below.
            val trashed = root.optJSONArray("trashed")
            return Snapshot(
                scopeKey = scopeKey,
                syncedAtIso = root.getString("syncedAt"),
                documents = root.getJSONArray("documents").mapObjects { documentFromJson(it) },
                folders = folders.mapObjects { o ->
                    RemoteFolder(
                        id = o.getString("id"),
                        name = o.getString("name"),
                        parentId = o.optString("parentId").takeIf { it.isNotEmpty() },
                        version = o.optInt("version", 0)
                    )
                },
                memberships = memberships.keys().asSequence().associateWith { docId ->
                    val tags = memberships.getJSONArray(docId)
                    (0 until tags.length()).map { tags.getString(it) }.toSet()
                },
                trashed = trashed?.mapObjects { documentFromJson(it) } ?: emptyList(),
                membershipProgress = root.optJSONObject("membershipProgress")?.let { json ->
                    // A malformed progress entry is dropped rather than failing the whole catalog.
                    runCatching { MembershipProgress.fromJson(json) }.getOrNull()
                },
                libraryVersion = root.optInt("libraryVersion", 0).takeIf { it > 0 }
            )
        }

        /**
         * Every nullable field is omitted when null, and documentFromJson relies on the absence of
         * year, inZfs and citationCount to restore null.
         */
        private fun documentToJson(d: RemoteDocument): JSONObject = JSONObject()
            .put("id", d.id)
            .put("title", d.title)
            .putOpt("year", d.year)
            .put("authors", d.authors)
            .put("authorNames", JSONArray(d.authorNames))
            .putOpt("source", d.source)
            .putOpt("created", d.created)
            .putOpt("lastModified", d.lastModified)
            .put("tags", JSONArray(d.tags))
            .putOpt("doi", d.doi)
            .putOpt("arxiv", d.arxiv)
            .putOpt("fileId", d.fileId)
            .putOpt("filehash", d.filehash)
            .putOpt("fileName", d.fileName)
            .put("collections", JSONArray(d.collections))
            .putOpt("groupId", d.groupId)
            .put("itemType", d.itemType)
            .put("version", d.version)
            .putOpt("linkMode", d.linkMode)
            .putOpt("linkedPath", d.linkedPath)
            .putOpt("fileMtime", d.fileMtime)
            .putOpt("inZfs", d.inZfs)
            .putOpt("citationCount", d.citationCount)
            .putOpt("citationSource", d.citationSource)
            .putOpt("readStatus", d.readStatus)

        /**
         * String fields stored as empty strings come back as null, so empty and null cannot be
         * told apart. year, inZfs and citationCount are checked with has, so a stored 0 or false
         * survives. fileMtime instead maps 0 to null, so a stored citationCount of 0 stays 0 while
         * a fileMtime of 0 becomes null. A missing itemType becomes "document", and a missing
         * version becomes 0.
         */
        private fun documentFromJson(o: JSONObject): RemoteDocument = RemoteDocument(
            id = o.getString("id"),
            title = o.getString("title"),
            year = if (o.has("year")) o.getInt("year") else null,
            authors = o.optString("authors"),
            authorNames = o.optJSONArray("authorNames").toStringList(),
            source = o.optString("source").ifEmpty { null },
            created = o.optString("created").ifEmpty { null },
            lastModified = o.optString("lastModified").ifEmpty { null },
            tags = o.optJSONArray("tags").toStringList(),
            doi = o.optString("doi").ifEmpty { null },
            arxiv = o.optString("arxiv").ifEmpty { null },
            fileId = o.optString("fileId").ifEmpty { null },
            filehash = o.optString("filehash").ifEmpty { null },
            fileName = o.optString("fileName").ifEmpty { null },
            collections = o.optJSONArray("collections").toStringList(),
            groupId = o.optString("groupId").ifEmpty { null },
            itemType = o.optString("itemType").ifEmpty { "document" },
            version = o.optInt("version", 0),
            linkMode = o.optString("linkMode").ifEmpty { null },
            linkedPath = o.optString("linkedPath").ifEmpty { null },
            fileMtime = o.optLong("fileMtime", 0L).takeIf { it > 0L },
            inZfs = if (o.has("inZfs")) o.optBoolean("inZfs") else null,
            citationCount = if (o.has("citationCount")) o.optInt("citationCount") else null,
            citationSource = o.optString("citationSource").ifEmpty { null },
            readStatus = o.optString("readStatus").ifEmpty { null }
        )

        /**
         * A null array, from a missing optional key, gives an empty list.
         */
        private fun JSONArray?.toStringList(): List<String> =
            if (this == null) emptyList() else (0 until length()).map { getString(it) }

        /**
         * getJSONObject throws when an element is not an object, which fails the whole decode and
         * makes load return null.
         */
        private fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
            (0 until length()).map { transform(getJSONObject(it)) }
    }
}
