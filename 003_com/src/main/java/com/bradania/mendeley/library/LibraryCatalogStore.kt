/*
 * Keeps one JSON file per sync scope under a profile's catalog directory and turns it back into a
 * Snapshot. save encodes a snapshot, writes it to a temp file and then swaps that file over the
 * target, all while holding a mutex that every store for the same profileId shares. load decodes
 * without taking that lock and returns null on any failure. encode and decode mirror each other,
 * except that trashed and membershipProgress are optional when reading. savedScopes and scopeKeyOf
 * turn file names back into scope keys.
 */
package com.bradania.mendeley.library

import android.content.Context
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.util.AtomicFiles
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-disk cache of the full remote catalog for one sync scope.
 * Scope files are named catalog-<scopeKey>.json, with "personal" used when
 * scopeKey is empty.
 */
class LibraryCatalogStore(context: Context, private val profileId: String) {

    /**
     * One scope's cached catalog: documents, folders, string-keyed membership id sets and trashed
     * documents, plus the time the scope was synced.
     */
    class Snapshot(
        val scopeKey: String,
        val syncedAtIso: String,
        val documents: List<MendeleyClient.RemoteDocument>,
        val folders: List<MendeleyClient.RemoteFolder>,
        val memberships: Map<String, Set<String>>,
        val trashed: List<MendeleyClient.RemoteDocument>,
        // null when the cache has no readable membership progress; see effectiveProgress.
        val membershipProgress: MembershipProgress? = null,
    ) {
        /**
         * This is a getter, so when no stored progress exists it rebuilds
         * MembershipProgress.legacy from folders and memberships on every access.
         */
        val effectiveProgress: MembershipProgress?
            get() = membershipProgress ?: MembershipProgress.legacy(folders, memberships)
    }

    private val root = AccountStore.catalogDir(context, profileId)

    private fun file(scopeKey: String): File =
        File(root, "catalog-${scopeKey.ifEmpty { "personal" }}.json")

    /** Scopes with a persisted catalog, derived from file names. */
    fun savedScopes(): List<String> = root.listFiles().orEmpty()
        .mapNotNull { scopeKeyOf(it.name) }
        .sorted()

    /**
     * A missing file gives null. Any exception from reading or decoding also gives null, so a
     * corrupt cache looks the same as no cache. The write lock is not taken here.
     */
    suspend fun load(scopeKey: String): Snapshot? = withContext(Dispatchers.IO) {
        val f = file(scopeKey)
        if (!f.exists()) {
            null
        } else {
            runCatching { decode(scopeKey, JSONObject(f.readText())) }.getOrNull()
        }
    }

    suspend fun save(snapshot: Snapshot) = withContext(Dispatchers.IO) {
        // The lock is keyed by profileId in the companion object, so saves from separate store
        // instances for one profile run one after another, even across scopes.
        writeLock(profileId).withLock {
            // Creates the catalog directory if it does not exist yet, before the first write into
            // it.
            root.mkdirs()
            val json = encode(snapshot)
            val target = file(snapshot.scopeKey)
            // For the empty scope the temp file is catalog-personal.json.tmp. If
            // AtomicFiles.replace returns false, check throws IllegalStateException.
            val temp = File(root, "${target.name}.tmp")
            temp.writeText(json.toString())
            check(AtomicFiles.replace(temp, target)) { "catalog save failed" }
        }
    }

    /**
     * Deletes every file in the directory, temp files included, but keeps the directory. It runs
     * without the write lock.
     */
    fun clear() {
        root.listFiles()?.forEach { it.delete() }
    }

