package com.bradania.desktop.library

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.export.ExportChooser
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.LocalPdfAllowance
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.billing.mayOpen
import com.bradania.zotero.billing.requireLocalPdf
import com.bradania.zotero.filesync.WebDavNotConfigured
import com.bradania.zotero.filesync.WebDavNotVerified
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.PdfHeader
import com.bradania.zotero.sync.PendingAddStore
import com.bradania.zotero.ui.singletonStateOf
import com.bradania.zotero.webdav.WebDavError
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Adds PDFs to the signed-in user's Zotero library: each file is read, checked to be a
 * PDF, created as an item, and then waits for the user to confirm or discard it.
 * Several PDFs queue and run one at a time. State is observable so the UI can render it.
 */
class LibraryAdd(
    private val scope: CoroutineScope,
    private val library: DesktopLibrary,
    private val backend: LibraryAddBackend,
    private val pending: PendingAddStore,
    private val isSignedIn: () -> Boolean,
    /** Opens a document, e.g. the existing one a duplicate points to. */
    private val open: (ZoteroClient.RemoteDocument) -> Unit,
    /** Picks the PDF; the default is the OS file dialog. */
    private val choosePdf: () -> File? = {
        ExportChooser.openFile(Strings.get("library.add.title"), ".pdf")
    },
    /** File reads for the upload. */
    private val io: CoroutineDispatcher = Dispatchers.IO,
    /** The duplicate match runs here, off the UI thread. */
    private val compute: CoroutineDispatcher = Dispatchers.Default,
    private val allowance: Context? = null,
) {
    /** Whether the local PDF allowance still has room for a free PDF. */
    val firstPdfIsFree: Boolean
        get() = allowance?.let { LocalPdfAllowance.hasRoom(it) } ?: false

    var state: State by mutableStateOf<State>(State.Idle)
        private set

    /** PDFs queued behind the one being processed. */
    var waiting by mutableIntStateOf(0)
        private set

    private val queue = ArrayDeque<Pair<File, Analytics.AddVia>>()

    private var job: Job? = null

    /** Deleting an item an earlier run created but never confirmed. */
    private var cleanup: Job? = null

    /** How the PDF being processed was added. */
    private var currentVia: Analytics.AddVia = Analytics.AddVia.ADD_BUTTON

    /**
     * Deletes an item a previous run created but never confirmed, as recorded in the
     * pending store. Runs at most once per instance.
     */
    fun start() {
        // A second start() while a cleanup exists does nothing, even if that cleanup has already
        // finished or failed.
        if (cleanup != null) return
        val orphan = pending.pending ?: return
        // Signed out, the record is kept untouched so a later signed-in run can still delete the
        // item.
        if (!isSignedIn()) return
        cleanup = scope.launch { deleteRecorded(orphan) }
    }

    /** Whether a flow for this many PDFs may begin at all. */
    fun mayAdd(pdfs: Int = 1): Boolean {
        if (!signedIn()) return false
        if (contentMayDecide(pdfs)) return true
        return Paywall.requireLocalPdf(LocalPdfAllowance.Way.ADD)
    }

    /** The sign-in gate every path checks: no Zotero account, no PDF. */
    private fun signedIn(): Boolean {
        if (isSignedIn()) return true
        // The failure is only shown when nothing else is on screen, so an upload or confirmation
        // in progress is never replaced.
        if (state == State.Idle) state = State.Failed(null, Failure.NOT_SIGNED_IN)
        return false
    }

    /** Whether the content check may decide for this many PDFs; the upload gate still runs. */
    private fun contentMayDecide(pdfs: Int): Boolean = when {
        // Without an allowance store the content check never decides, so the paywall gate below
        // has the say.
        allowance == null -> false
        else -> LocalPdfAllowance.contentDecides(pdfs = pdfs)
    }

    /** Opens the file picker and, once a file is chosen, runs the flow. */
    fun pick(via: Analytics.AddVia = Analytics.AddVia.ADD_BUTTON) {
        if (!signedIn()) return
        // Same gate as mayAdd for one PDF, checked before the dialog so the picker never opens
        // when the add would be refused.
        if (!contentMayDecide(pdfs = 1)
            && !Paywall.requireLocalPdf(LocalPdfAllowance.Way.ADD)
        ) return
        val file = choosePdf() ?: return
        add(listOf(file), via)
    }

    /**
     * Queues [files] and starts the flow if none is running. Whether a file is a PDF
     * is judged by its content, not its extension.
     */
    fun add(files: List<File>, via: Analytics.AddVia = Analytics.AddVia.DROP) {
        // The whole batch is judged by its size up front; an empty list or a refusal queues
        // nothing.
        if (files.isEmpty() || !mayAdd(pdfs = files.size)) return
        HintCenter.featureUsed(HintId.ADD_PDF)
        queue.addAll(files.map { it to via })
        waiting = queue.size
        // While a flow is running, new files only wait; the running flow pulls them in through
        // next() when it ends.
        if (state == State.Idle) next()
    }

    /** Starts the flow for the next queued PDF. When the queue is empty, resets the count. */
    private fun next() {
        val entry = queue.removeFirstOrNull()
        if (entry == null) {
            waiting = 0
            return
        }
        val (file, via) = entry
        // Counts only the PDFs behind this one; e.g. three queued gives 2 while the first runs.
        waiting = queue.size
        currentVia = via
        val name = file.name
        state = State.Uploading(name)
        val previous = job
        // The previous job is joined rather than cancelled, so a discard or register that is still
        // deleting or saving finishes before the next upload starts.
        job = scope.launch {
            // The previous job may still be finishing; this flow starts after it.
            previous?.join()
            upload(file)
        }
    }

    private suspend fun upload(file: File) {
        var record: PendingAddStore.Pending? = null

        // Recorded on disk so a later run can delete the item if this one dies.
        fun keep(next: PendingAddStore.Pending) {
            record = next
            pending.update(next)
        }

        // Cancellation is rethrown before the generic catch so a cancelled read ends the job
        // instead of showing UNREADABLE.
        val bytes = try {
            withContext(io) { file.readBytes() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "PDF not read: ${e::class.simpleName}")
            state = State.Failed(file.name, Failure.UNREADABLE)
            return
        }
        if (!isPdf(bytes)) {
            state = State.Failed(file.name, Failure.NOT_A_PDF)
            return
        }
        // Checked only after the content is read, because the allowance is keyed by the PDF's own
        // id.
        if (!mayUpload(bytes)) {
            // Not allowed anymore: the rest of the queue goes too. Nothing has been
            // created yet at this point.
            queue.clear()
            waiting = 0
            state = State.Idle
            return
        }
        try {
            // A zero or negative modification time means unknown and is passed as null.
            val item = backend.create(file.name, bytes, file.lastModified().takeIf { it > 0 }, currentVia, object : ZoteroPdfAdd.AddSteps {
                override fun resolved() {
                    state = State.Uploading(file.name, resolving = false)
                }

                override fun itemCreated(key: String) {
                    // The record is written as soon as the item exists, before any attachment, so
                    // a crash after this point still leaves the key on disk for start() to delete.
                    record = PendingAddStore.Pending(key, null)
                    pending.pending = record
                }

                override fun attachmentCreated(key: String) {
                    // Only updates a record that itemCreated set; an attachment reported without
                    // an item is not recorded.
                    record?.let { keep(it.copy(attachmentKey = key)) }
                }

                override fun stage(wire: String) {
                    val stage = ZoteroClient.PdfAddStage.of(wire) ?: return
                    // Only the WebDAV transfer gets its own panel state.
                    if (stage.isWebDav) {
                        state = State.Uploading(file.name, resolving = false, toWebDav = true)
                        // The stage is recorded only for WebDAV stages, which is what lets a later
                        // delete know the file sits in the user's WebDAV folder.
                        record?.let { keep(it.copy(stage = wire)) }
                    }
                }
            })
            record?.let { keep(it.copy(fileId = item.fileId)) }
            // Runs against the personal documents as they are now, so the match can be shown in
            // the same confirm state.
            val duplicate = withContext(compute) { LibraryDuplicates.find(library.personalDocuments(), item) }
            state = State.Confirming(item, duplicate = duplicate)
        } catch (e: Throwable) {
            // The created item is deleted even when cancelled, hence NonCancellable.
            record?.let { withContext(NonCancellable) { deleteRecorded(it) } }
            if (e is CancellationException) throw e
            Log.w(TAG, "add failed: ${e::class.simpleName}")
            state = State.Failed(file.name, classify(e), e)
        }
    }

    /**
     * The upload's own gate, run once the PDF's content is known. Without an allowance
     * store or with an unlocked subscription it always passes.
     */
    private suspend fun mayUpload(bytes: ByteArray): Boolean {
        val device = allowance ?: return true
        // An unlocked subscription skips the id computation entirely.
        if (BillingStore.entitlements.isUnlocked) return true
        val id = withContext(io) { LocalPdfAllowance.fingerprint(bytes) }
        return LocalPdfAllowance.mayOpen(device, id, LocalPdfAllowance.Way.ADD)
    }

    /** Stops the running upload and drops the queued PDFs. */
    fun cancelUpload() {
        // Only an upload can be cancelled here; a confirm in progress goes through cancel() so its
        // item is deleted.
        if (state !is State.Uploading) return
        queue.clear()
        waiting = 0
        // The job's catch block deletes any item already created, under NonCancellable.
        job?.cancel()
        state = State.Idle
    }

    /**
     * Saves the form's metadata on the created item and keeps it. Does nothing while
     * busy or when the title is blank.
     */
    fun register(title: String, authors: String, year: String) {
        val confirming = state as? State.Confirming ?: return
        // While busy, a save or delete is already under way; a second one would act on the same
        // item twice.
        if (confirming.busy) return
        val edits = Edits.of(title, authors, year)
        // The title is checked after trimming, so a whitespace-only title also refuses the save.
        if (edits.title.isEmpty()) return
        val created = confirming.created
        state = confirming.copy(busy = true, saveFailure = null)
        job = scope.launch {
            try {
                backend.update(created.id, edits.title, edits.authors, edits.year)
                // The saved item is the created one under the edited metadata.
                val restored = created.copy(
                    title = edits.title,
                    authors = edits.authors.joinToString("; "),
                    authorNames = edits.authors,
                    year = edits.year,
                )
                // Clearing the record makes the item permanent: a later start() no longer deletes
                // it.
                pending.clear(created.id)
                library.adoptCreated(listOf(restored))
                state = State.Idle
                // The next PDF starts before the saved document opens.
                next()
                open(restored)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The item stays in Confirming with its failure so the user can retry or discard.
                state = confirming.copy(busy = false, saveFailure = classify(e))
            }
        }
    }

    /** Discards the created item and moves on to the next queued PDF. */
    fun cancel() {
        discard(then = null)
    }

    /** The added PDF is a document the user already has: drop the new copy and open the existing one. */
    fun openExisting() {
        val confirming = state as? State.Confirming ?: return
        val existing = confirming.duplicate?.document ?: return
        discard(then = existing)
    }

    /**
     * Deletes the unconfirmed item, goes idle and starts the next queued PDF; [then]
     * is opened afterwards if given.
     */
    private fun discard(then: ZoteroClient.RemoteDocument?) {
        val confirming = state as? State.Confirming ?: return
        // Busy means a save or delete is already running for this item.
        if (confirming.busy) return
        state = confirming.copy(busy = true, saveFailure = null)
        job = scope.launch {
            deleteRecorded(recordOf(confirming.created))
            state = State.Idle
            next()
            then?.let(open)
        }
    }

    fun dismiss() {
        // Only a failure can be dismissed; other states are left to their own actions.
        if (state !is State.Failed) return
        state = State.Idle
        // A failure ends its PDF, not the rest of the queue.
        next()
    }

    /** Stops all work: the queue, the running flow and the cleanup. */
    fun close() {
        // The running job is cancelled after the queue is cleared, so its ending cannot start
        // another PDF.
        queue.clear()
        waiting = 0
        job?.cancel()
        // A cancelled cleanup leaves the record on disk for the next run.
        cleanup?.cancel()
    }

    private fun recordOf(created: ZoteroClient.RemoteDocument): PendingAddStore.Pending =
        pending.pending?.takeIf { it.id == created.id } ?: PendingAddStore.Pending(created.id, null, created.fileId)

    /**
     * Deletes the recorded item and forgets the record. Returns whether that worked;
     * failures are logged, cancellation is rethrown.
     */
    private suspend fun deleteRecorded(record: PendingAddStore.Pending): Boolean =
        try {
            // The attachment key wins over the file id when both are known.
            backend.delete(record.id, record.attachmentKey ?: record.fileId, record.isWebDav)
            // The record is cleared only after a successful delete; on failure it stays so start()
            // can retry on the next run.
            pending.clear(record.id)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "unconfirmed item not deleted: ${e::class.simpleName}")
            false
        }

    sealed interface State {
        data object Idle : State
        data class Uploading(
            val fileName: String,
            /** Creating the item, as opposed to staging the PDF. */
            val resolving: Boolean = true,
            /** Staging the PDF in the user's own WebDAV folder. */
            val toWebDav: Boolean = false,
        ) : State
        data class Confirming(
            val created: ZoteroClient.RemoteDocument,
            val duplicate: LibraryDuplicates.Match? = null,
            val busy: Boolean = false,
            val saveFailure: Failure? = null,
        ) : State
        data class Failed(
            val fileName: String?,
            val failure: Failure,
            val cause: Throwable? = null,
        ) : State
    }

    /** Trimmed form values: one author per non-blank line, year parsed if numeric. */
    data class Edits(
        val title: String,
        val authors: List<String>,
        val year: Int?,
    ) {
        fun changes(created: ZoteroClient.RemoteDocument): Boolean =
            title != created.title || authors != created.authorNames || year != created.year

        companion object {
            /**
             * E.g. authors "Ada\n  \n Bob " gives ["Ada", "Bob"], and year "20x" gives null.
             */
            fun of(title: String, authors: String, year: String): Edits = Edits(
                title = title.trim(),
                authors = authors.lines()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() },
                year = year.trim().toIntOrNull(),
            )
        }
    }

    /** Why an add did not finish. */
    enum class Failure {
        /** No Zotero account is signed in. */
        NOT_SIGNED_IN,
        NOT_A_PDF,
        /** The file could not be read. */
        UNREADABLE,
        OFFLINE,
        /** The session is missing, expired, or no longer authorized. */
        SIGN_IN,
        /** The request was refused for any other reason. */
        REFUSED,
        /** The WebDAV transfer failed or WebDAV is not set up. */
        WEBDAV,
    }

    companion object {
        private const val TAG = "BradaniaAdd"

        const val ADD_STATE = "active"

        /** The add flow of the library currently shown, if any. */
        var active: LibraryAdd? by singletonStateOf<LibraryAdd?>(null)

        /** Set when a PDF arrives with no add flow; the library shows the sign-in notice. */
        var signInNotice: Boolean by singletonStateOf(false)

        /** Starts a pick in the active flow, or asks for sign-in when there is none. */
        fun pickFromAnywhere(via: Analytics.AddVia = Analytics.AddVia.ADD_BUTTON) {
            val flow = active
            // With no active flow, the pick is not remembered; only the notice is raised.
            if (flow == null) signInNotice = true else flow.pick(via)
        }

        fun isPdf(bytes: ByteArray): Boolean =
            PdfHeader.isPdf(bytes)

        /** Maps an error to the failure shown to the user. */
        internal fun classify(error: Throwable): Failure =
            when {
                // WebDAV errors are matched first, before the general classification can count
                // them as network or refused.
                error is WebDavError ||
                    error is WebDavNotVerified ||
                    error is WebDavNotConfigured -> Failure.WEBDAV
                else -> when (Analytics.classify(error)) {
                    Analytics.FailureReason.NETWORK -> Failure.OFFLINE
                    Analytics.FailureReason.AUTH,
                    Analytics.FailureReason.UNSIGNED,
                        -> Failure.SIGN_IN
                    else -> Failure.REFUSED
                }
            }

        fun forAccount(
            context: Context,
            scope: CoroutineScope,
            library: DesktopLibrary,
            accountId: String,
            open: (ZoteroClient.RemoteDocument) -> Unit,
        ): LibraryAdd =
            LibraryAdd(
                scope = scope,
                library = library,
                backend = ZoteroAddBackend(context, accountId),
                pending = PendingAddStore(context, accountId),
                isSignedIn = { AccountStore.tokens(accountId) != null },
                open = open,
                allowance = context,
            )
    }
}
