package com.bradania.desktop.library

import android.content.SharedPreferences
import com.bradania.mendeley.library.LibraryCatalogStore
import com.bradania.mendeley.library.LibraryRefreshFailure
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import org.json.JSONArray
import org.json.JSONObject

class DesktopLibrary(
    private val store: LibraryCatalogStore,
    private val prefs: SharedPreferences,
) {

    sealed class FolderLoad {
        /** Members are still being fetched. */
        object Loading : FolderLoad()
        object Loaded : FolderLoad()
        data class Failed(val showingCached: Boolean, val unreachable: Boolean = false) : FolderLoad()
    }

    enum class Sort { RECENTLY_ADDED, RECENTLY_MODIFIED, TITLE, YEAR }

    sealed class Status {
        object Idle : Status()
        object Loading : Status()
        data class Synced(val changed: Int, val full: Boolean) : Status()
        object Locked : Status()
        /**
         * @param hasCached whether cached rows exist; picks the default [line].
         */
        data class Failed(
            val reason: Analytics.FailureReason,
            val hasCached: Boolean,
            val line: LibraryRefreshFailure.Line =
                if (hasCached) LibraryRefreshFailure.Line.FAILED_CACHED
                else LibraryRefreshFailure.Line.FAILED_EMPTY,
        ) : Status()
    }

    /**
     * The personal library, independent of whichever folder is being browsed.
     */
    internal suspend fun personalDocuments(): List<MendeleyClient.RemoteDocument> {
        // With no group selected, the loaded documents already are the personal library. Otherwise
        // the cache stored under the "" scope is read, and it is empty when nothing is cached.
        if (group == null) return documents
        return store.load("")?.documents ?: emptyList()
    }

    fun noteOpened(documentId: String) {
        // Moves the id to the front, drops its older entry and caps the list at 20. With [x,y] and
        // y opened, the list becomes [y,x].
        setRecentIds((listOf(documentId) + recentIds.filterNot { it == documentId }).take(20))
        // Runs after setRecentIds so the stored list is the updated one that loadRecent reads
        // back.
        prefs.edit().putString(KEY_RECENT_IDS, JSONArray(recentIds).toString()).apply()
        val now = System.currentTimeMillis()
        setRowStates(
            rowStates + (documentId to rowState(documentId).copy(true, openedAtMs = now)),
        )
    }

    private fun adoptGroups(fetched: List<MendeleyClient.RemoteGroup>) {
        setGroups(fetched)
        // Cached in prefs; read back by loadGroups.
        val json = JSONArray(fetched.map { JSONObject().put("id", it.id).put("name", it.name) })
        prefs.edit().putString(KEY_GROUPS, json.toString()).apply()
    }

    /**
     * A missing key parses as "[]". Malformed JSON or a missing field yields an empty list instead
     * of throwing.
     */
    private fun loadGroups(): List<MendeleyClient.RemoteGroup> = runCatching {
        val a = JSONArray(prefs.getString(KEY_GROUPS, "[]"))
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            MendeleyClient.RemoteGroup(o.getString("id"), o.getString("name"))
        }
    }.getOrDefault(emptyList())

    /**
     * Null means nothing is stored or it failed to parse, which is distinct from an empty set.
     */
    private fun loadFolderMembers(id: String): Set<String>? =
        prefs.getString(membersKey(id), null)?.let {
            runCatching { JSONArray(it).let { a -> (0 until a.length()).map(a::getString).toSet() } }.getOrNull()
        }

    /** Newest first, at most 20 as written by [noteOpened]. */
    private fun loadRecent(): List<String> = runCatching {
        val a = JSONArray(prefs.getString(KEY_RECENT_IDS, "[]"))
        (0 until a.length()).map(a::getString)
    }.getOrDefault(emptyList())

    private companion object {
        private const val KEY_GROUPS = "groups"
        private const val KEY_RECENT_IDS = "recent_document_ids"

        /** Prefs key under which a scope's folder id is stored. */
        fun folderKey(scopeKey: String) = "folder_id.$scopeKey"

        /** Per-folder membership, stored as a set of document ids. */
        fun membersKey(folderId: String) = "folder_members.$folderId"

        // A null or unknown name falls back instead of throwing.
        inline fun <reified E : Enum<E>> enumOr(name: String?, fallback: E): E =
            name?.let { runCatching { enumValueOf<E>(it) }.getOrNull() } ?: fallback

        // Later writes replace earlier ones in place, because LinkedHashMap keeps first-insertion
        // order. A fetched copy keeps its old position, new ids are appended, and removals run
        // last, so an id both fetched and removed is dropped. With current [a,b], fetched [b',c]
        // and removed {a}, the result is [b',c].
        fun mergeDelta(
            current: List<MendeleyClient.RemoteDocument>,
            fetched: List<MendeleyClient.RemoteDocument>,
            removed: Set<String>,
        ): List<MendeleyClient.RemoteDocument> {
            val byId = LinkedHashMap<String, MendeleyClient.RemoteDocument>()
            current.forEach { byId[it.id] = it }
            fetched.forEach { byId[it.id] = it }
            removed.forEach(byId::remove)
            return byId.values.toList()
        }
    }
}
