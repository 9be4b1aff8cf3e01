package com.bradania.desktop.reader

import android.util.Log
import androidx.compose.runtime.internal.StabilityInferred
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.ink.InkDeviceRecord
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.ink.InkPoint
import com.bradania.zotero.ink.NoteInkRound
import com.bradania.zotero.ink.NoteStroke
import com.bradania.zotero.observability.UsageMeter
import com.bradania.zotero.reading.ReadingInkStart
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
class PaperSession(
    private val paper: OpenPaper,
    private val annotations: AnnotationDocModel,
    val ink: InkDocModel,
    private val loaded: CompletableDeferred<Unit>,
    private val editDispatcher: CoroutineDispatcher,
    private val editLock: Mutex,
) {
    companion object

    /** Waits out an in-flight sync, checking every 200 ms. */
    private suspend fun awaitSyncIdle() {
        // Polls every 200 ms rather than waiting on a signal; it returns at once when no sync is
        // running.
        while (isSyncRunning) delay(200)
    }

    /** The paper's document id, or null for a local paper. */
    internal val inkDocumentId: String? get() = if (paper.isLocal) null else paper.documentId

    fun drawInk(
        pageIndex: Int,
        points: List<InkPoint>,
        colorHex: String,
        widthPt: Double,
    ): Job = inkEdit(UsageMeter.InkSurface.PDF) {
        ink.addStroke(pageIndex, inkDocumentId, points, colorHex, widthPt)?.let { DrawnInk(it) }
    }

    internal fun drawReadingInk(
        bucket: Long,
        space: String,
        anchorWidth: Double?,
        points: List<InkPoint>,
        colorHex: String,
        width: Double,
        start: (InkDocModel) -> ReadingInkStart.Start,
        card: InkDeviceRecord.Card? = null,
        before: (suspend (InkDocModel) -> Unit)? = null,
    ): Job = inkEdit(UsageMeter.InkSurface.READING) {
        // The optional hook sees the ink model before the start is computed, so it can adjust the
        // model first.
        before?.invoke(ink)
        ink.addReadingStroke(start(ink), bucket, space, anchorWidth, points, colorHex, width, card)
            ?.let { DrawnInk(it) }
    }

    /** Commit a note's ink to the document under [rowId], keyed [remoteKey]. */
    suspend fun writeNoteInk(
        rowId: String,
        remoteKey: String?,
        added: List<NoteStroke>,
        erased: Collection<String>,
    ): Boolean = withContext(editDispatcher) {
        // Edits must not run before the document has loaded; this suspends until the loaded signal
        // completes.
        loaded.await()
        // The ink write runs under the shared edit lock, so it is serialised with other ink edits
        // and note preparation.
        val changed = editLock.withLock {
            ink.writeNote(rowId, remoteKey, added, erased)
        }
        // Change notification happens outside the lock and only when the write reports a change,
        // so a no-op write triggers nothing.
        if (changed) inkChanged()
        changed
    }

    /** Prepares the current round's note ink; when that changed the ink, bumps the
     *  ink version and, if [owe], records an owed ink round. */
    private suspend fun prepareNoteInk(owe: Boolean) {
        // With no note round in the current annotations there is nothing to prepare, and the ink
        // version is left unchanged.
        val round = NoteInkRound.of(annotations.doc) ?: return
        // A failed prepare is logged and counts as no change.
        val changed = editLock.withLock {
            // Catching CancellationException first and rethrowing it keeps coroutine cancellation
            // working; the generic Exception handler below would otherwise swallow it and report
            // no change.
            try {
                ink.prepareNotes(round)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                Log.w("BradaniaPaper", "note ink: ${failure::class.simpleName}")
                false
            }
        }
        // The ink version is bumped only on a real change, and an owed round is recorded only in
        // that case.
        if (!changed) return
        inkVersion++
        if (owe) owesInkRound()
    }

}
