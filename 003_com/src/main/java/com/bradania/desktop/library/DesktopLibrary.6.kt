package com.bradania.desktop.library

import android.content.Context
import android.util.Log
import com.bradania.mendeley.library.LibraryCatalogStore
import com.bradania.mendeley.mendeley.MendeleyClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file is an excerpt of the DesktopLibrary class. It covers adopting newly created
// documents into the catalog, moving a document to the trash, and recording a read flag,
// with the catalog saved through the store. The companion object (Companion.mergeDelta)
// lives in another part of the class. Members used here, declared in other parts:
//   val group: MendeleyClient.RemoteGroup?
//   var catalog: CatalogIndex   (private set)
//   val documents: List<MendeleyClient.RemoteDocument>
//   val sortState: Sort   (private)
//   var trashedDocuments: List<MendeleyClient.RemoteDocument>   (private set)
//   val scopeKey: String
//   fun applyRead(documentId: String, value: Boolean)
class DesktopLibrary(
    private val context: Context,
    private val scope: CoroutineScope,
    private val client: MendeleyClient,
    private val store: LibraryCatalogStore,
) {
    enum class Sort {
        RECENTLY_ADDED,
        RECENTLY_MODIFIED,
        TITLE,
        YEAR,
    }

    /**
     * Merges freshly created documents into the personal library's catalog and the saved
     * snapshot. Group libraries are left alone; a scope switch during the merge drops it.
     */
    suspend fun adoptCreated(created: List<MendeleyClient.RemoteDocument>) {
        if (created.isEmpty() || group != null) return
        // The scope key is captured before the off-thread merge so a library switch while it runs
        // can be detected and the stale result dropped.
        val key = scopeKey
        val sort = sortState
        val current = documents
        val merged = withContext(Dispatchers.Default) {
            CatalogIndex.build(mergeDelta(current, created, emptySet()), sort)
        }
        // A different scope key means another library is showing now; writing this catalog would
        // mix its documents into it.
        if (key != scopeKey) return
        catalog = merged
        runCatching {
            // Only an existing snapshot is patched; with none saved, the catalog change stays in
            // memory until the next full save.
            val saved = store.load(key)
            if (saved != null) {
                store.save(
                    LibraryCatalogStore.Snapshot(
                        saved.scopeKey,
                        saved.syncedAtIso,
                        mergeDelta(saved.documents, created, emptySet()),
                        saved.folders,
                        saved.memberships,
                        saved.trashed,
                        saved.membershipProgress,
                    )
                )
            }
        }.onFailure {
            Log.w("BradaniaLibrary", "catalog not saved after an import: ${it::class.simpleName}")
        }
    }

    fun moveToTrash(doc: MendeleyClient.RemoteDocument) {
        scope.launch {
            val key = scopeKey
            val sort = sortState
            // The local catalog changes only after the server accepted the move, so a failed call
            // leaves the document visible and the snapshot untouched.
            val sent = runCatching { client.moveToTrash(doc.id) }
                .onFailure { Log.w("BradaniaLibrary", "move to trash failed: ${it::class.simpleName}") }
                .isSuccess
            if (!sent || key != scopeKey) return@launch
            val current = documents
            val merged = withContext(Dispatchers.Default) {
                CatalogIndex.build(mergeDelta(current, emptyList(), setOf(doc.id)), sort)
            }
            // Checked again because the scope can switch during the merge on the default
            // dispatcher.
            if (key != scopeKey) return@launch
            catalog = merged
            runCatching {
                val saved = store.load(key)
                if (saved != null) {
                    store.save(
                        LibraryCatalogStore.Snapshot(
                            saved.scopeKey,
                            saved.syncedAtIso,
                            mergeDelta(saved.documents, emptyList(), setOf(doc.id)),
                            saved.folders,
                            saved.memberships,
                            saved.trashed + doc,
                            saved.membershipProgress,
                        )
                    )
                }
            }.onFailure {
                Log.w("BradaniaLibrary", "catalog not saved after a move to trash: ${it::class.simpleName}")
            }
            // The in-memory trash list is updated even when saving the snapshot failed.
            trashedDocuments = trashedDocuments + doc
        }
    }

    /** Applies the read flag locally at once, then sends it to the server. */
    fun setRead(doc: MendeleyClient.RemoteDocument, value: Boolean) {
        // Captured before the launch so a rollback never touches a library the user has since
        // switched to.
        val key = scopeKey
        applyRead(doc.id, value)
        scope.launch {
            val sent = runCatching { client.setRead(doc.id, value) }.isSuccess
            // Roll the local flag back when the server refused it and the scope is unchanged.
            if (!sent && key == scopeKey) applyRead(doc.id, !value)
        }
    }

// class DesktopLibrary
}
