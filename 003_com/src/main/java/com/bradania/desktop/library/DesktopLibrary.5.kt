package com.bradania.desktop.library

import android.content.Context
import android.util.Log
import com.bradania.mendeley.library.CatalogDocumentsFetch
import com.bradania.mendeley.library.LibraryCatalogStore
import com.bradania.mendeley.library.LibraryRefreshFailure
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.Observability
import com.bradania.mendeley.util.nowIso
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DesktopLibrary(
    internal val context: Context,
    internal val client: MendeleyClient,
    internal val store: LibraryCatalogStore,
) {

    /** Library listing sort order. */
    enum class Sort { RECENTLY_ADDED, RECENTLY_MODIFIED, TITLE, YEAR }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** The in-flight catalog sync, or null. */
    private var syncJob: Job? = null

    private var addedCutoff = LibraryViews.recentlyAddedCutoff()

    /**
     * Fetches the catalog (only the changes since [sinceIso] when documents are already
     * loaded), the folders and the trash, merges them into the local catalog, saves a
     * snapshot and reports the outcome through [status].
     */
    private suspend fun fetch(sinceIso: String?, trigger: Analytics.SyncTrigger) {
        val scopeKey = scopeKey
        val groupId = group?.id
        // With no documents loaded an incremental fetch has nothing to apply changes to, so a full
        // fetch is forced.
        val since = if (documents.isEmpty()) null else sinceIso
        // Taken before the fetch so the next incremental sync doesn't skip documents
        // edited mid-sync.
        val startedAt = nowIso()
        // Kept so a cancelled sync can put back the status it replaced.
        val hadPrior = status
        status = Status.Loading
        try {
            val fetched = CatalogDocumentsFetch.fetch(
                since,
                { client.documents(groupId) },
                { client.documentsModifiedSince(it, groupId) },
                { client.documentIdsDeletedSince(it, groupId) },
            )
            val fetchedFolders = client.folders(groupId)
            // A trash failure doesn't fail the sync; null here means the trash list is left
            // unchanged in memory.
            val trashList = runCatching { client.trashedDocuments(groupId) }.getOrNull()
            // The scope can change while the network calls are suspended; a result fetched for
            // another library or group is dropped instead of overwriting the current catalog.
            if (scopeKey != this.scopeKey) return
            val trashedIds = trashList?.map { it.id }?.toSet() ?: emptySet()
            val current = documents
            val sort = sortState
            val merged = withContext(Dispatchers.Default) {
                LibraryViews.mergeAndPrune(
                    fetched = fetched, previous = current,
                    trashedIds = trashedIds,
                    sortKey = sort.name,
                )
            }
            // Checked again because the merge runs off the main thread and the scope may have
            // changed during it.
            if (scopeKey != this.scopeKey) return
            setCatalog(merged)
            folders = fetchedFolders
            setLastSyncedIso(startedAt)
            // Persist the merged catalog; a failed trash probe is saved as an empty trash list.
            store.save(
                LibraryCatalogStore.Snapshot(
                    scopeKey,
                    startedAt,
                    documents,
                    folders,
                    emptyMap(),
                    trashList.orEmpty(),
                    null,
                ),
            )
            // The in-memory trash is only replaced on a successful probe, unlike the saved
            // snapshot.
            if (trashList != null) trashedDocuments = trashList
            // The catalog just (re)fetched — the filed-id cache is stale.
            filedIds = null
            // Cache "now" — the Recently-added window's floor until the next catalog fetch.
            addedCutoff = LibraryViews.recentlyAddedCutoff()
            // The count is what this fetch returned, e.g. 3 changed documents on an incremental
            // sync, not the catalog size.
            status = Status.Synced(fetched.documents.size, fetched.isFull)
            Analytics.syncSucceeded(
                Analytics.SyncScope.LIBRARY, trigger,
                Analytics.SyncCounts(fetched.documents.size, 0, 0, 0),
            )
            // The library size is only reported for the personal library (no group).
            if (groupId == null) Observability.noteLibrarySize(documents.size)
            // Launched separately so observers run after this sync's state updates finish.
            scope.launch { notifySyncObservers() }
            // Now that `documents` is merged, restore the pending folder.
            restoreFolder()
            // Recompute the local state derived from the synced set.
            refreshLocalState()
        } catch (e: CancellationException) {
            // Cancelled, not a failure: restore the pre-sync status only if this sync's
            // `Loading` is still showing.
            if (status == Status.Loading && syncJob === kotlin.coroutines.coroutineContext[Job]) {
                status = hadPrior
            }
            // Rethrown so cancellation still propagates to the coroutine.
            throw e
        } catch (e: Exception) {
            val reason = Analytics.classify(e)
            // The type only (simple class name, no dynamic message).
            Log.w("BradaniaLibrary", "catalog fetch failed: ${e::class.simpleName}")
            // Decides whether the failure line tells the user older cached documents are still
            // shown.
            val hasCache = documents.isNotEmpty()
            status = Status.Failed(
                reason = reason,
                hasCache = hasCache,
                message = LibraryRefreshFailure.line(
                    kind = com.bradania.mendeley.sync.SyncFailureKind.of(e),
                    hasCache = hasCache,
                ),
            )
            Analytics.syncFailed(e, Analytics.SyncScope.LIBRARY, trigger)
        }
    }

}
