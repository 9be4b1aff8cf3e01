package com.bradania.desktop.reader

import android.util.Log
import androidx.compose.runtime.snapshotFlow
import com.bradania.desktop.ocr.PaperOcr
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.annotations.MarginStampCleanup
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.PageRenderCache
import com.bradania.zotero.pdf.PdfPasswordException
import com.bradania.zotero.pdf.PdfiumEngine
import com.bradania.zotero.reader.InkOpenRequest
import com.bradania.zotero.reader.ReadingModeOpenRequest
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

class ReaderState(
    val paper: OpenPaper,
    private val scope: CoroutineScope,
    val session: PaperSession,
    private val ocr: PaperOcr,
) {
    private val sessionModes = mutableSetOf<String>()
    private var openReported = false
    private var closed = false
    private var archiveWatch: Job? = null
    private var noteStampWatch: Job? = null

    enum class Mode {
        PDF,
        READING,
    }

    enum class Tool {
        SELECT,
        STICKY,
        AREA,
        TEXT,
        IMAGE,
        PEN,
        ERASER,
        MARKER,
    }

    /**
     * Opens the file with the given password and sets up every per-document piece: render cache,
     * OCR, mode, tool, margin-stamp cleanup and watches. A password failure returns early and
     * flags the prompt instead of the error view.
     */
    private suspend fun open(password: String?) {
        // The open requests are taken before we suspend on the PDF load.
        val asked = ReadingModeOpenRequest.take(paper.documentId)
        // Both requests are taken, so they are consumed by this open even when the load then fails
        // or asks for a password.
        val inkAsked = InkOpenRequest.take(paper.documentId)
        try {
            val doc = try {
                PdfiumEngine.open(paper.file, password)
            } catch (e: PdfPasswordException) {
                // Clear the saved password only if it's the one we just rejected.
                if (session.pdfPassword == password) session.pdfPassword = null
                setPasswordWrong(password != null)
                setPasswordRequired(true)
                return
            }
            // A null password keeps whatever password the session already holds.
            if (password != null) session.pdfPassword = password
            setPasswordRequired(false)
            setPasswordWrong(false)
            val pages = doc.pageCount()
            val sizes = (0 until pages).map { doc.pageSizePoints(it) }
            pageSizes = sizes
            cache = PageRenderCache(doc, scope, hideEmbeddedAnnotations = !AppPrefs.showsFileAnnotations)
            document = doc
            // Follow the Show embedded annotations setting for the file's own marks.
            followFileAnnotations(doc)
            // Read the PDF's own page labels off the open document.
            scope.launch { pageLabels = PageLabels.of(doc) }
            ocr.start(doc)
            // Wait until the session has loaded.
            session.awaitLoaded()
            // This bump happens only after the session has loaded, so focus is not requested
            // against an empty session.
            focusRequests++
            // Go back to the page we left.
            scope.launch { restorePosition(pages) }
            // Switch from PDF to Reading when the open request or the default
            // asks for it and the reading surface is available.
            if (mode == Mode.PDF && !paper.pdfSurface &&
                ReadingModeOpenRequest.opensReadingMode(
                    asked, AppPrefs.defaultOpenReading,
                    BillingStore.entitlements.isUnlocked(),
                    freeSurface,
                )
            ) {
                mode = Mode.READING
                sessionModes.add("reading")
                HintCenter.featureUsed(HintId.READING_MODE)
                noteReadingModeStep()
            }
            // Default ink on: the PDF opens with the pen, only out of the
            // default select tool.
            if (AppPrefs.defaultInkOn && tool == Tool.SELECT &&
                (BillingStore.entitlements.isUnlocked() || freeSurface)
            ) {
                tool = Tool.PEN
            }
            // An ink-mode open request still lands on the pen; the try-ink
            // hint is offered only when the toggle took.
            if (inkAsked && tool != Tool.PEN) {
                toggleTool(Tool.PEN)
                // The toggle may leave a different tool selected, so the hint depends on the tool
                // afterwards, not on the request.
                if (tool == Tool.PEN) {
                    HintCenter.offer(HintId.TRY_INK)
                }
            }
            loadStructure()
            // Take the margin stamps out of the session's annotations while
            // this document is still the open one.
            val stamps = MarginStampCleanup.PageStamps.of(doc)
            scope.launch {
                // The alive check stops the cleanup once another document replaces this one or the
                // reader is closed, because document is compared by identity with doc.
                session.takeOutMarginStamps(stamps, alive = { document === doc && !closed })
            }
            // Take the margin stamps out of the notes too.
            scope.launch {
                takeMarginStampsOutOfNotes(paper, stamps, { noteTitle(paper) }) {
                    session.annotations.doc
                }
            }
            // Repeat the notes cleanup whenever the note beside the paper
            // changes, replacing any earlier watch.
            noteStampWatch?.cancel()
            noteStampWatch = scope.launch {
                snapshotFlow { noteBeside }.distinctUntilChanged().collect {
                    takeMarginStampsOutOfNotes(paper, stamps, { noteTitle(paper) }) {
                        session.annotations.doc
                    }
                }
            }
            // One watch for imported archives, started on the first open.
            if (archiveWatch == null) {
                archiveWatch = scope.launch {
                    session.archiveImported.collect {
                        // The document id is read from paper on every emission, not captured at
                        // open.
                        noteArrived(it.path, it.textLayerAligned, paper.documentId)
                    }
                }
            }
            noteOpened(pages)
        } catch (cancelled: CancellationException) {
            // Cancellation propagates instead of showing the error view.
            throw cancelled
        } catch (cause: Exception) {
            Log.w("BradaniaReader", "open failed: ${cause::class.simpleName}")
            openFailed = true
            // Analytics gets at most one failure per ReaderState, however many times open fails,
            // while openFailed is still set every time.
            if (!openReported) {
                openReported = true
                Analytics.paperOpenFailed("unreadable", paper.openedVia, paper.documentId)
            }
        }
    }

    companion object
}
