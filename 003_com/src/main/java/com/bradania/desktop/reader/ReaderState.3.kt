package com.bradania.desktop.reader

import android.util.Log
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.Milestones
import com.bradania.mendeley.observability.ReadingTally
import com.bradania.mendeley.pdf.PageRenderCache
import com.bradania.mendeley.pdf.PdfPasswordException
import com.bradania.mendeley.pdf.PdfiumEngine
import com.bradania.mendeley.ui.AppPrefs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReaderState(
    private val paper: OpenPaper,
    private val scope: CoroutineScope,
    val session: PaperSession,
    private val sessionStartedAt: Long,
    /** View modes used during this session. */
    private val sessionModes: MutableSet<String>,
    private val sessionTally: ReadingTally,
) {
    enum class Mode { PDF, READING }
    enum class Tool { SELECT, STICKY, AREA, PEN, ERASER, MARKER }
    private var openReported = false
    private var cache: PageRenderCache? = null
    private var archiveWatch: Job? = null

    /** Opens the document. On invalid-password failures the paper stays closed. */
    suspend fun open() = open(session.pdfPassword)

    /** Retries opening with a typed password while the password gate is up. */
    fun unlock(password: String) {
        // Ignored unless the gate is up, no unlock is already running and no document is open, so
        // repeated taps launch at most one retry.
        if (!passwordRequired || unlocking || document != null) return
        unlocking = true
        scope.launch {
            // The flag is cleared in finally so a failed or cancelled attempt still lets the user
            // try again.
            try { open(password) } finally { unlocking = false }
        }
    }

    /**
     * Opens with [password] (null = no document password). A wrong password
     * raises the gate instead of failing the paper. The password is remembered
     * on the session only once the document opened.
     */
    private suspend fun open(password: String?) {
        try {
            val d = try {
                PdfiumEngine.open(paper.file, password)
            } catch (e: PdfPasswordException) {
                // A wrong password must not stick, so a later unlock does not
                // silently retry it; a different stored password is kept.
                if (session.pdfPassword == password) session.pdfPassword = null
                // A null password only means the file needs one, so the gate shows as wrong only
                // after a typed or stored password was rejected.
                passwordWrong = password != null
                passwordRequired = true
                return
            }
            // The paper opened — only now is the password remembered for the session.
            if (password != null) session.pdfPassword = password
            passwordRequired = false
            passwordWrong = false
            val n = d.pageCount()
            // Sizes for every page are read up front, before the document is published.
            pageSizes = (0 until n).map { d.pageSizePoints(it) }
            cache = PageRenderCache(d, scope)
            // The document is published only after page sizes and the render cache exist.
            document = d
            scope.launch { pageLabels = PageLabels.of(d) }
            // Wait for the shared session state before restoring the position.
            session.awaitLoaded()
            focusRequests++
            // Restore the last-read position once the session is loaded.
            scope.launch { restorePosition(n) }
            // Default open view: an unlocked user who chose Reading opens the
            // document directly in it; the mode is recorded as used.
            if (AppPrefs.defaultOpenReading &&
                BillingStore.entitlements.isUnlocked && mode == Mode.PDF) {
                mode = Mode.READING
                sessionModes.add("reading")
            }
            // Default ink: when opted in and allowed, the document opens with
            // the pen active instead of the select tool.
            if (AppPrefs.defaultInkOn && tool == Tool.SELECT &&
                (BillingStore.entitlements.isUnlocked || freeSurface)) {
                tool = Tool.PEN
            }
            loadStructure()
            // Archive imports for this paper that arrive while the reader is
            // open are picked up without reopening the paper.
            if (archiveWatch == null) archiveWatch = scope.launch {
                session.archiveImported.collect {
                    reactToArchive(session.documentId)
                    // The epoch is bumped only after reactToArchive returns for that import.
                    session.bumpArchiveEpoch()
                }
            }
            // Report the open with its page count.
            noteOpened(n)
        } catch (e: CancellationException) {
            // Never absorb cancellation — a cancelled reader must not report a
            // failed open.
            throw e
        } catch (e: Exception) {
            Log.w("BradaniaReader", "open failed: ${e::class.simpleName}")
            openFailed = true
            // An unreadable paper is reported once per reader.
            if (!openReported) {
                // Shares the flag with noteOpened, so after a failure a later successful open in
                // the same reader is not reported either.
                openReported = true
                Analytics.paperOpenFailed("unreadable", paper.openedVia, paper.documentId)
            }
        }
    }

    /**
     * Reports the first successful open once: open latency, page count and the
     * opened milestone, and attaches the session tally to annotations and ink.
     */
    private fun noteOpened(pages: Int) {
        if (openReported) return
        openReported = true
        // A zero or negative open timestamp means none was recorded, so latency falls back to the
        // session start time.
        val startedAt = paper.openedAtMillis.takeIf { it > 0L } ?: sessionStartedAt
        Analytics.paperOpen(System.currentTimeMillis() - startedAt, pages, paper.openedVia)
        if (!Paywall.isFreeSurface(paper)) Milestones.paperOpened(paper.documentId)
        // The tally is attached only when annotations have none, and the same tally goes to ink.
        if (session.annotations.tally == null) {
            session.annotations.tally = sessionTally
            session.ink.tally = sessionTally
        }
    }
}
