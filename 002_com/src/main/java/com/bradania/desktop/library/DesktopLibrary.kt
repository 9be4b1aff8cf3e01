package com.bradania.desktop.library

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.core.content.edit
import com.bradania.desktop.cite.CitedRows
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.library.AnnotationScope
import com.bradania.zotero.library.CatalogChanges
import com.bradania.zotero.library.CatalogSyncPlan
import com.bradania.zotero.library.CatalogSyncTrigger
import com.bradania.zotero.library.CollectionOutline
import com.bradania.zotero.library.CollectionOutlineState
import com.bradania.zotero.library.CollectionRow
import com.bradania.zotero.library.CrossPaperScope
import com.bradania.zotero.library.LibraryCatalogStore
import com.bradania.zotero.library.LibraryCensus
import com.bradania.zotero.library.LibraryChangeCheck
import com.bradania.zotero.library.LibraryLocalCounts
import com.bradania.zotero.library.LibraryRefreshFailure
import com.bradania.zotero.library.PdfAttachmentChoice
import com.bradania.zotero.library.ReadingStateStore
import com.bradania.zotero.library.WebDavLibraryNotice
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.Observability
import com.bradania.zotero.observability.UsageMeter
import com.bradania.zotero.sync.SyncFailureKind
import com.bradania.mendeley.util.nowIso
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the Library screen shows and the sync loop that fills it: the catalog of the active
 * profile, its folders, groups, filters and per-row local state.
 */
