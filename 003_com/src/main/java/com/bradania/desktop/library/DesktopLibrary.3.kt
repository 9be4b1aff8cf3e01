package com.bradania.desktop.library

import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.mendeley.library.AnnotationScope
import com.bradania.mendeley.library.CollectionRow
import com.bradania.mendeley.library.CrossPaperScope
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.sync.SyncFailureKind
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray

@StabilityInferred(parameters = 0)
class DesktopLibrary(
    private val scope: CoroutineScope,
    private val folderMembersSource: (suspend (String) -> Set<String>?)?,
    internal val client: MendeleyClient,
    private val prefs: SharedPreferences,
) {
    private var folderJob: Job? = null

    /** Reads every remote collection once and stores the union of their
     *  document ids as the filed set. A collection that fails to read is
     *  skipped; the result is only kept if nothing failed or something
     *  was found. The walk stops if the scope changes meanwhile. */
    private fun walkCollections() {
        // Guards against starting a second walk, and against redoing one whose result is already
        // kept.
        if (filedLoading || filedIds != null) return
        val key = scopeKey
        filedLoading = true
        scope.launch {
            val filed = HashSet<String>()
            var failed = false
            for (folder in folders) {
                val ids = runCatching {
                    folderMembersSource?.invoke(folder.id) ?: client.folderDocumentIds(folder.id)
                }.onFailure {
                    Log.w("BradaniaLibrary", "collection not read: ${it::class.simpleName}")
                }.getOrNull()
                if (ids == null) {
                    failed = true
                    continue
                }
                filed.addAll(ids)
                // Leaves filedLoading true on this exit, so no new walk starts while it stays set.
                if (key != scopeKey) return@launch  // scope changed mid-walk
            }
            if (key != scopeKey) return@launch
            filedLoading = false
            // An all-failed walk with nothing found leaves filedIds null, so a later call walks
            // again instead of caching an empty set.
            if (!failed || filed.isNotEmpty()) filedIds = filed
        }
    }

    fun selectFolder(id: String?) {
        // Cancelled first so a previous fetch can't finish after the new selection is stored.
        folderJob?.cancel()
        // Only an actual selection counts — deselect-to-All isn't filtering.
        if (id != null && id != folderId) {
            Analytics.featureUsed(
                Analytics.Feature.COLLECTION_FILTER,
                surface = Analytics.Surface.LIBRARY,
            )
        }
        folderId = id
        // The selection is saved per scope, so each scope restores its own folder.
        prefs.edit().apply {
            if (id == null) remove(folderKey(scopeKey))
            else putString(folderKey(scopeKey), id)
        }.apply()
        if (id == null) {
            folderMembers = null; folderLoad = null
            return
        }
        // Selecting a collection always switches to the All view.
        if (view != SmartView.ALL) selectView(SmartView.ALL)
        // Cache-first: last-fetched members show at once; a failed
        // refresh over a cached set is reported as degraded.
        val cached = loadFolderMembers(id)
        folderMembers = cached
        folderLoad = FolderLoad.Loading
        // Keyed by folder id — rapid selections can't interleave writes.
        folderJob = scope.launch {
            try {
                val ids = folderMembersSource?.invoke(id) ?: client.folderDocumentIds(id)
                // The user may have picked another folder while the fetch ran; writing these ids
                // then would show the wrong collection's members.
                if (folderId != id) return@launch  // superseded mid-flight
                folderMembers = ids
                folderLoad = FolderLoad.Loaded
                // Members are cached as a JSON array under the folder's own key and are read back
                // on the next selection.
                prefs.edit().putString(membersKey(id), JSONArray(ids.toList()).toString()).apply()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("BradaniaLibrary", "folder members: ${e::class.simpleName}")
                // A failure from a superseded fetch must not overwrite the state of the newer
                // selection.
                if (folderId == id) {
                    // Degraded means the cached members stay on screen even though the refresh
                    // failed.
                    val degraded = cached != null
                    val recoverable = SyncFailureKind.of(e).clearsOnItsOwn
                    folderLoad = FolderLoad.Failed(degraded, recoverable)
                }
            }
        }
    }

    /** Re-fetches the selected collection's members in place; does nothing
     *  when no folder is selected. */
    fun retryFolder() {
        // Re-selecting the same id keeps the cached members visible while the fetch runs and logs
        // no analytics event.
        folderId?.let { selectFolder(it) }
    }

    /** Observable counter of scope members read. */
    var scopeMembersRead: Int by mutableStateOf(0)
        private set

    /** The remote collection tree. */
    fun collectionTree(): List<CollectionRow> = CrossPaperScope.collectionTree(folders)

    /** A collection's merged scope. Members of each collection in the subtree
     *  come from the local cache; collections not cached yet count as empty. */
    fun collectionScope(collectionId: String): AnnotationScope {
        val subtree = CrossPaperScope.subtree(collectionId, folders)
        // Only cached members are read here, so this does no network work and may undercount.
        val members = subtree.associateWith { loadFolderMembers(it).orEmpty() }
        return CrossPaperScope.of(collectionId, folders, members, emptyMap())
    }

}
