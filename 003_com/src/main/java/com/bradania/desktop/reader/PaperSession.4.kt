package com.bradania.desktop.reader

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.ink.InkDocModel
import com.bradania.mendeley.ink.InkPoint
import com.bradania.mendeley.observability.UsageMeter
import com.bradania.mendeley.pdf.OpenPdfDocument
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PaperSession(
    private val paper: OpenPaper,
    val ink: InkDocModel,
    private val anchoring: PaperAnchoring,
    /** Completed once the paper's stored data has been read. */
    private val loaded: CompletableDeferred<Unit>,
    lastReanchorState: MutableState<PaperAnchoring.Summary?>,
    private val archiveImports: MutableSharedFlow<Unit>,
    private val editDispatcher: CoroutineDispatcher,
    private val editLock: Mutex,
) {

    /** The most recent anchor-settling summary, until dismissed. */
    var lastReanchor: PaperAnchoring.Summary? by lastReanchorState
        /**
         * Only dismissReanchor and settleAnchors change this value.
         */
        private set

    val archiveImported: SharedFlow<Unit> = archiveImports.asSharedFlow()

    /**
     * Runs [op] against the ink on the edit lane, under the edit lock, once the paper has loaded.
     * Returns whether the ink document changed.
     */
    internal suspend fun maintainInk(op: suspend (InkDocModel) -> Unit): Boolean = withContext(editDispatcher) {
        // Waiting before taking the lock means a caller blocked on loading never holds editLock,
        // so other edits are not stalled behind it.
        loaded.await()
        editLock.withLock {
            val before = ink.doc
            op(ink)
            // Reference comparison: the ink counts as changed only when op replaced ink.doc with a
            // different object, so an op that mutates the same instance in place reports false.
            ink.doc !== before
        }
    }

    fun dismissReanchor() {
        lastReanchor = null
    }

    fun noteArchiveImported() {
        // tryEmit never suspends; if the flow has no buffer room the signal is dropped and tryEmit
        // returns false, which is ignored here.
        archiveImports.tryEmit(Unit)
    }

    /**
     * Anchor settling: refresh drifted anchors, record the summary, and save only when something moved.
     * [isOpen] tells [settle] to stop once the paper closes.
     */
    suspend fun settleAnchors(
        pdf: OpenPdfDocument,
        isOpen: () -> Boolean,
        force: Boolean = false,
    ) {
        // Anchors can only be settled once the stored paper has been read.
        loaded.await()
        // A failed settle just leaves anchors un-refreshed, so log it and carry on.
        val summary = try {
            anchoring.settle(pdf, isOpen, ::settleAnchorsSummary, force)
        } catch (e: CancellationException) {
            // Rethrowing before the generic Exception catch keeps coroutine cancellation
            // propagating; without it the catch below would swallow it, log a warning and return
            // normally.
            throw e        // a closed paper aborts its settle mid-read; that must not read as an anchoring failure
        } catch (e: Exception) {
            Log.w("BradaniaPaper", "anchors: ${e::class.simpleName}")
            null
        } ?: return
        lastReanchor = summary
        // Persist only when something moved.
        if (summary.moved > 0) sync(true)
    }

    /** When editing a local file there is no document id; otherwise the paper's document id. */
    private val inkDocumentId: String?
        get() = if (paper.isLocal) null else paper.documentId

    /**
     * Draws a finished stroke into [pageIndex], appending it to the ink on the edit lane.
     */
    fun drawInk(
        pageIndex: Int,
        points: List<InkPoint>,
        colorHex: String,
        widthPt: Double,
    ): Job = inkEdit(UsageMeter.InkSurface.PDF) {
        val strokeId = ink.addStroke(pageIndex, inkDocumentId, points, colorHex, widthPt)
        // A null stroke id from addStroke yields a null result rather than a DrawnInk.
        strokeId?.let { DrawnInk(it) }
    }

    /**
     * Appends a finished stroke onto the reading ink for [bucket] and saves it on the edit lane.
     */
    fun drawReadingInk(
        bucket: Long,
        identityJson: String,
        space: String,
        anchorWidth: Double?,
        points: List<InkPoint>,
        colorHex: String,
        width: Double,
        /** Extra work run on the same edit lane ahead of the ink write. */
        before: (suspend (InkDocModel) -> Unit)? = null,
    ): Job = inkEdit(UsageMeter.InkSurface.READING) {
        // Running before inside the same edit block orders it ahead of the stroke write with no
        // other edit in between.
        before?.invoke(ink)
        val strokeId = ink.addReadingStroke(bucket, identityJson, space, anchorWidth, points, colorHex, width)
        strokeId?.let { DrawnInk(it) }
    }
}