class DesktopLibrary(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Who the catalog belongs to — one profile, one library, one preference file. Declared BEFORE
     * the collaborators that key off it, because an initializer runs in order.
     */
    val profileId: String = AccountStore.activeIdOrAnonymous

    /**
     * The client uses the raw active id, unlike the store and prefs below, which use profileId.
     */
    private val client = ZoteroClient(context, AccountStore.activeId)
    private val store = LibraryCatalogStore(context, profileId)
    private val prefs = context.getSharedPreferences(AccountStore.prefsName("desktop_library", profileId), Context.MODE_PRIVATE)

    /**
     * Read once, at construction, so the saved group selection below can resolve against it.
     */
    var groups by mutableStateOf(loadGroups())
        private set
    /**
     * Resolves against groups loaded just above; a saved id not in that list gives no group.
     */
    var group by mutableStateOf(prefs.getString(KEY_GROUP, null)?.let { id -> groups.firstOrNull { it.id == id } })
        private set

    /** The loaded catalog, indexed; [documents] reads through it. */
    private var catalog by mutableStateOf(CatalogIndex.EMPTY)
    val documents: List<ZoteroClient.RemoteDocument> get() = catalog.documents
    var folders by mutableStateOf<List<ZoteroClient.RemoteFolder>>(emptyList())
        private set

    /** The folder being browsed, or null for the whole library. */
    var folderId by mutableStateOf<String?>(null)
        private set

    /** Members of [folderId], or null when no folder is open. */
    var folderMembers by mutableStateOf<Set<String>?>(null)
        private set

    /** Where following the folder got to. Null = nothing being followed, the ordinary library. */
    var folderLoad by mutableStateOf<FolderLoad?>(null)
        private set

    private var memberships by mutableStateOf<Map<String, Set<String>>>(emptyMap())
    var query by mutableStateOf("")

    /**
     * An unknown or missing saved name falls back to RECENTLY_ADDED.
     */
    private var sortState by mutableStateOf(enumOr(prefs.getString(KEY_SORT, null), Sort.RECENTLY_ADDED))
    var sort: Sort
        get() = sortState
        set(value) {
            sortState = value
            prefs.edit { putString(KEY_SORT, value.name) }
        }
    var view by mutableStateOf(enumOr(prefs.getString(KEY_VIEW, null), SmartView.ALL))
        private set
    var selectedTags by mutableStateOf<Set<String>>(emptySet())
        private set
    var status by mutableStateOf<Status>(Status.Idle)
        private set

    var notice by mutableStateOf<String?>(null)

    /**
     * Trashed items, fetched separately so [documents] stays free of them while
     * every other view is derived from it.
     */
    var trashedDocuments by mutableStateOf<List<ZoteroClient.RemoteDocument>>(emptyList())
        private set

    // Persisted with the catalog snapshot.
    var lastSyncedIso by mutableStateOf<String?>(null)
        private set
    var recentIds by mutableStateOf(loadRecent())
        private set
    /** Per-file local and reading facts, refreshed when the loaded catalog changes. */
    var rowStates by mutableStateOf(emptyMap<String, RowState>())
        private set
    // The per-file local facts read from this device's cached files.
    private val localState = LocalStateReader(context, profileId, client.cachedFilesDir)
    // True once [seed] has supplied row states; [refreshLocalState] then leaves them alone.
    private var seeded = false

    /**
     * Memos for the derived list, the view counts and the tag facet. Each stores the inputs that
     * produced it and is rebuilt on any difference.
     */
    private val memo = AtomicReference<Listing?>(null)
    private val countsMemo = AtomicReference<Triple<CatalogIndex, Map<String, RowState>, Map<SmartView, Int>>?>(null)
    private val tagsMemo = AtomicReference<Triple<CatalogIndex, Locale, List<TagCount>>?>(null)

    /** The listing the UI renders, as distinct from the inputs the user has asked about. */
    internal var listing by mutableStateOf<Listing?>(null)
        private set
    private var syncJob: Job? = null

    private var folderJob: Job? = null

    /** LibraryVersion from the most recent catalog fetch or loaded snapshot. */
    private var libraryVersion: Int? = null

    private val changeCheck = LibraryChangeCheck()
    private var checkJob: Job? = null

    private val webDav = WebDavLibraryNotice.Here(context, profileId, scope)
    private val webDavFactsMemo = WebDavLibraryNotice.FactsMemo<CatalogIndex>()

    // Invoked whenever [listingFor] has to work out a fresh listing.
    internal var onListWorkedOut: (() -> Unit)? = null

    /**
     * Completes once the first load has finished. A window uses it to release its splash.
     */
    val firstLoad = CompletableDeferred<Unit>()

    /** Folder expansion state, with collapsed folders remembered per library. */
    val collectionTree = CollectionOutlineState(
        load = { prefs.getStringSet(collapsedKey(it), null)?.toSet() ?: emptySet() },
        save = { library, ids ->
            prefs.edit {
                // An empty set is removed rather than stored, so an expanded-everywhere library
                // leaves no key behind.
                if (ids.isEmpty()) remove(collapsedKey(library)) else putStringSet(collapsedKey(library), ids)
            }
        },
    )

    /** Memoised against the folder list it was built from. */
    private var outlineCache: Pair<List<ZoteroClient.RemoteFolder>, CollectionOutline>? = null

    val collectionLibrary: String get() = CollectionOutlineState.libraryKey(group?.id)
    val collectionOutline: CollectionOutline
        get() {
            val current = folders
            // Reference equality: the outline is reused only while the very same folder list is
            // shown.
            outlineCache?.takeIf { it.first === current }?.let { return it.second }
            return CollectionOutline(current).also { outlineCache = current to it }
        }

    /** The last query a settled pause was reported for, so typing the same search once reports once. */
    private var reportedQuery: String? = null

    /**
     * Trash indexed the first time the view is opened, then again only when
     * `trashedDocuments` itself changes.
     */
    private var trashIndex: Pair<List<ZoteroClient.RemoteDocument>, CatalogIndex>? = null

    private var duplicatesFor: Pair<CatalogIndex, Set<String>>? = null
    /**
     * Recomputed after each successful sync so the recently-added view keeps moving with time.
     */
    private var addedCutoff = LibraryViews.recentlyAddedCutoff()

    fun localCounts(): LibraryLocalCounts =
        LibraryLocalCounts.of(documents, folders.size, trashedDocuments.size) { rowState(it.id).downloaded }

    suspend fun census(): LibraryCensus = client.census(group?.id)

    /** The catalog's storage key: the group id, or empty for the personal library. */
    private val scopeKey: String get() = group?.id ?: ""

    fun rowState(documentId: String): RowState = rowStates[documentId] ?: RowState.NONE

    val webDavReady: Boolean get() = webDav.ready

    val webDavNoticeDismissed: Boolean get() = webDav.dismissed

    fun dismissWebDavNotice() {
        webDav.dismiss()
    }

    val signedInAccountId: String? get() = profileId.takeIf { client.isSignedIn() }

    fun webDavOnlyFacts(): WebDavLibraryNotice.Facts =
        catalog.let { webDavFactsMemo.of(it, group?.id, it.documents) }

    fun showsOnWebDav(doc: ZoteroClient.RemoteDocument, state: RowState): Boolean =
        WebDavLibraryNotice.rowSaysOnWebDav(doc, state.downloaded, webDavReady)

    fun linkedPdfOf(doc: ZoteroClient.RemoteDocument): ZoteroClient.RemoteDocument? =
        PdfAttachmentChoice.opensWith(context, client, doc, group?.id ?: doc.groupId).takeIf { it.isLinkedPdf }

    /**
     * Loads the cached snapshot, then, when signed in, the account's groups and a launch refresh.
     * [firstLoad] completes when this work ends, however it ends.
     */
    fun start() {
        changeCheck.noteSyncStarted(System.currentTimeMillis())
        webDav.watch()
        scope.launch {
            loadSnapshot()
            restoreFolder()
            refreshLocalState()
            if (client.isSignedIn()) {
                runCatching { client.groups() }.onSuccess { fetched ->
                    adoptGroups(fetched)
                    Observability.noteGroupCount(fetched.size)
                    // The saved group is no longer one of the account's groups.
                    if (group != null && fetched.none { it.id == group?.id }) selectGroup(null)
                }
                refresh(launch = true)
                // Launched separately so reading local file state does not hold up firstLoad.
                scope.launch { refreshLocalState() }
            }
            // Waiting for the launch sync keeps firstLoad pending until the first fetch ends.
            // invokeOnCompletion completes firstLoad whether this work succeeds, fails or is
            // cancelled.
            syncJob?.join()
        }.invokeOnCompletion { firstLoad.complete(Unit) }
    }

    private suspend fun loadSnapshot() {
        val key = scopeKey
        val sort = sortState
        val (snapshot, prepared) = withContext(Dispatchers.IO) {
            val saved = store.load(key)
            saved to CatalogIndex(shareRepeatedValues(saved?.documents ?: emptyList())).prepare(sort)
        }
        // The scope changed while the snapshot was read.
        if (key != scopeKey) return
        catalog = prepared
        folders = snapshot?.folders ?: emptyList()
        memberships = snapshot?.memberships ?: emptyMap()
        trashedDocuments = snapshot?.trashed?.distinctBy { it.id } ?: emptyList()
        lastSyncedIso = snapshot?.syncedAtIso
        libraryVersion = snapshot?.libraryVersion
        // A folder that no longer exists in the loaded scope is closed rather than left open with
        // no members.
        if (folderId != null && folders.none { it.id == folderId }) selectFolder(null)
    }

    fun selectGroup(next: ZoteroClient.RemoteGroup?) {
        if (next?.id == group?.id) return
        // The running sync belongs to the old scope and is cancelled before the group changes.
        syncJob?.cancel()
        group = next
        prefs.edit { if (next == null) remove(KEY_GROUP) else putString(KEY_GROUP, next.id) }
        folderJob?.cancel()
        folderId = null
        folderMembers = null
        folderLoad = null
        selectedTags = emptySet()
        collectionTree.query = ""
        scope.launch {
            loadSnapshot()
            restoreFolder()
            refreshLocalState()
            // A scope with no cached snapshot is fetched right away; one with a snapshot waits for
            // a refresh.
            if (documents.isEmpty()) refresh()
        }
    }

    /**
     * Open a folder, or return to the whole library with null. Choosing a new folder is reported
     * as a collection filter.
     */
    fun selectFolder(id: String?) {
        if (id != null && id != folderId) {
            Analytics.featureUsed(Analytics.Feature.COLLECTION_FILTER, surface = Analytics.Surface.LIBRARY)
        }
        showFolder(id)
    }

    /** Show a folder's cached members and remember it for this scope, without reporting a browse. */
    private fun showFolder(id: String?) {
        folderJob?.cancel()
        folderId = id
        prefs.edit { if (id == null) remove(folderKey(scopeKey)) else putString(folderKey(scopeKey), id) }
        if (id == null) {
            folderMembers = null
            folderLoad = null
            return
        }
        // A folder only narrows the whole library.
        if (view != SmartView.ALL) selectView(SmartView.ALL)
        folderMembers = membersOf(id)
        folderLoad = FolderLoad.Loaded
    }

    private fun membersOf(id: String): Set<String> = memberships[id] ?: emptySet()

    fun pickCollection(id: String) {
        collectionTree.notePicked()
        selectFolder(id)
    }

    /** How many of the folder's members are in the loaded catalog. */
    fun folderCount(id: String): Int = memberships[id]?.count { catalog.contains(it) } ?: 0

    fun openSubcollection(id: String) {
        collectionTree.enter(id, collectionOutline, collectionLibrary)
        showFolder(id)
    }

    fun collectionTree(): List<CollectionRow> = CrossPaperScope.collectionTree(folders)

    fun collectionScope(collectionId: String): AnnotationScope =
        CrossPaperScope.of(collectionId, folders, memberships, documents)

    fun retryFolder() {
        folderId?.let { selectFolder(it) }
    }

    fun selectView(next: SmartView) {
        view = next
        prefs.edit { putString(KEY_VIEW, next.name) }
        // A filter chip and a folder are two ways of saying the same thing;
        // letting both stand is how the list ends up holding two constraints
        // nobody chose.
        if (next != SmartView.ALL && folderId != null) selectFolder(null)
    }

    fun toggleTag(tag: String) {
        if (tag !in selectedTags) Analytics.featureUsed(Analytics.Feature.TAG_FILTER, surface = Analytics.Surface.LIBRARY)
        selectedTags = if (tag in selectedTags) selectedTags - tag else selectedTags + tag
    }

    /**
     * Called once a typing pause has settled. Reports once per distinct settled, non-empty query.
     */
    fun noteQuerySettled() {
        val q = query.trim()
        if (q.isNotEmpty() && q != reportedQuery) {
            reportedQuery = q
            Analytics.searchLibraryField(Analytics.wordCount(q), visible().size, Analytics.searchField(q))
        }
    }

    fun clearTags() {
        selectedTags = emptySet()
    }

    /**
     * The citations sort is offered only when the catalog has citation counts, or when it is
     * already the chosen sort so the choice stays visible.
     */
    fun sortsOffered(): List<Sort> = Sort.entries.filter { it != Sort.CITATIONS || sort == Sort.CITATIONS || catalog.hasCitationCounts }

    /** The tag facet, memoised on the catalog and the locale it was ranked in. */
    fun tagCounts(): List<TagCount> {
        val c = catalog
        val locale = Locale.getDefault()
        tagsMemo.get()?.let { (prepared, prepLocale, counts) ->
            if (prepared === c && prepLocale == locale) return counts
        }
        return LibraryTags.ranked(c.tagFrequencies, locale)
            .also { tagsMemo.set(Triple(c, locale, it)) }
    }

    /** Reopen the folder saved for this scope, if none is open and it still exists. */
    internal fun restoreFolder() {
        if (folderId != null) return
        val saved = prefs.getString(folderKey(scopeKey), null) ?: return
        if (folders.any { it.id == saved }) selectFolder(saved)
    }

    /**
     * The local reader blocks on file I/O, so it runs on `IO` against the catalog as it was when
     * the refresh started.
     */
    suspend fun refreshLocalState() {
        // Row states supplied by a seed are kept for the session.
        if (seeded) return
        val c = catalog
        val next = withContext(Dispatchers.IO) { localState.read(c::contains) }
        // Only a different map is assigned, so an unchanged read does not trigger recomposition or
        // drop the counts memo.
        if (next != rowStates) rowStates = next
    }

    /**
     * Refresh the library. A launch refresh is skipped while locked if a cached catalog is
     * already shown.
     */
    fun refresh(launch: Boolean = false, forceFull: Boolean = false) {
        // One sync at a time; a second request while one runs is dropped rather than queued.
        if (syncJob?.isActive == true) return
        val unlocked = BillingStore.entitlements.isUnlocked
        // A launch refresh is skipped while locked if a cached catalog is already shown; an empty
        // library is still fetched.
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
        // Only a fetch plan runs here; a locked catalog is left as shown.
        val since = (plan as? CatalogSyncPlan.Fetch ?: return).sinceIso
        syncJob = scope.launch {
            fetch(since, if (launch) Analytics.SyncTrigger.OPEN else Analytics.SyncTrigger.MANUAL)
        }
    }

    /**
     * A cheap check whether the library changed on the server. Runs only while signed in,
     * unlocked, with a synced catalog and no sync or check already running.
     */
    fun checkForChanges(nowMillis: Long = System.currentTimeMillis()) {
        // Seeded data must not be replaced by a server check.
        if (seeded || !client.isSignedIn()) return
        if (syncJob?.isActive == true || checkJob?.isActive == true) return
        val unlocked = BillingStore.entitlements.isUnlocked
        if (!(unlocked && documents.isNotEmpty() && lastSyncedIso != null)) return
        val id = group?.id
        val key = scopeKey
        checkJob = scope.launch {
            val outcome = changeCheck.run(
                knownVersion = libraryVersion,
                catalog = { documents + trashedDocuments },
                nowMillis = nowMillis,
                libraryVersion = { client.libraryVersion(id) },
                // The papers written and the items deleted since the known version.
                changesSince = { since ->
                    CatalogChanges(
                        changedPapers = client.documents(id, modifiedSince = since).documents.size,
                        deletedItemKeys = client.deletedItemKeys(since, id).toSet(),
                    )
                },
                stillCurrent = { key == scopeKey && syncJob?.isActive != true },
            )
            // A result for another scope is dropped; its version would be stored against the wrong
            // library.
            if (key != scopeKey) return@launch
            when (outcome) {
                is LibraryChangeCheck.Outcome.Current -> libraryVersion = outcome.version
                LibraryChangeCheck.Outcome.Sync -> refresh(launch = true)
                else -> Unit
            }
        }
    }

    /**
     * Fetch the catalog of the current scope and persist it. [trigger] says who asked for it.
     */
    private suspend fun fetch(since: String?, trigger: Analytics.SyncTrigger) {
        val key = scopeKey
        val id = group?.id
        // A since value counts only when rows are already loaded; with an empty list the sync is
        // reported as full.
        val changedSince = since?.takeIf { documents.isNotEmpty() }
        val startedAt = nowIso()
        val readStartedMs = System.currentTimeMillis()
        changeCheck.noteSyncStarted(readStartedMs)
        val previous = status
        status = Status.Loading
        try {
            val remote = client.documents(id)
            PdfAttachmentChoice.noteListing(client.userId, id, remote.pdfsByPaper, readStartedMs)
            val fetched = remote.documents
            val fetchedFolders = client.folders(id)
            // The trash is optional: a failure there keeps the library sync going.
            val trash = runCatching { client.trashedDocuments(id) }.getOrNull()
            // The scope may have changed while the network calls ran; a result for the old group
            // must not replace the catalog now shown.
            if (key != scopeKey) return
            val trashIds = trash?.map { it.id }?.toSet() ?: emptySet()
            val current = documents
            val sort = sortState
            val merged = withContext(Dispatchers.Default) {
                // Trashed ids are removed from the fetched rows so the main list never shows a
                // paper that is also in the trash.
                CatalogIndex(shareRepeatedValues(fetched.filterNot { it.id in trashIds })).prepare(sort)
            }
            // Checked again after the off-thread indexing, since the scope can change during that
            // suspension too.
            if (key != scopeKey) return
            catalog = merged
            folders = fetchedFolders
            memberships = remote.memberships
            folderId?.let { folderMembers = membersOf(it) }
            lastSyncedIso = startedAt
            // Zero means the listing carried no library version.
            libraryVersion = remote.libraryVersion.takeIf { it > 0 }
            store.save(
                LibraryCatalogStore.Snapshot(
                    scopeKey = key,
                    syncedAtIso = startedAt,
                    documents = documents,
                    folders = folders,
                    memberships = remote.memberships,
                    trashed = trash ?: emptyList(),
                    membershipProgress = null,
                    libraryVersion = libraryVersion,
                ),
            )
            // A failed trash fetch leaves the previous trashed list on screen, while the snapshot
            // stores an empty trash for it.
            trash?.let { trashedDocuments = it }
            addedCutoff = LibraryViews.recentlyAddedCutoff()
            status = Status.Synced(
                changed = changedCount(current, fetched),
                full = changedSince == null,
            )
            Analytics.syncSucceeded(
                scope = Analytics.SyncScope.LIBRARY,
                trigger = trigger,
                counts = Analytics.SyncCounts(pulled = fetched.size, pushed = 0, conflicts = 0, pending = 0),
            )
            if (id == null) Observability.noteLibrarySize(documents.size)
            Analytics.libraryLoaded(
                items = documents.size,
                pdfs = documents.count { it.fileId != null },
                collections = folders.size,
                source = if (id == null && webDavReady) Analytics.LibrarySource.WEBDAV else Analytics.LibrarySource.ZOTERO,
            )
            scope.launch { UsageMeter.flush() }
            restoreFolder()
            refreshLocalState()
        } catch (cancelled: CancellationException) {
            // Only the sync that set Loading puts the earlier status back.
            if (status == Status.Loading && syncJob === coroutineContext[Job]) status = previous
            throw cancelled
        } catch (error: Exception) {
            val reason = Analytics.classify(error)
            Log.w(TAG, "catalog fetch failed: ${error::class.simpleName}")
            status = Status.Failed(
                    reason,
                    LibraryRefreshFailure.line(SyncFailureKind.of(error), documents.isNotEmpty()),
                )
            Analytics.syncFailed(
                error = error,
                scope = Analytics.SyncScope.LIBRARY,
                trigger = trigger,
            )
        }
    }

    /**
     * Fold papers this app wrote straight into the personal library's list and its saved snapshot,
     * without a fetch.
     */
    suspend fun adoptCreated(created: List<ZoteroClient.RemoteDocument>) {
        // Only the personal library is updated this way; in a group view the created papers are
        // not folded into the list.
        if (created.isEmpty() || group != null) return
        val key = scopeKey
        val sort = sortState
        val current = documents
        val merged = withContext(Dispatchers.Default) {
            CatalogIndex(shareRepeatedValues(withCreated(current, created))).prepare(sort)
        }
        if (key != scopeKey) return
        catalog = merged
        // A failed snapshot write is only logged; the list in memory already holds the created
        // papers.
        runCatching {
            // A snapshot is rewritten only when one already exists.
            store.load(key)?.let { saved ->
                store.save(
                    LibraryCatalogStore.Snapshot(
                        scopeKey = saved.scopeKey,
                        syncedAtIso = saved.syncedAtIso,
                        documents = withCreated(saved.documents, created),
                        folders = saved.folders,
                        memberships = saved.memberships,
                        trashed = saved.trashed,
                        membershipProgress = saved.membershipProgress,
                        libraryVersion = saved.libraryVersion,
                    ),
                )
            }
        }.onFailure { Log.w(TAG, "catalog not saved after an import: ${it::class.simpleName}") }
    }

    /** [documents] with every paper in [created] replaced by, or added as, its created copy. */
    private fun withCreated(
        documents: List<ZoteroClient.RemoteDocument>,
        created: List<ZoteroClient.RemoteDocument>,
    ): List<ZoteroClient.RemoteDocument> {
        val ids = created.mapTo(HashSet()) { it.id }
        // Existing copies are removed first, so each id appears once, in its created form, at the
        // end. Example: [a, b, c] with created [b'] gives [a, c, b'].
        return documents.filterNot { it.id in ids } + created
    }

    /** Move a paper to the trash in Zotero, then drop it from the list and the saved snapshot. */
    fun moveToTrash(doc: ZoteroClient.RemoteDocument) {
        scope.launch {
            val key = scopeKey
            val sort = sortState
            val applied = runCatching { client.moveToTrash(doc.id, group?.id) }
                .onFailure { Log.w(TAG, "move to trash failed: ${it::class.simpleName}") }
                .isSuccess
            // Nothing changes locally unless Zotero accepted the move, and only while the same
            // scope is shown.
            if (!applied || key != scopeKey) return@launch
            val current = documents
            val merged = withContext(Dispatchers.Default) {
                CatalogIndex(shareRepeatedValues(withoutDocument(current, doc.id))).prepare(sort)
            }
            if (key != scopeKey) return@launch
            catalog = merged
            runCatching {
                store.load(key)?.let { saved ->
                    store.save(
                        LibraryCatalogStore.Snapshot(
                            scopeKey = saved.scopeKey,
                            syncedAtIso = saved.syncedAtIso,
                            documents = withoutDocument(saved.documents, doc.id),
                            folders = saved.folders,
                            memberships = saved.memberships,
                            trashed = withoutDocument(saved.trashed, doc.id) + doc,
                            membershipProgress = saved.membershipProgress,
                            libraryVersion = saved.libraryVersion,
                        ),
                    )
                }
            }.onFailure { Log.w(TAG, "catalog not saved after a move to trash: ${it::class.simpleName}") }
            // Set after the snapshot write, so the trash view shows the paper even when saving
            // failed.
            trashedDocuments = withoutDocument(trashedDocuments, doc.id) + doc
        }
    }

    private fun withoutDocument(documents: List<ZoteroClient.RemoteDocument>, id: String): List<ZoteroClient.RemoteDocument> =
        documents.filterNot { it.id == id }

    /**
     * Mark read / unread as one app-local state (see `ReadingStateStore`).
     */
    fun setRead(doc: ZoteroClient.RemoteDocument, value: Boolean) {
        ReadingStateStore.bind(context, profileId)
        ReadingStateStore.setRead(doc.id, value)
        rowStates = rowStates + (doc.id to rowState(doc.id).copy(markedRead = value))
        notice = Strings.get(if (value) "library.read.marked" else "library.unread.marked")
    }

    /**
     * Add a paper to a collection in Zotero; the cached membership follows once that succeeds.
     */
    fun addToCollection(doc: ZoteroClient.RemoteDocument, folder: ZoteroClient.RemoteFolder) {
        val key = scopeKey
        scope.launch {
            val added = runCatching { client.addToCollection(doc.id, folder.id, group?.id) }.isSuccess
            if (!added || key != scopeKey) return@launch
            // Applied after the server write succeeds, so a failed request leaves the cached
            // membership unchanged.
            memberships = memberships + (folder.id to (membersOf(folder.id) + doc.id))
            if (folderId == folder.id) folderMembers = membersOf(folder.id)
            saveMemberships(key)
        }
    }

    /**
     * Remove a paper from the collection currently browsed and write that change to Zotero.
     *
     * The cached membership is updated only after the write succeeds.
     */
    fun removeFromCollection(doc: ZoteroClient.RemoteDocument) {
        // Works only while a folder is open and still known; otherwise there is no collection to
        // remove from.
        val folder = folders.firstOrNull { it.id == folderId } ?: return
        val key = scopeKey
        scope.launch {
            val removed = runCatching { client.removeFromCollection(doc.id, folder.id, group?.id) }.isSuccess
            if (!removed || key != scopeKey) return@launch
            memberships = memberships + (folder.id to (membersOf(folder.id) - doc.id))
            if (folderId == folder.id) folderMembers = membersOf(folder.id)
            saveMemberships(key)
        }
    }

    /** Write the cached memberships into the saved snapshot of [key], so the next start shows them. */
    private suspend fun saveMemberships(key: String) {
        runCatching {
            store.load(key)?.let { saved ->
                store.save(
                    LibraryCatalogStore.Snapshot(
                        scopeKey = saved.scopeKey,
                        syncedAtIso = saved.syncedAtIso,
                        documents = saved.documents,
                        folders = saved.folders,
                        memberships = memberships,
                        trashed = saved.trashed,
                        membershipProgress = saved.membershipProgress,
                        libraryVersion = saved.libraryVersion,
                    ),
                )
            }
        }.onFailure { Log.w(TAG, "catalog not saved after a collection change: ${it::class.simpleName}") }
    }

    /** Drop only the local PDF copy (Zotero still has it). */
    fun removeLocalPdf(doc: ZoteroClient.RemoteDocument) {
        scope.launch {
            val removed = withContext(Dispatchers.IO) { deleteLocalPdf(context, doc.fileId, client.cachedFilesDir) }
            refreshLocalState()
            // A positive count means at least one local file was deleted.
            notice = if (removed > 0) Strings.get("library.localPdf.removed") else Strings.get("library.localPdf.removeFailed")
        }
    }

    /** Copy the BibTeX of a row. */
    fun copyBibTeX(doc: ZoteroClient.RemoteDocument) {
        toClipboard(CitedRows.bibTeX(doc, group?.id))
        notice = Strings.get("cite.done.bibtex.basic")
    }

    /** This paper's citation key, copied without the BibTeX around it. */
    fun copyCitationKey(doc: ZoteroClient.RemoteDocument) {
        val key = CitedRows.key(doc, group?.id)
        toClipboard(key)
        notice = Strings.get("cite.done.key", key)
    }

    private fun toClipboard(text: String) {
        runCatching {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        }.onFailure { Log.w(TAG, "clipboard refused: ${it::class.simpleName}") }
    }

    private fun trashCatalog(): CatalogIndex {
        trashIndex?.let { (prepared, index) ->
            if (prepared === trashedDocuments) return index
        }
        // The cached trash index keeps the sort order it was built with, even if sort changes
        // later.
        return CatalogIndex(trashedDocuments).prepare(sort).also { trashIndex = trashedDocuments to it }
    }

    private fun duplicateIds(): Set<String> {
        // Duplicates are recomputed only when the catalog object itself is replaced.
        duplicatesFor?.let { (prepared, ids) -> if (prepared === catalog) return ids }
        return LibraryViews.duplicateIds(documents).also { duplicatesFor = catalog to it }
    }

    /** `filedIds` is null while folders are known but their memberships are not. */
    internal fun viewContext(): LibraryViews.Context = LibraryViews.Context(
            filedIds = memberships.takeIf { it.isNotEmpty() || folders.isEmpty() }?.values?.flatten()?.toSet(),
            duplicateIds = duplicateIds(),
            addedCutoff = addedCutoff,
        )

    /**
     * Adopt documents directly, without a sync. Without [memberships], they are derived from each
     * document's own collections. Given [rowStates] are kept for the session.
     */
    internal fun seed(
        documents: List<ZoteroClient.RemoteDocument>,
        folders: List<ZoteroClient.RemoteFolder> = emptyList(),
        groups: List<ZoteroClient.RemoteGroup> = emptyList(),
        rowStates: Map<String, RowState>? = null,
        memberships: Map<String, Set<String>>? = null,
    ) {
        catalog = CatalogIndex(documents)
        this.folders = folders
        // Without given memberships, they are derived from each document's collections. Example:
        // doc d1 in [f1, f2] and d2 in [f1] give f1 -> {d1, d2}, f2 -> {d1}.
        this.memberships = memberships ?: buildMap<String, MutableSet<String>> {
            for (document in documents) {
                for (folder in document.collections) {
                    getOrPut(folder) { mutableSetOf() }.add(document.id)
                }
            }
        }
        folderId?.let { folderMembers = membersOf(it) }
        if (groups.isNotEmpty()) adoptGroups(groups)
        rowStates?.let {
            this.rowStates = it
            // From here on, refreshLocalState and checkForChanges leave the seeded data alone.
            seeded = true
        }
        status = Status.Synced(changed = documents.size, full = true)
        firstLoad.complete(Unit)
    }

    /** Everything the list depends on. */
    internal fun listInputs(): ListInputs = ListInputs(
        if (view == SmartView.TRASH) trashCatalog() else catalog,
        folderId,
        folderMembers,
        query,
        sort,
        view,
        rowStates,
        selectedTags,
        viewContext(),
    )

    fun visible(): List<ZoteroClient.RemoteDocument> = listingFor(listInputs()).documents

    /** Derive once per distinct input set; [checkpoint] is called while the list is worked out. */
    private fun listingFor(inputs: ListInputs, checkpoint: () -> Unit = {}): Listing {
        // A memo hit needs inputs equal to the last ones; any difference in view, query, tags or
        // states starts a fresh listing.
        memo.get()?.takeIf { it.inputs == inputs }?.let { return it }
        onListWorkedOut?.invoke()
        return Listing(inputs, inputs.catalog.list(inputs, checkpoint)).also { memo.set(it) }
    }

    internal fun shownListing(): Listing = listing ?: listingFor(listInputs())

    internal fun isListingCurrent(): Boolean = listing?.inputs == listInputs()

    /** Keeps [listing] in step with the inputs, off the UI thread. */
    internal suspend fun keepListing() {
        var previous: ListInputs? = null
        var lastWorkMillis = 0L
        snapshotFlow { listInputs() }.collectLatest { inputs ->
            // Wait as long as the last pass took, capped, so fast typing does not queue passes.
            if (previous != null) delay(lastWorkMillis.coerceAtMost(SEARCH_DEBOUNCE_MAX_MILLIS))
            previous = inputs
            val started = System.currentTimeMillis()
            // ensureActive lets collectLatest abandon a listing part way once newer inputs arrive.
            val next = withContext(Dispatchers.Default) { listingFor(inputs) { ensureActive() } }
            lastWorkMillis = System.currentTimeMillis() - started
            listing = next
        }
    }

    fun viewCounts(): Map<SmartView, Int> {
        val c = catalog
        val states = rowStates
        // Only the catalog counts are kept: Unsorted and Trash come from the filed ids and the trash,
        // which change without the catalog, so the three views below are counted on every call.
        val counts = countsMemo.get()?.takeIf { it.first === c && it.second === states }?.third
            ?: c.counts(states).also { countsMemo.set(Triple(c, states, it)) }
        val views = viewContext()
        return counts + mapOf(
            SmartView.UNSORTED to (views.filedIds?.let { filed -> documents.count { it.id !in filed } } ?: 0),
            SmartView.DUPLICATES to views.duplicateIds.size,
            SmartView.TRASH to trashedDocuments.size,
        )
    }

    fun recent(): List<ZoteroClient.RemoteDocument> = catalog.recent(states = rowStates, recentIds = recentIds)

    fun toggleStar(documentId: String) {
        ReadingStateStore.bind(context, profileId)
        // Flips the stored value rather than the cached row state, so the two cannot drift out of
        // step.
        val starred = !ReadingStateStore.isStarred(documentId)
        ReadingStateStore.setStarred(documentId, starred)
        rowStates = rowStates + (documentId to rowState(documentId).copy(starred = starred))
    }

    /** The personal library's papers, read from its snapshot while a group is shown. */
    internal suspend fun personalDocuments(): List<ZoteroClient.RemoteDocument> {
        if (group == null) return documents
        // The personal library's scope key is the empty string; while a group is shown its papers
        // come only from the saved snapshot, and with no snapshot the list is empty.
        return store.load("")?.documents ?: emptyList()
    }

    /**
     * Records an opened paper at the front of the recent list, and marks it downloaded.
     */
    fun noteOpened(documentId: String) {
        // Puts the paper first, drops any earlier entry for it, and keeps at most 20. Example:
        // opening b with [a, b, c] gives [b, a, c].
        recentIds = (listOf(documentId) + recentIds.filterNot { it == documentId }).take(RECENT_LIMIT)
        prefs.edit { putString(KEY_RECENT, JSONArray(recentIds).toString()) }
        val now = System.currentTimeMillis()
        rowStates = rowStates + (
            documentId to rowState(documentId).copy(
                downloaded = true,
                lastOpenedAt = now,
            )
        )
    }

    private fun adoptGroups(fetched: List<ZoteroClient.RemoteGroup>) {
        groups = fetched
        val a = JSONArray()
        fetched.forEach { a.put(JSONObject().put("id", it.id).put("name", it.name)) }
        prefs.edit { putString(KEY_GROUPS, a.toString()) }
    }

    /**
     * Unreadable or malformed saved groups give an empty list instead of failing construction.
     */
    private fun loadGroups(): List<ZoteroClient.RemoteGroup> = runCatching {
        val a = JSONArray(prefs.getString(KEY_GROUPS, "[]"))
        (0 until a.length()).map { val o = a.getJSONObject(it); ZoteroClient.RemoteGroup(o.getString("id"), o.getString("name")) }
    }.getOrElse { emptyList() }

    /**
     * Unreadable saved recent ids give an empty list.
     */
    private fun loadRecent(): List<String> = runCatching {
        val a = JSONArray(prefs.getString(KEY_RECENT, "[]"))
        (0 until a.length()).map { a.getString(it) }
    }.getOrElse { emptyList() }

    private companion object {
        const val TAG = "BradaniaLibrary"
        const val KEY_RECENT = "recent_document_ids"
        const val KEY_SORT = "sort"
        const val KEY_VIEW = "view"
        const val KEY_GROUP = "group_id"
        const val KEY_GROUPS = "groups"
        const val RECENT_LIMIT = 20
        const val SEARCH_DEBOUNCE_MAX_MILLIS = 120L

        fun folderKey(scopeKey: String): String = "folder_id.$scopeKey"

        fun collapsedKey(library: String): String = "collapsed_collections.$library"

        /** The enum constant named [name], or [fallback] when it is absent or unknown. */
        inline fun <reified E : Enum<E>> enumOr(name: String?, fallback: E): E =
            name?.let { runCatching { enumValueOf<E>(it) }.getOrNull() } ?: fallback
    }

    /**
     * Where following the open folder got to.
     *
     *  - [Loaded]: the folder's members are known.
     *  - [Failed]: what the folder contains is unknown; [Failed.showingCached] says whether
     *    cached rows are still on screen.
     */
    sealed class FolderLoad {
        object Loading : FolderLoad()

        object Loaded : FolderLoad()

        data class Failed(val showingCached: Boolean) : FolderLoad()
    }

    enum class Sort {
        RECENTLY_ADDED,
        RECENTLY_MODIFIED,
        TITLE,
        YEAR,
        CITATIONS,
    }

    sealed class Status {
        object Idle : Status()

        object Loading : Status()

        data class Synced(val changed: Int, val full: Boolean) : Status()

        object Locked : Status()

        data class Failed(val reason: Analytics.FailureReason, val line: LibraryRefreshFailure.Line) : Status() {
            /** Whether cached rows are still shown under the failure. */
            val hasCached: Boolean
                get() = line == LibraryRefreshFailure.Line.UNREACHABLE_CACHED || line == LibraryRefreshFailure.Line.FAILED_CACHED
        }
    }
}

/** "3 changed" counts only real changes — not every row fetched on a first list. */
private fun changedCount(previous: List<ZoteroClient.RemoteDocument>, next: List<ZoteroClient.RemoteDocument>): Int {
    // With no previous rows, a first listing reports 0 changed, not every row fetched.
    if (previous.isEmpty()) return 0
    val before = previous.associate { it.id to it.version }
    // Counts rows that are new or whose version differs; papers removed since are not counted.
    // Example: before {a:1, b:2}, next {a:1, b:3, c:1} gives 2.
    return next.count { before[it.id] != it.version }
}

/** Deletes the cached PDF of [fileId] under [dir]; the number of files removed. */
internal fun deleteLocalPdf(context: Context, fileId: String?, dir: java.io.File): Int {
    if (fileId == null) return 0
    return listOf(java.io.File(dir, "$fileId.pdf")).count { it.isFile && it.delete() }
}
