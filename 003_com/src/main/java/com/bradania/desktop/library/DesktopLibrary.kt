package com.bradania.desktop.library

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.bradania.desktop.cite.CitedRows
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.library.AnnotationScope
import com.bradania.mendeley.library.CatalogDocumentsFetch
import com.bradania.mendeley.library.CatalogSyncPlan
import com.bradania.mendeley.library.CatalogSyncTrigger
import com.bradania.mendeley.library.CollectionRow
import com.bradania.mendeley.library.CrossPaperScope
import com.bradania.mendeley.library.ForegroundCatalogCheck
import com.bradania.mendeley.library.LibraryCatalogStore
import com.bradania.mendeley.library.LibraryLocalCounts
import com.bradania.mendeley.library.LibraryRefreshFailure
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.mendeley.MendeleyClient.RemoteDocument
import com.bradania.mendeley.mendeley.MendeleyClient.RemoteFolder
import com.bradania.mendeley.mendeley.MendeleyClient.RemoteGroup
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.Observability
import com.bradania.mendeley.sync.SyncFailureKind
import com.bradania.mendeley.themes.ThemeMendeleyOrganize
import com.bradania.mendeley.util.nowIso
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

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
    internal val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Never null, unlike AccountStore.activeId passed to the client below, so the store and prefs
     * always have a key even with no signed-in account.
     */
    val profileId: String = AccountStore.activeIdOrAnonymous

    internal val client = MendeleyClient(context, AccountStore.activeId)

    /** Reads a collection's document ids in place of [client] when set; it works signed out. */
    internal var folderMembersSource: (suspend (String) -> Set<String>)? = null

    internal val store = LibraryCatalogStore(context, profileId)

    /**
     * The prefs file name includes profileId, so each account keeps its own saved sort, view,
     * group and recent list.
     */
    private val prefs = context.getSharedPreferences(
        AccountStore.prefsName("desktop_library", profileId),
        Context.MODE_PRIVATE,
    )

    /**
     * Must stay declared before group, whose initializer reads groups to check that the saved id
     * still exists; moving it below would read an uninitialized property.
     */
    var groups by mutableStateOf(loadGroups())
        private set

    /** The last selected group, restored only while it is still among [groups]. */
    var group by mutableStateOf(prefs.getString(KEY_GROUP, null)?.let { id -> groups.firstOrNull { it.id == id } })
        private set

    /**
     * Starts empty, so documents is an empty list until a catalog is assigned.
     */
    private var catalog by mutableStateOf(CatalogIndex.EMPTY)

    /** Every document in the catalog, regardless of what passes the list query. */
    val documents: List<MendeleyClient.RemoteDocument> get() = catalog.documents

    /** Folders in the current scope. */
    var folders by mutableStateOf<List<MendeleyClient.RemoteFolder>>(emptyList())
        private set

    var folderId by mutableStateOf<String?>(null)
        private set

    /** Document ids contained in the selected folder, or null for the whole scope. */
    var folderMembers by mutableStateOf<Set<String>?>(null)
        internal set

    var folderLoad by mutableStateOf<FolderLoad?>(null)
        private set

    /** Immediate search input. Filtering is debounced. */
    var query by mutableStateOf("")

    /**
     * A missing or unrecognised stored name falls back to RECENTLY_ADDED instead of throwing
     * during construction.
     */
    private var sortState by mutableStateOf(
        prefs.getString(KEY_SORT, null)?.let { runCatching { Sort.valueOf(it) }.getOrNull() }
            ?: Sort.RECENTLY_ADDED,
    )

    var sort: Sort
        get() = sortState
        set(value) {
            sortState = value
            prefs.edit().putString(KEY_SORT, value.name).apply()
        }

    /**
     * Same fallback as sort: an unknown stored name yields SmartView.ALL.
     */
    var view by mutableStateOf(
        prefs.getString(KEY_VIEW, null)?.let { runCatching { SmartView.valueOf(it) }.getOrNull() }
            ?: SmartView.ALL,
    )
        private set

    /** Active tag filter. */
    var selectedTags by mutableStateOf<Set<String>>(emptySet())
        private set

    var status by mutableStateOf<Status>(Status.Idle)
        internal set

    var loaded by mutableStateOf(false)
        private set

    var notice by mutableStateOf<String?>(null)

    var trashedDocuments by mutableStateOf<List<MendeleyClient.RemoteDocument>>(emptyList())
        private set

    var filedIds by mutableStateOf<Set<String>?>(null)
        private set

    var filedLoading by mutableStateOf(false)
        private set

    /** ISO timestamp of the last completed sync of the current scope, or null if not yet synced. */
    var lastSyncedIso: String? by mutableStateOf(null)
        private set

    var recentIds: List<String> by mutableStateOf(loadRecent())
        private set

    var rowStates by mutableStateOf<Map<String, RowState>>(emptyMap())
        private set

    /**
     * Reads client.cachedFilesDir, so it must stay declared after client.
     */
    private val localState = LocalStateReader(context, profileId, client.cachedFilesDir)

    /** Cached results, each kept together with the inputs it was computed from. */
    internal val memo = AtomicReference<Listing?>(null)

    /** Counts per smart view, memoised against the catalog and row states they came from. */
    private val countsMemo =
        AtomicReference<Triple<CatalogIndex, Map<String, RowState>, Map<SmartView, Int>>?>()

    // Ranking the tags walks the whole catalog: memoised per (catalog, locale), with
    // the catalog's identity deciding whether the memo still holds.
    private val tagsMemo = AtomicReference<Triple<CatalogIndex, Locale, List<TagCount>>?>(null)

    var listing by mutableStateOf<Listing?>(null)
        internal set

    /** The in-flight catalog sync, or null. */
    private var syncJob: Job? = null

    private var folderJob: Job? = null

    private var seeded = false

    // Caches so a search keystroke doesn't walk the whole library when nothing it depends on
    // changed.

    private var trashIndex: Pair<List<MendeleyClient.RemoteDocument>, CatalogIndex>? = null

    private var duplicatesFor: Pair<CatalogIndex, Set<String>>? = null

    /**
     * Computed once at construction; it stays fixed for the lifetime of this instance.
     */
    private var addedCutoff: String = LibraryViews.recentlyAddedCutoff()

    /** Observable counter of scope members read. */
    var scopeMembersRead: Int by mutableStateOf(0)
        private set

    private var reportedQuery: String? = null

    private var lastFocusCheckAtMillis: Long? = null

    /** Told each time a listing has to be worked out rather than recalled. */
    internal var onListWorkedOut: (() -> Unit)? = null

    /**
     * Constants are saved by name under KEY_SORT, so renaming one makes a stored choice fail
     * valueOf and fall back to RECENTLY_ADDED.
     */
    enum class Sort {
        RECENTLY_ADDED,
        RECENTLY_MODIFIED,
        TITLE,
        YEAR,
    }

    companion object {
        private const val TAG = "BradaniaLibrary"

        private const val KEY_SORT = "sort"

        private const val KEY_GROUP = "group_id"

        private const val KEY_GROUPS = "groups"

        private const val KEY_VIEW = "view"

        private const val KEY_RECENT = "recent_document_ids"

        private const val RECENT_LIMIT = 20

        private const val SEARCH_DEBOUNCE_MAX_MILLIS = 120L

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

    /** The key of the current group's stored snapshot; empty for the personal library. */
    internal val scopeKey: String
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
            // A restored Unsorted view reads the collections as picking it does.
            if (view == SmartView.UNSORTED) walkCollections()
            refreshLocalState()
            loaded = true
            // Signed-out users still get the restored snapshot and local state; groups and sync
            // are skipped.
            if (!client.isSignedIn) return@launch
            runCatching { client.groups() }.onSuccess { fetched ->
                adoptGroups(fetched)
                Observability.noteGroupCount(fetched.size)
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
            val saved: LibraryCatalogStore.Snapshot? = store.load(key)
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
        prefs.edit().apply { if (next == null) remove(KEY_GROUP) else putString(KEY_GROUP, next.id) }.apply()
        folderJob?.cancel()
        folderId = null
        folderMembers = null
        folderLoad = null
        selectedTags = emptySet()
        filedIds = null
        filedLoading = false
        scope.launch {
            loadSnapshot()
            restoreFolder()
            if (view == SmartView.UNSORTED) walkCollections()
            refreshLocalState()
            // Only an empty snapshot triggers a sync on switch; a group with stored documents
            // shows them until the next refresh.
            if (documents.isEmpty()) refresh(false)
        }
    }

    private fun trashCatalog(): CatalogIndex {
        // Identity check, not equality: the cache is reused only while trashedDocuments is the
        // very same list instance, so any reassignment of the trash rebuilds the index.
        trashIndex?.let { (cached, index) -> if (cached === trashedDocuments) return index }
        val index = CatalogIndex(trashedDocuments).prepare(sortState)
        trashIndex = trashedDocuments to index
        return index
    }

    private fun duplicateIds(): Set<String> {
        // Keyed on the catalog instance, so duplicates are recomputed only after loadSnapshot or a
        // sync swaps in a new catalog, not on each keystroke.
        duplicatesFor?.let { (cached, ids) -> if (cached === catalog) return ids }
        return LibraryViews.duplicateIds(documents).also { duplicatesFor = catalog to it }
    }

    internal fun viewContext(): LibraryViews.Context =
        LibraryViews.Context(filedIds, duplicateIds(), addedCutoff)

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
                    Log.w(TAG, "collection not read: ${it::class.simpleName}")
                }.getOrNull()
                if (ids == null) {
                    failed = true
                    continue
                }
                filed.addAll(ids)
                // Leaves filedLoading as it is on this exit; the scope switch already reset it.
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
                Log.w(TAG, "folder members: ${e::class.simpleName}")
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

    suspend fun readScopeMembers(collectionId: String) {
        if (folderMembersSource == null && !client.isSignedIn) return
        // Captured before any fetch so each result can be checked against the scope still in
        // force.
        val key = scopeKey
        val known = folders.mapTo(HashSet()) { it.id }
        var changed = false
        for (id in CrossPaperScope.subtree(collectionId, folders)) {
            // Subtree ids not among the current folders are skipped rather than fetched.
            if (id !in known) continue
            val fetched = try {
                // A folder whose read fails keeps its stored members and the loop moves on to the
                // next folder; only cancellation stops the read.
                folderMembersSource?.invoke(id) ?: client.folderDocumentIds(id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "collection members for a scope: ${e.javaClass.kotlin.simpleName}")
                continue
            }
            // The scope changed mid-read: the rest of this read no longer applies.
            if (key != scopeKey) return
            // Stored members are rewritten only when the set differs, so an unchanged folder does
            // not bump the counter.
            if (fetched != loadFolderMembers(id)) {
                prefs.edit().putString(membersKey(id), JSONArray(fetched.toList()).toString()).apply()
                changed = true
            }
        }
        // Bumped once per read that changed anything, however many folders changed.
        if (changed) scopeMembersRead++
    }

    fun selectView(next: SmartView) {
        view = next
        prefs.edit().putString(KEY_VIEW, next.name).apply()
        // Smart views other than ALL clear the open folder.
        if (next != SmartView.ALL && folderId != null) selectFolder(null)
        if (next == SmartView.UNSORTED) walkCollections()
    }

    fun toggleTag(tag: String) {
        if (tag !in selectedTags) {
            Analytics.featureUsed(Analytics.Feature.TAG_FILTER, surface = Analytics.Surface.LIBRARY)
        }
        // Toggles membership: a second call with the same tag removes it.
        selectedTags = if (tag in selectedTags) selectedTags - tag else selectedTags + tag
    }

    fun noteQuerySettled() {
        val settled = query.trim()
        // A blank query, or one identical to the last reported, is not reported again.
        if (settled.isEmpty() || settled == reportedQuery) return
        reportedQuery = settled
        Analytics.searchLibraryField(
            words = Analytics.wordCount(settled),
            hits = visible().size,
            field = Analytics.searchField(settled),
        )
    }

    fun clearTags() {
        selectedTags = emptySet()
    }

    fun tagCounts(): List<TagCount> {
        val catalog = catalog
        val locale = Locale.getDefault()
        tagsMemo.get()?.let { (memoIndex, memoLocale, ranked) ->
            if (memoIndex === catalog && memoLocale == locale) return ranked
        }
        return LibraryTags.ranked(catalog.tagFrequencies, locale).also {
            tagsMemo.set(Triple(catalog, locale, it))
        }
    }

    /** Returning to a scope shows the last folder opened in it. */
    internal fun restoreFolder() {
        // An open folder is never replaced by the saved one.
        if (folderId != null) return
        val saved = prefs.getString(folderKey(scopeKey), null) ?: return
        // A saved folder that no longer exists is ignored and nothing is selected.
        if (folders.any { it.id == saved }) selectFolder(saved)
    }

    /**
     * Reads the rows' local state for the current catalog on the IO dispatcher and
     * publishes it only when it changed. Skipped once seeded.
     */
    suspend fun refreshLocalState() {
        if (seeded) return
        // Captured before switching dispatchers so the rows are checked against the catalog this
        // read started from.
        val listed = catalog
        val next = withContext(Dispatchers.IO) { localState.read { id -> listed.contains(id) } }
        // Published only on change, so an identical read leaves the current state object in place.
        if (next != rowStates) rowStates = next
    }

    /**
     * Starts one catalog sync pass. A pass already running is not duplicated, and a
     * launch pass is skipped for a free account that already has documents.
     */
    fun refresh(launch: Boolean = false, forceFull: Boolean = false) {
        // The running job is the only guard: a second call while it is active does nothing.
        if (syncJob?.isActive == true) return
        val unlocked = BillingStore.entitlements.isUnlocked
        // A launch pass for a free account is skipped only when documents already exist; an empty
        // catalog still gets its first pass.
        if (launch && !unlocked && documents.isNotEmpty()) return
        val plan = CatalogSyncPlan.make(
            documents.isNotEmpty(),
            null,
            emptyList(),
            lastSyncedIso,
            unlocked,
            forceFull,
            CatalogSyncTrigger.USER,
            System.currentTimeMillis(),
        )
        // The job is stored so later calls see it as active until the pass finishes.
        syncJob = scope.launch { refreshPlan(plan, launch) }
    }

    /**
     * The window regained focus: runs a sync pass if one is due, but not while a sync
     * is running, with an empty catalog or when signed out.
     */
    fun syncOnFocus() {
        if (syncJob?.isActive == true) return
        if (documents.isEmpty() || !client.isSignedIn) return
        val now = System.currentTimeMillis()
        if (!ForegroundCatalogCheck.isDue(lastSyncedIso, lastFocusCheckAtMillis, now)) return
        // Stamped only before a real pass: a focus inside the cadence window
        // is dropped silently and must not push the next pass forward.
        lastFocusCheckAtMillis = now
        refresh(launch = true)
    }

    /**
     * Reads a library write of ours back after it lands: a sync pass unless one is
     * already running, then a retry of the open folder.
     */
    fun refreshAfterAppWrite() {
        if (documents.isEmpty() || !client.isSignedIn || seeded) return
        // Unlike a plain refresh, the open folder is retried even when a pass is already running.
        if (syncJob?.isActive != true) refresh(launch = true)
        retryFolder()
    }

    /** Follows the app's own library writes, reading each one back. */
    suspend fun followAppWrites() = ThemeMendeleyOrganize.followLibraryWrites { refreshAfterAppWrite() }

    /** Run after each successful library sync, in the order they were added. */
    private val syncObservers = java.util.concurrent.CopyOnWriteArrayList<suspend () -> Unit>()

    fun addSyncObserver(observer: suspend () -> Unit) { syncObservers += observer }

    private suspend fun notifySyncObservers() { for (observer in syncObservers) observer() }

    /**
     * Fetches the catalog (only the changes since [sinceIso] when documents are already
     * loaded), the folders and the trash, merges them into the local catalog, saves a
     * snapshot and reports the outcome through [status].
     */
    internal suspend fun fetch(sinceIso: String?, trigger: Analytics.SyncTrigger) {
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
                fetchMerged(fetched, current, trashedIds, sort)
            }
            // Checked again because the merge runs off the main thread and the scope may have
            // changed during it.
            if (scopeKey != this.scopeKey) return
            catalog = merged
            folders = fetchedFolders
            lastSyncedIso = startedAt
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
            // The catalog just (re)fetched — the filed-id cache is stale; an open Unsorted view
            // reads the collections again.
            filedIds = null
            if (view == SmartView.UNSORTED) walkCollections()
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
            Log.w(TAG, "catalog fetch failed: ${e::class.simpleName}")
            // Decides whether the failure line tells the user older cached documents are still
            // shown.
            val hasCache = documents.isNotEmpty()
            status = Status.Failed(
                reason = reason,
                hasCached = hasCache,
                line = LibraryRefreshFailure.line(
                    kind = com.bradania.mendeley.sync.SyncFailureKind.of(e),
                    hasList = hasCache,
                ),
            )
            Analytics.syncFailed(e, Analytics.SyncScope.LIBRARY, trigger)
        }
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
            adoptCreatedMerged(current, created, sort)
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
            Log.w(TAG, "catalog not saved after an import: ${it::class.simpleName}")
        }
    }

    fun moveToTrash(doc: MendeleyClient.RemoteDocument) {
        scope.launch {
            val key = scopeKey
            val sort = sortState
            // The local catalog changes only after the server accepted the move, so a failed call
            // leaves the document visible and the snapshot untouched.
            val sent = runCatching { client.moveToTrash(doc.id) }
                .onFailure { Log.w(TAG, "move to trash failed: ${it::class.simpleName}") }
                .isSuccess
            if (!sent || key != scopeKey) return@launch
            val current = documents
            val merged = withContext(Dispatchers.Default) {
                moveToTrashMerged(current, doc, sort)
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
                Log.w(TAG, "catalog not saved after a move to trash: ${it::class.simpleName}")
            }
            // The in-memory trash list is updated even when saving the snapshot failed.
            trashedDocuments = trashedDocuments + doc
        }
    }

    /** Brings a trashed document back into the library, as [moveToTrash] sent it there. */
    fun restoreFromTrash(doc: MendeleyClient.RemoteDocument) {
        scope.launch {
            val key = scopeKey
            // The lists change only after the server took the restore.
            val sent = runCatching { client.restoreFromTrash(doc.id) }
                .onFailure { Log.w(TAG, "restore from trash failed: ${it::class.simpleName}") }
                .isSuccess
            if (!sent || key != scopeKey) return@launch
            catalog = CatalogIndex(mergeDelta(documents, listOf(doc), emptySet())).prepare(sortState)
            trashedDocuments = trashedDocuments.filter { it.id != doc.id }
            runCatching {
                store.load(key)?.let { saved ->
                    store.save(
                        LibraryCatalogStore.Snapshot(
                            saved.scopeKey,
                            saved.syncedAtIso,
                            mergeDelta(saved.documents, listOf(doc), emptySet()),
                            saved.folders,
                            saved.memberships,
                            saved.trashed.filter { it.id != doc.id },
                            saved.membershipProgress,
                        )
                    )
                }
            }.onFailure { Log.w(TAG, "catalog not saved after a restore: ${it::class.simpleName}") }
        }
    }

    /** Applies the read flag locally at once, then sends it to the server and saves it once sent. */
    fun setRead(doc: MendeleyClient.RemoteDocument, value: Boolean) {
        // Captured before the launch so a rollback never touches a library the user has since
        // switched to.
        val key = scopeKey
        applyRead(doc.id, value)
        scope.launch { setRead(key, doc, value) }
    }

    // class DesktopLibrary

    /** Rewrite the persisted catalog's documents through [transform]; a failure is logged. */
    internal suspend fun saveDocuments(transform: (List<RemoteDocument>) -> List<RemoteDocument>) {
        try {
            // When nothing is stored for this scope, nothing is saved and transform is not called.
            val current = store.load(scopeKey)
            if (current != null) store.save(
                LibraryCatalogStore.Snapshot(
                    current.scopeKey,
                    current.syncedAtIso,
                    transform(current.documents),
                    current.folders,
                    current.memberships,
                    current.trashed,
                    current.membershipProgress,
                ))
        } catch (error: Throwable) {
            Log.w(TAG, "catalog not saved: ${error::class.simpleName}")
        }
    }

    /** Set one loaded document's read state in memory. */
    internal fun applyRead(documentId: String, value: Boolean) {
        // Rebuilds the whole index from the copied list and prepares it for the current sort,
        // which also changes catalog identity and so drops the view counts memo.
        val next = documents.map { if (it.id == documentId) it.copy(read = value) else it }
        catalog = CatalogIndex(shareRepeatedValues(next)).prepare(sortState)
    }

    internal fun seed(
        documents: List<RemoteDocument>,
        folders: List<RemoteFolder> = emptyList(),
        groups: List<RemoteGroup> = emptyList(),
        rowStates: Map<String, RowState>? = null,
    ) {
        // Not prepared for the sort here, unlike applyRead.
        catalog = CatalogIndex(documents)
        this.folders = folders
        if (groups.isNotEmpty()) adoptGroups(groups)
        // Row states handed in here count as already loaded.
        if (rowStates != null) {
            this.rowStates = rowStates
            seeded = true
        }
        status = Status.Synced(documents.size, true)
    }

    /** The inputs behind what is on screen right now. */
    internal fun listInputs(): ListInputs = ListInputs(
        catalog = if (view == SmartView.TRASH) trashCatalog() else catalog,
        folderId = folderId,
        members = folderMembers,
        query = query,
        sort = sortState,
        view = view,
        states = rowStates,
        tags = selectedTags,
        viewContext = viewContext(),
    )

    /** The documents on screen, memoised. */
    fun visible(): List<RemoteDocument> = listingFor(listInputs()).documents

    /** The listing for [inputs], recalled from [memo] when the inputs match; otherwise
     *  [onListWorkedOut] is told and the listing is worked out anew. */
    internal fun listingFor(inputs: ListInputs, checkpoint: () -> Unit = {}): Listing {
        val cached = memo.get()
        // Inputs are compared by equality, so any change of query, sort, view, folder, tags, row
        // states or catalog forces a new listing.
        if (cached != null && cached.inputs == inputs) return cached
        onListWorkedOut?.invoke()
        // The new listing replaces the memo whether or not it matches what is on screen.
        return Listing(inputs, inputs.catalog.list(inputs, checkpoint)).also { memo.set(it) }
    }

    /** Keep [listing] in step with the current inputs; a change of inputs mid-work
     *  cancels the work in progress. */
    internal suspend fun keepListing() {
        var previous: ListInputs? = null
        snapshotFlow { listInputs() }.collectLatest { inputs ->
            if (inputs == previous) return@collectLatest
            previous = inputs
            // Worked out off the main thread; ensureActive as the checkpoint lets collectLatest
            // cancel a listing whose inputs have already changed.
            val worked = withContext(Dispatchers.Default) {
                listingFor(inputs) { ensureActive() }
            }
            // Set only after the work finishes, so a cancelled run never replaces what is on
            // screen.
            listing = worked
        }
    }

    /** True when the listing on screen was worked out for the current inputs. */
    internal val isListingCurrent: Boolean get() = listing?.inputs == listInputs()

    /** The listing on screen, or one worked out now before the first has been set. */
    internal fun shownListing(): Listing = listing ?: listingFor(listInputs())

    fun viewCounts(): Map<SmartView, Int> {
        val currentCatalog = catalog
        val notes = rowStates
        // Only the catalog's own counts are memoised: the trash and the filed ids change apart from
        // the catalog, and reading them on every call lets the chips follow them.
        val catalogCounts = countsMemo.get()?.takeIf { it.first === currentCatalog && it.second === notes }?.third
            ?: currentCatalog.counts(notes).also { countsMemo.set(Triple(currentCatalog, notes, it)) }
        val context = viewContext()
        // With no filed ids known, the unsorted count is zero rather than every document.
        val unsorted = context.filedIds?.let { filed ->
            documents.count { it.id !in filed }
        } ?: 0
        // The three extra views are added after the catalog counts, so their values win over any
        // the catalog gives for the same keys.
        return catalogCounts + mapOf(
            SmartView.UNSORTED to unsorted,
            SmartView.DUPLICATES to context.duplicateIds.size,
            SmartView.TRASH to trashedDocuments.size,
        )
    }

    fun recent(): List<RemoteDocument> = catalog.recent(rowStates, recentIds)

    /** Add a document to a collection remotely. */
    fun addToCollection(doc: RemoteDocument, folder: RemoteFolder) {
        // Captured before launching so the work is bound to the scope current at the call, even if
        // it changes first.
        val key = scopeKey
        scope.launch { addToCollection(key, folder, doc) }
    }

    /** Remove the document from the open collection. */
    fun removeFromCollection(doc: RemoteDocument) {
        // Does nothing when no collection with the open folder id is loaded.
        val folder = folders.firstOrNull { it.id == folderId } ?: return
        val key = scopeKey
        scope.launch { removeFromCollection(key, folder, doc) }
    }

    /** Remove this document's local PDF file. */
    fun removeLocalPdf(doc: RemoteDocument) {
        scope.launch {
            val removed = withContext(Dispatchers.IO) { removeLocalPdfGone(doc) }
            // Refreshed whether or not any file was removed.
            refreshLocalState()
            // A count of zero removed files is reported as a failure.
            notice = if (removed > 0) Strings.get("library.localPdf.removed")
            else Strings.get("library.localPdf.removeFailed")
        }
    }

    fun copyBibTeX(doc: RemoteDocument) {
        toClipboard(CitedRows.bibTeX(doc, group?.id))
        notice = Strings.get("cite.done.bibtex.basic")
    }

    fun copyCitationKey(doc: RemoteDocument) {
        val key = CitedRows.key(doc, group?.id)
        toClipboard(key)
        notice = Strings.get("cite.done.key", key)
    }

    /** A failed copy is logged, not thrown. */
    private fun toClipboard(text: String) {
        try {
            // A null owner means no callback when another program later takes the clipboard.
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        } catch (error: Throwable) {
            Log.w(TAG, "clipboard refused: ${error::class.simpleName}")
        }
    }

    sealed class FolderLoad {
        /** Members are still being fetched. */
        object Loading : FolderLoad()
        object Loaded : FolderLoad()
        data class Failed(val showingCached: Boolean, val unreachable: Boolean = false) : FolderLoad()
    }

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
        recentIds = (listOf(documentId) + recentIds.filterNot { it == documentId }).take(RECENT_LIMIT)
        // Runs after setRecentIds so the stored list is the updated one that loadRecent reads
        // back.
        prefs.edit().putString(KEY_RECENT_IDS, JSONArray(recentIds).toString()).apply()
        val now = System.currentTimeMillis()
        rowStates = rowStates + (documentId to rowState(documentId).copy(true, lastOpenedAt = now))
    }

    private fun adoptGroups(fetched: List<MendeleyClient.RemoteGroup>) {
        groups = fetched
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
}