    companion object {
        /**
         * Gains one entry per profileId, and no code here ever removes entries.
         */
        private val writeLocks = ConcurrentHashMap<String, Mutex>()

        private fun writeLock(profileId: String) =
            writeLocks.getOrPut(profileId) { Mutex() }

        /** The scope key a catalog file name stands for; "personal" maps back to the empty key. */
        fun scopeKeyOf(name: String): String? {
            // "catalog-abc.json" gives "abc" and "catalog-personal.json" gives "". "catalog-.json"
            // gives null because its label is empty. "catalog-personal.json.tmp" gives null
            // because of the suffix check.
            if (!name.startsWith("catalog-") || !name.endsWith(".json")) return null
            val label = name.removePrefix("catalog-").removeSuffix(".json")
            return label.takeIf { it.isNotEmpty() }?.let { if (it == "personal") "" else it }
        }

        internal fun encode(snapshot: Snapshot): JSONObject = JSONObject()
            .put("syncedAt", snapshot.syncedAtIso)
            .put("documents", JSONArray(snapshot.documents.map { documentToJson(it) }))
            .put(
                "folders",
                JSONArray(
                    snapshot.folders.map {
                        // putOpt leaves out a null parentId. decode then reads it with optString
                        // as "" and maps that back to null.
                        JSONObject().put("id", it.id).put("name", it.name).putOpt("parentId", it.parentId)
                    },
                ),
            )
            .put(
                "memberships",
                JSONObject().also { obj ->
                    snapshot.memberships.forEach { (key, ids) -> obj.put(key, JSONArray(ids.sorted())) }
                },
            )
            .put("trashed", JSONArray(snapshot.trashed.map { documentToJson(it) }))
            .also { json ->
                snapshot.membershipProgress?.let {
                    // The membershipProgress key is written only when progress is present, which
                    // is what decode's optJSONObject expects.
                    json.put("membershipProgress", it.toJson())
                }
            }

        /**
         * documents, folders, memberships and syncedAt are required: a missing one throws
         * JSONException, which load turns into null. A missing trashed array decodes as an empty
         * list.
         */
        internal fun decode(scopeKey: String, root: JSONObject): Snapshot {
            val documents = root.getJSONArray("documents").let { arr ->
                (0 until arr.length()).map { documentFromJson(arr.getJSONObject(it)) }
            }
            val folders = root.getJSONArray("folders").let { arr ->
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    MendeleyClient.RemoteFolder(
                        id = o.getString("id"),
                        name = o.getString("name"),
                        parentId = o.optString("parentId").ifEmpty { null },
                    )
                }
            }
            val memberships = (root.getJSONObject("memberships")).let { obj ->
                obj.keys().asSequence().associateWith { key ->
                    val arr = obj.getJSONArray(key)
                    (0 until arr.length()).map { arr.getString(it) }.toSet()
                }
            }
            return Snapshot(
                scopeKey = scopeKey,
                syncedAtIso = root.getString("syncedAt"),
                documents = documents,
                folders = folders,
                memberships = memberships,
                trashed = root.optJSONArray("trashed")?.let { arr ->
                    (0 until arr.length()).map { documentFromJson(arr.getJSONObject(it)) }
                }.orEmpty(),
                membershipProgress = root.optJSONObject("membershipProgress")?.let {
                    // Unreadable progress becomes null instead of failing the whole snapshot, so
                    // effectiveProgress falls back to the legacy rebuild.
                    runCatching { MembershipProgress.fromJson(it) }.getOrNull()
                },
            )
        }

        /**
         * putOpt drops null optional fields, and documentFromJson maps those absent keys back to
         * null.
         */
        private fun documentToJson(d: MendeleyClient.RemoteDocument) = JSONObject()
            .put("id", d.id)
            .put("title", d.title)
            .putOpt("year", d.year)
            .put("authors", d.authors)
            .put("authorNames", JSONArray(d.authorNames))
            .putOpt("source", d.source)
            .put("read", d.read)
            .put("starred", d.starred)
            .putOpt("created", d.created)
            .putOpt("lastModified", d.lastModified)
            .put("tags", JSONArray(d.tags))
            .put("authored", d.authored)
            .putOpt("doi", d.doi)
            .putOpt("arxiv", d.arxiv)

        /**
         * year is read only when the key exists, so an absent year stays null instead of 0. Absent
         * string keys come back from optString as "" and are mapped to null.
         */
        private fun documentFromJson(o: JSONObject) = MendeleyClient.RemoteDocument(
            id = o.getString("id"),
            title = o.getString("title"),
            year = if (o.has("year")) o.getInt("year") else null,
            authors = o.optString("authors"),
            authorNames = o.optJSONArray("authorNames")?.let { a ->
                (0 until a.length()).map { a.getString(it) }
            }.orEmpty(),
            source = o.optString("source").ifEmpty { null },
            read = o.optBoolean("read"),
            starred = o.optBoolean("starred"),
            created = o.optString("created").ifEmpty { null },
            lastModified = o.optString("lastModified").ifEmpty { null },
            // Missing tags and flags fall back to empty / false.
            tags = o.optJSONArray("tags")?.let { a ->
                (0 until a.length()).map { a.getString(it) }
            }.orEmpty(),
            authored = o.optBoolean("authored"),
            doi = o.optString("doi").ifEmpty { null },
            arxiv = o.optString("arxiv").ifEmpty { null },
        )
    }
}
