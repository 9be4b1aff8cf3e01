package com.bradania.desktop.library

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.mendeley.library.LibraryCatalogStore
import com.bradania.mendeley.library.LibraryLocalCounts
import com.bradania.mendeley.mendeley.MendeleyClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DesktopLibrary(
    private val scope: CoroutineScope,
    internal val client: MendeleyClient,
    private val prefs: SharedPreferences,
) {

    enum class Sort { RECENTLY_ADDED, RECENTLY_MODIFIED, TITLE, YEAR }

    /** ISO timestamp of the last completed sync of the current scope, or null if not yet synced. */
    var lastSyncedIso: String? by mutableStateOf(null)
        private set

    var recentIds: List<String> by mutableStateOf(emptyList())
        private set

    var rowStates: Map<String, RowState> by mutableStateOf(emptyMap())
        private set

    internal var listing: Listing? by mutableStateOf(null)

    private var syncJob: Job? = null
    private var folderJob: Job? = null

    private var addedCutoff: String = ""

    /** The key of the current group's stored snapshot; empty for the personal library. */
    private val scopeKey: String
        get() = group?.id ?: ""

    /** The badge state of one row, straight from the snapshot. */
    fun rowState(documentId: String): RowState = rowStates[documentId] ?: RowState.NONE

    /** Headline numbers from the current snapshot — no DB read or filesystem walk. */
    fun localCounts(): LibraryLocalCounts = LibraryLocalCounts(
        documents.size,
        documents.count { rowState(it.id).downloaded },
        folders.size,
        trashedDocuments.size,
    )

    fun start() {
        scope.launch {
            loadSnapshot()
            restoreFolder()
            refreshLocalState()
            loaded = true
            // Signed-out users still get the restored snapshot and local state; groups and sync
            // are skipped.
            if (!client.isSignedIn) return@launch
            runCatching { client.groups() }.onSuccess { fetched ->
                adoptGroups(fetched)
                // Drop a saved group that the account no longer has.
                if (group != null && fetched.none { it.id == group?.id }) selectGroup(null)
            }
            // Runs even when fetching groups fails, so a groups error does not block syncing the
            // current scope.
            refresh(true)
        }
    }

    /** Restores the last-synced catalog, folders and trash of the current scope from local storage. */
    private suspend fun loadSnapshot() {
        // Captured before the IO read so a group switch during the read can be detected
        // afterwards.
        val key = scopeKey
        val sort = sortState
        // The snapshot load and index preparation run on the IO dispatcher; only the state writes
        // below happen back on the caller's context.
        val (snapshot, prepared) = withContext(Dispatchers.IO) {
            val saved: LibraryCatalogStore.Snapshot? = LibraryCatalogStore.load(key)
            saved to CatalogIndex(saved?.documents.orEmpty()).prepare(sort)
        }
        // A group switch that raced this read owns the state now.
        if (key != scopeKey) return
        catalog = prepared
        folders = snapshot?.folders.orEmpty()
        trashedDocuments = snapshot?.trashed.orEmpty()
        lastSyncedIso = snapshot?.syncedAtIso
        // A restored folder that this snapshot no longer holds would filter to nothing otherwise.
        if (folderId != null && folders.none { it.id == folderId }) selectFolder(null)
    }

    /** Switch the active Mendeley group (null = the personal My Library). */
    fun selectGroup(next: MendeleyClient.RemoteGroup?) {
        // Reselecting the current group, including null to null, keeps folder, tags and running
        // jobs untouched.
        if (next?.id == group?.id) return
        // Cancelled before group changes so an in-flight sync of the old scope cannot write its
        // results into the new one.
        syncJob?.cancel()
        group = next
        // Null removes the key, so the personal library is restored on next start by its absence.
        prefs.edit().apply { if (next == null) remove("group_id") else putString("group_id", next.id) }.apply()
        folderJob?.cancel()
        folderId = null
        folderMembers = null
        folderLoad = null
        selectedTags = emptySet()
        scope.launch {
            loadSnapshot()
            restoreFolder()
            refreshLocalState()
            // Only an empty snapshot triggers a sync on switch; a group with stored documents
            // shows them until the next refresh.
            if (documents.isEmpty()) refresh(false)
        }
    }

    // Caches so a search keystroke doesn't walk the whole library when nothing it depends on
    // changed.

    private var trashIndex: Pair<List<MendeleyClient.RemoteDocument>, CatalogIndex>? = null
    private fun trashCatalog(): CatalogIndex {
        // Identity check, not equality: the cache is reused only while trashedDocuments is the
        // very same list instance, so any reassignment of the trash rebuilds the index.
        trashIndex?.let { (cached, index) -> if (cached === trashedDocuments) return index }
        val index = CatalogIndex(trashedDocuments).prepare(sortState)
        trashIndex = trashedDocuments to index
        return index
    }

    private var duplicatesFor: Pair<CatalogIndex, Set<String>>? = null
    private fun duplicateIds(): Set<String> {
        // Keyed on the catalog instance, so duplicates are recomputed only after loadSnapshot or a
        // sync swaps in a new catalog, not on each keystroke.
        duplicatesFor?.let { (cached, ids) -> if (cached === catalog) return ids }
        return LibraryViews.duplicateIds(documents).also { duplicatesFor = catalog to it }
    }

    internal fun viewContext(): LibraryViews.Context =
        LibraryViews.Context(filedIds, duplicateIds(), addedCutoff)
}
