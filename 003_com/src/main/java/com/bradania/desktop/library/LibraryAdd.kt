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
import com.bradania.mendeley.billing.LocalPdfAllowance
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.billing.PaywallContext
import com.bradania.mendeley.billing.mayAdd
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.library.AddPdfTitle
import com.bradania.mendeley.library.PendingAddStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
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
 * Desktop's add-a-PDF flow: a picked, dropped or remote PDF is uploaded to the
 * personal Mendeley library, then the user confirms what Mendeley read back —
 * title required, authors and year optional — before the document opens.
 *
 * A [pending marker][PendingAddStore] records a created document as soon as its
 * id is known; [start] deletes one a previous session left unconfirmed.
 *
 * Further files wait in a FIFO with their entry point and start only after the
 * current document is confirmed, cancelled or dismissed.
 *
 * Sign-in is a precondition: a file added while signed out is reported, never
 * queued. The PDF magic is checked before the upload.
 */
class LibraryAdd(
    private val scope: CoroutineScope,
    internal val library: DesktopLibrary,
    internal val backend: LibraryAddBackend,
    internal val pending: PendingAddStore,
    private val isSignedIn: () -> Boolean,
    internal val open: (MendeleyClient.RemoteDocument) -> Unit,
    private val choosePdf: () -> File? = {
        ExportChooser.openFile(Strings.get("library.add.title"), ".pdf")
    },
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val compute: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * The confirmed values, trimmed: title, authors one per line, year as
     * free text parsed to a number.
     */
    data class Edits(val title: String, val authors: List<String>, val year: Int?) {
        /** Whether these values differ from Mendeley's read-back. */
        fun changes(created: MendeleyClient.RemoteDocument): Boolean =
            title != created.title ||
                authors != created.authorNames ||
                year != created.year

        /**
         * Whether the user changed anything, measured against the title the
         * dialog showed rather than Mendeley's read-back title.
         */
        fun edited(
            created: MendeleyClient.RemoteDocument,
            shownTitle: String,
        ): Boolean =
            title != shownTitle ||
                authors != created.authorNames ||
                year != created.year

        companion object {
            fun of(title: String, authors: String, year: String): Edits = Edits(
                title = title.trim(),
                authors = authors.lines().map { it.trim() }.filter { it.isNotEmpty() },
                year = year.trim().toIntOrNull(),
            )
        }
    }

    /** Why an add failed. */
    enum class Failure { NOT_SIGNED_IN, NOT_A_PDF, UNREADABLE, OFFLINE, SIGN_IN, REFUSED }

    /**
     * One pending add. [read] resolves the bytes lazily on the IO dispatcher,
     * so a queued source costs nothing until its turn.
     */
    class Source(val name: String, val read: suspend () -> ByteArray) {
        override fun toString() = "Source($name)"
    }

    sealed interface State {
        data object Idle : State
        data class Uploading(val fileName: String) : State

        data class Confirming(
            val created: MendeleyClient.RemoteDocument,
            internal val duplicate: LibraryDuplicates.Match?,
            /** Name of the uploaded source. */
            val sourceName: String = "",
            val busy: Boolean = false,
            /** Set when saving the edits failed; shown on the dialog. */
            val saveFailure: Failure? = null,
        ) : State {
            /** Title prefilled in the dialog from Mendeley's read-back and the source name. */
            val suggestedTitle: String
                get() = AddPdfTitle.prefill(created.title, sourceName)
        }

        data class Failed(
            val fileName: String?,
            val failure: Failure,
            val detail: String? = null,
        ) : State
    }

    var state by mutableStateOf<State>(State.Idle)
        internal set

    /** Number of files waiting while a document is uploading or confirming. */
    var waiting by mutableIntStateOf(0)
        private set

    /**
     * Each queued source carries its entry point so the activation funnel
     * reports it per document.
     */
    private val queue = ArrayDeque<Pair<Source, Analytics.AddVia>>()
    private var job: Job? = null

    /** Deletion of a document a previous session left unconfirmed. */
    internal var cleanup: Job? = null

    // Held only while the confirm dialog is open.
    internal var confirmingPdf: ByteArray? = null

    /** Entry point of the document currently in the add flow. */
    internal var currentVia: Analytics.AddVia = Analytics.AddVia.ADD_BUTTON

    /** Wall time of the backend create. */
    internal var uploadMillis: Long = 0L

    /**
     * Deletes a document a previous session created but never confirmed.
     * Runs once per instance; if the deletion fails, the marker stays for the
     * next start.
     */
    fun start() {
        // A second call is ignored even when the first deletion failed; the marker is retried on
        // the next instance.
        if (cleanup != null) return
        val orphan = pending.pendingId ?: return
        // Without a token the delete cannot succeed, so the marker is kept for a later start.
        if (!isSignedIn()) return
        val token = scope.launch { deleteRecorded(orphan) }
        cleanup = token
    }

    /** Signed in and allowed by the paywall or the free-PDF allowance. Reports a missing sign-in. */
    fun mayAdd(): Boolean {
        if (!isSignedIn()) {
            // Never queue a drop; surface it once.
            if (state == State.Idle) state = State.Failed(null, Failure.NOT_SIGNED_IN)
            return false
        }
        // Sign-in is checked first so a signed-out user sees the notice rather than the paywall.
        // While the allowance has room, each PDF's own content decides once read ([upload]).
        return LocalPdfAllowance.comesInFree() || Paywall.require(Analytics.PaywallGate.ADD_PDF, PaywallContext.LOCAL_IMPORT)
    }

    /** Opens the file chooser. Returns with nothing added when the user cancels. */
    fun pick(via: Analytics.AddVia = Analytics.AddVia.ADD_BUTTON) {
        if (!mayAdd()) return
        val file = choosePdf() ?: return
        add(listOf(file), via)
    }

    /**
     * Queues [files] for the add flow and returns whether anything was taken.
     * [via] is the activation funnel's entry point, recorded per document.
     */
    fun add(files: List<File>, via: Analytics.AddVia = Analytics.AddVia.DROP): Boolean =
        addSources(
            files.map { file -> Source(file.name) { file.readBytes() } },
            via,
        )

    /**
     * Queues already-resolved sources, such as remote files. The sign-in
     * precondition still applies. Empty input takes nothing.
     */
    fun addRemote(
        sources: List<Source>,
        via: Analytics.AddVia = Analytics.AddVia.ADD_BUTTON,
    ): Boolean = sources.isNotEmpty() && addSources(sources, via)

    private fun addSources(sources: List<Source>, via: Analytics.AddVia): Boolean {
        if (sources.isEmpty() || !mayAdd()) return false
        // Adding a PDF marks its hint as used.
        HintCenter.featureUsed(HintId.ADD_PDF)
        // Duplicates are not filtered: the same file dropped twice is uploaded twice.
        queue += sources.map { it to via }
        waiting = queue.size
        // Starts only when nothing is uploading, confirming or failed; otherwise the files wait
        // for confirm, cancel or dismiss.
        if (state == State.Idle) next()
        return true
    }

    internal fun next() {
        // An empty queue resets the counter and leaves the state as the caller set it.
        val (source, via) = queue.removeFirstOrNull() ?: run {
            waiting = 0
            return
        }
        waiting = queue.size
        currentVia = via
        state = State.Uploading(source.name)
        val previous = job
        job = scope.launch {
            // Waits for the previous job so a cancelled upload finishes deleting its document
            // before the next create starts; without the join the two could overlap.
            previous?.join()
            upload(source)
        }
    }

    internal suspend fun upload(source: Source) {
        val pdf = try {
            withContext(io) { source.read() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "PDF not read: ${e::class.simpleName}")
            // A remote source may throw AddSourceFailure; its sentence is shown and its cause
            // classified, other exceptions are classified as they are.
            val remote = e as? AddSourceFailure
            state = State.Failed(source.name, Failure.UNREADABLE, remote?.sentence)
            addFailed(Analytics.AddStage.READ, Analytics.classify(remote?.cause ?: e))
            return
        }
        // Checked after reading but before create, so a non-PDF never reaches Mendeley and leaves
        // no marker.
        if (!isPdf(pdf)) {
            state = State.Failed(source.name, Failure.NOT_A_PDF)
            addFailed(Analytics.AddStage.READ, Analytics.FailureReason.UNKNOWN)
            return
        }
        // The allowance counts a PDF by its content, so it decides only now; a PDF past the free
        // ones raises the paywall, and the rest of the queue goes too. Nothing is created yet.
        if (!LocalPdfAllowance.mayAdd(library.context, withContext(compute) { mayUploadId(pdf) })) {
            queue.clear()
            waiting = 0
            state = State.Idle
            return
        }
        // A document created before a failure or cancellation is deleted again,
        // outside the cancelled scope.
        var createdId: String? = null
        try {
            val fileName = MendeleyClient.asciiPdfFilename(source.name)
            val started = System.currentTimeMillis()
            val created = backend.create(fileName, pdf) { id ->
                // Recorded as soon as the id is known, so a crash leaves a
                // marker for the next start.
                createdId = id
                // The marker is written before create returns; if the process dies now, start()
                // finds this id and deletes the document.
                pending.pendingId = id
            }
            uploadMillis = System.currentTimeMillis() - started
            // The duplicate lookup runs off the main dispatcher.
            val duplicate = withContext(compute) {
                // Compares against the personal library as it stands now.
                LibraryDuplicates.find(library.personalDocuments(), created.document)
            }
            confirmingPdf = pdf
            state = State.Confirming(
                created = created.document,
                duplicate = duplicate,
                sourceName = source.name,
            )
        } catch (e: Throwable) {
            // createdId is set only by the create callback, so a failure before the id arrives
            // deletes nothing.
            createdId?.let {
                // NonCancellable lets the delete run even though this coroutine was cancelled;
                // otherwise the first suspension inside the delete would throw and leave the
                // document behind.
                withContext(NonCancellable) {
                    deleteRecorded(it)
                }
            }
            addFailed(Analytics.AddStage.UPLOAD, Analytics.classify(e))
            // The failure is reported before the rethrow so a cancelled upload still shows up on
            // the funnel, and the state is left to the caller.
            if (e is CancellationException) throw e
            Log.w(TAG, "add failed: ${e::class.simpleName}")
            state = State.Failed(source.name, classify(e))
        }
    }

    /** Reports a failed add on the activation funnel. */
    private fun addFailed(stage: Analytics.AddStage, reason: Analytics.FailureReason) {
        Analytics.pdfAddFailed(
            stage.wire,
            reason,
            "document",
            ADD_STATE,
            currentVia,
        )
    }

    /** Cancels the running upload. Only offered while one exists. */
    fun cancelUpload() {
        // Outside Uploading there is no upload job to cancel, so the confirm dialog's own job is
        // never hit from here.
        if (state !is State.Uploading) return
        queue.clear()
        waiting = 0
        job?.cancel()
        // The cancelled upload deletes a document it already created.
        state = State.Idle
    }

    /**
     * Confirms the read-back values from the dialog. The metadata write lands
     * before the document opens.
     */
    fun register(title: String, authors: String, year: String) {
        val confirming = state as? State.Confirming ?: return
        // busy blocks a second confirm or discard while the first job runs, so the document is
        // never both saved and deleted.
        if (confirming.busy) return
        val edits = Edits.of(title, authors, year)
        // An empty title after trimming leaves the dialog open unchanged.
        if (edits.title.isEmpty()) return // a title is required
        state = confirming.copy(busy = true)
        job = scope.launch {
            try {
                // Writes metadata only when the user changed something.
                val confirmed = if (edits.changes(confirming.created)) {
                    backend.update(
                        documentId = confirming.created.id,
                        title = edits.title,
                        // The edited lines are written back as authors; no lines leave them alone.
                        authors = edits.authors.map { it.trim() }.filter { it.isNotEmpty() }
                            .ifEmpty { null }?.map(MendeleyClient.Author::written),
                        year = edits.year,
                    )
                } else {
                    confirming.created
                }
                // The document is kept now: its marker goes, so the next start does not delete it,
                // and the library lists it (as 001's registerCreated does).
                if (pending.pendingId == confirmed.id) pending.pendingId = null
                library.adoptCreated(listOf(confirmed))
                // The uploaded file's size, read before the held bytes are let go.
                val fileBytes = confirmingPdf?.size?.toLong() ?: 0L
                // The duplicate in the way carries another title than the one confirmed.
                val differentTitle = confirming.duplicate?.let { !it.document.title.equals(edits.title, ignoreCase = true) } == true
                confirmingPdf = null
                // A confirmed add counts as a saved document.
                Analytics.docAdded("local_file", "library")
                // The activation funnel's add bucket.
                Analytics.pdfConfirmed(
                    existingSame = 0,
                    addState = ADD_STATE,
                    differentTitle = differentTitle,
                    edited = edits.edited(confirming.created, confirming.suggestedTitle),
                )
                Analytics.pdfAddCompleted(
                    tag = "",
                    size = Analytics.fileSizeBucket(fileBytes),
                    timeMs = 0,
                    differentTitle = differentTitle,
                    addState = ADD_STATE,
                    via = currentVia,
                )
                // Idle must be set before next(): next() always overwrites state, and open() runs
                // after the next upload has been queued.
                state = State.Idle
                // The next file starts before the confirmed one opens, so a queue keeps uploading
                // behind the opened document.
                next()
                open(confirmed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "metadata update failed: ${e::class.simpleName}")
                addFailed(Analytics.AddStage.CONFIRM, Analytics.classify(e))
                // An unconfirmed document must not stay behind; if it cannot be
                // deleted, the dialog stays open with the failure.
                if (deleteRecorded(confirming.created.id)) {
                    state = State.Failed(confirming.sourceName, Failure.OFFLINE)
                } else {
                    state = confirming.copy(busy = false, saveFailure = Failure.OFFLINE)
                }
            }
        }
    }

    /** Withdraws the add and deletes the uploaded document. */
    fun cancel() = discard(null)

    /** Opens the matched existing document instead, deleting the just-uploaded one. */
    fun openExisting() {
        val confirming = state as? State.Confirming ?: return
        val existing = confirming.duplicate?.document ?: return
        discard(then = existing)
    }

    private fun discard(then: MendeleyClient.RemoteDocument?) {
        val confirming = state as? State.Confirming ?: return
        if (confirming.busy) return
        state = confirming.copy(busy = true)
        // Dropping the bytes here keeps them only for the life of the dialog.
        confirmingPdf = null
        // A discard is reported as a cancelled confirm even when it opens an existing document
        // instead.
        addFailed(Analytics.AddStage.CONFIRM, Analytics.FailureReason.CANCELLED)
        job = scope.launch {
            // The delete result is ignored: on failure the marker stays and start() tries again
            // next session.
            deleteRecorded(confirming.created.id)
            state = State.Idle
            next()
            // The existing document opens only after the upload is deleted and the next file
            // queued.
            then?.let(open)
        }
    }

    /** Clears a reported failure and moves on to the next queued file. */
    fun dismiss() {
        if (state !is State.Failed) return
        state = State.Idle
        next()
    }

    /** Dispose path. A document left unconfirmed here is deleted on the next start. */
    fun close() {
        queue.clear()
        waiting = 0
        // The marker is left in place, so a document created before this cancel is deleted on the
        // next start.
        job?.cancel()
        cleanup?.cancel()
    }

    // Returns false instead of throwing on failure so callers can keep the dialog open;
    // cancellation still propagates.
    private suspend fun deleteRecorded(id: String): Boolean = try {
        backend.delete(id)
        // The marker is cleared only when it still names this id, so deleting an older document
        // never drops the marker of a newer one.
        if (pending.pendingId == id) pending.pendingId = null
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w(TAG, "unconfirmed document not deleted: ${e::class.simpleName}")
        false
    }

    companion object {
        private const val TAG = "BradaniaAdd"

        /** The add state reported to the activation funnel. */
        private const val ADD_STATE = "active"

        /**
         * The live flow, registered by the window that owns the library screen.
         * When none is registered, [pickFromAnywhere] raises [signInNotice].
         */
        var active by mutableStateOf<LibraryAdd?>(null)

        /** Raised by [pickFromAnywhere] when no flow is registered. */
        var signInNotice by mutableStateOf(false)

        /**
         * Picks a PDF through the live flow, or tells the user when there is
         * none.
         */
        fun pickFromAnywhere(via: Analytics.AddVia = Analytics.AddVia.ADD_BUTTON) {
            val flow = active
            // With no registered flow, nothing is picked and the notice is raised instead.
            if (flow == null) signInNotice = true else flow.pick(via)
        }

        fun forAccount(
            context: Context,
            scope: CoroutineScope,
            library: DesktopLibrary,
            accountId: String,
            open: (MendeleyClient.RemoteDocument) -> Unit,
        ): LibraryAdd = LibraryAdd(
            scope = scope,
            library = library,
            backend = MendeleyAddBackend(context, accountId),
            pending = PendingAddStore(context, accountId),
            isSignedIn = { AccountStore.tokens(accountId) != null },
            open = open,
        )

        /** Every PDF file starts with the ASCII magic `%PDF-`. */
        fun isPdf(bytes: ByteArray): Boolean =
            bytes.size >= 5 && bytes.decodeToString(0, 5) == "%PDF-"

        /** Maps a failure to what the user is told, through the shared [Analytics.classify]. */
        internal fun classify(error: Throwable): Failure = when (Analytics.classify(error)) {
            Analytics.FailureReason.NETWORK -> Failure.OFFLINE
            // Both auth reasons send the user to sign in; anything not network or auth counts as
            // refused.
            Analytics.FailureReason.AUTH, Analytics.FailureReason.UNSIGNED ->
                Failure.SIGN_IN
            else -> Failure.REFUSED
        }
    }
}
