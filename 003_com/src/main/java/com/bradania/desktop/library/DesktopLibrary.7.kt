package com.bradania.desktop.library

import android.util.Log
import androidx.compose.runtime.snapshotFlow
import com.bradania.desktop.cite.CitedRows
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.library.LibraryCatalogStore
import com.bradania.mendeley.mendeley.MendeleyClient.RemoteDocument
import com.bradania.mendeley.mendeley.MendeleyClient.RemoteFolder
import com.bradania.mendeley.mendeley.MendeleyClient.RemoteGroup
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DesktopLibrary(
    private val scope: CoroutineScope,
    internal val store: LibraryCatalogStore,
) {
    /** The last listing worked out, with the inputs it was worked out for. */
    internal val memo = AtomicReference<Listing?>()

    private var seeded = false

    /** Told each time a listing has to be worked out rather than recalled. */
    internal var onListWorkedOut: (() -> Unit)? = null

    enum class Sort {
        RECENTLY_ADDED,
        RECENTLY_MODIFIED,
        TITLE,
        YEAR,
    }

    /** Rewrite the persisted catalog's documents through [transform]; a failure is logged. */
    private suspend fun saveDocuments(transform: (List<RemoteDocument>) -> List<RemoteDocument>) {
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
            Log.w("BradaniaLibrary", "catalog not saved: ${error::class.simpleName}")
        }
    }

    /** Set one loaded document's read state in memory. */
    internal fun applyRead(documentId: String, value: Boolean) {
        // Rebuilds the whole index from the copied list and prepares it for the current sort,
        // which also changes catalog identity and so drops the view counts memo.
        val next = documents.map { if (it.id == documentId) it.copy(isRead = value) else it }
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
        folderMembers = folderMembers,
        query = query,
        sort = sortState,
        view = view,
        rowStates = rowStates,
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

    /** Counts per smart view, memoised against the catalog and row states they came from. */
    private val countsMemo =
        AtomicReference<Triple<CatalogIndex, Map<String, RowState>, Map<SmartView, Int>>?>()

    fun viewCounts(): Map<SmartView, Int> {
        val currentCatalog = catalog
        val notes = rowStates
        countsMemo.get()?.let { (derivedFrom, derivedRows, counts) ->
            if (derivedFrom === currentCatalog && derivedRows === notes) return counts
        }
        val context = viewContext()
        // With no filed ids known, the unsorted count is zero rather than every document.
        val unsorted = context.filedIds?.let { filed ->
            documents.count { it.id !in filed }
        } ?: 0
        // The three extra views are added after the catalog counts, so their values win over any
        // the catalog gives for the same keys.
        val counts = currentCatalog.counts(notes) + mapOf(
            SmartView.UNSORTED to unsorted,
            SmartView.DUPLICATES to context.duplicateIds.size,
            SmartView.TRASH to trashedDocuments.size,
        )
        countsMemo.set(Triple(currentCatalog, notes, counts))
        return counts
    }

    fun recent(): List<RemoteDocument> = catalog.recent(rowStates, recentIds)

    /** Add a document to a collection remotely. */
    fun addToCollection(doc: RemoteDocument, folder: RemoteFolder) {
        // Captured before launching so the work is bound to the scope current at the call, even if
        // it changes first.
        val key = scopeKey
        scope.launch { addToCollection(key, this@DesktopLibrary, folder, doc) }
    }

    /** Remove the document from the open collection. */
    fun removeFromCollection(doc: RemoteDocument) {
        // Does nothing when no collection with the open folder id is loaded.
        val folder = folders.firstOrNull { it.id == folderId } ?: return
        val key = scopeKey
        scope.launch { removeFromCollection(key, this@DesktopLibrary, folder, doc) }
    }

    /** Remove this document's local PDF file. */
    fun removeLocalPdf(doc: RemoteDocument) {
        scope.launch {
            val removed = withContext(Dispatchers.IO) { removeLocalPdfFiles(doc) }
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
            Log.w("BradaniaLibrary", "clipboard refused: ${error::class.simpleName}")
        }
    }

}
