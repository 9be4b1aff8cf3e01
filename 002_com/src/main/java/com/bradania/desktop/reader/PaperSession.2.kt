package com.bradania.desktop.reader

import android.util.Log
import androidx.compose.runtime.snapshotFlow
import com.bradania.desktop.export.NotesFolder
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.library.ReadingStateStore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.BookmarkStore
import com.bradania.zotero.zotero.AccountStore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Reader session for one open paper: loads reading state, annotations, ink and bookmarks,
 * runs the periodic background sync, watches the notes folder, and writes notes on request.
 */
class PaperSession(private val paper: OpenPaper) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val annotations = AnnotationDocModel(paper.pdfRef.path)
    val ink = InkDocModel(paper.pdfRef.path)
    private val bookmarkStore = BookmarkStore(paper.pdfRef.path)
    private val loaded = CompletableDeferred<Unit>()
    private var periodicJob: Job? = null
    private var notesFolderJob: Job? = null
    private var lineCutsInARow = 0

    internal fun start() {
        scope.launch {
            fun step(what: String, block: () -> Unit) =
                runCatching(block).onFailure { Log.w(TAG, "$what: ${it::class.simpleName}") }

            // Bind the reading state to the active account before loading.
            step("reading state") {
                ReadingStateStore.bind(DesktopPlatform.context, AccountStore.activeIdOrAnonymous)
            }
            // Each load is wrapped alone, so one failing store does not stop the others or the
            // open sync from running.
            runCatching { annotations.load() }
                .onFailure { Log.w(TAG, "annotations load: ${it::class.simpleName}") }
            runCatching {
                ink.load()
                // Raised only after ink.load() returns, so a failed ink load leaves inkVersion
                // unchanged.
                inkVersion++
            }.onFailure { Log.w(TAG, "ink load: ${it::class.simpleName}") }
            runCatching { bookmarks = bookmarkStore.load() }
                .onFailure { Log.w(TAG, "bookmarks load: ${it::class.simpleName}") }
            // Only now may a saver write the notes folder.
            loaded.complete(Unit)
            sync(true, trigger = Analytics.SyncTrigger.OPEN)
        }
        // Background sync every five minutes while the paper is watched and the licence is unlocked.
        periodicJob = scope.launch {
            var backedOff = 0
            while (isActive) {
                // The five-minute wait comes before the first check, so the first background sync
                // runs five minutes after start; the open sync is launched separately.
                delay(300_000L)
                if (refs <= 0) continue // nothing is watching this paper any more
                if (!BillingStore.entitlements.isUnlocked) continue
                // Each skipped tick raises backedOff, which goes to standsBack on the next tick; a
                // tick that syncs resets it to zero.
                if (PeriodicSync.standsBack(retry.isWaiting, inkOwed, lineCutsInARow, backedOff)) {
                    backedOff++
                    continue
                }
                backedOff = 0
                sync(true, trigger = Analytics.SyncTrigger.BACKGROUND)
            }
        }
        // Once loading is done, rewrite the notes folder whenever the folder or the highlights change.
        notesFolderJob = scope.launch {
            loaded.await()
            // The pair is read inside snapshotFlow, so a change to either the chosen folder or the
            // highlights starts a new write.
            snapshotFlow { NotesFolder.folder to annotations.highlights }
                .collectLatest {
                    // collectLatest cancels an unfinished write when the folder or highlights
                    // change again, so only the newest pair is written.
                    if (NotesFolder.folder != null && loaded.isCompleted) {
                        NotesFolder.write(paper, annotations.highlights, askZotero = false)
                    }
                }
        }
    }

    /** Writes this paper's highlights to the notes folder, if one is chosen and loading is done. */
    suspend fun writeNotesFolderNow(askZotero: Boolean) {
        // Skipped silently before loading completes, so an early call writes nothing and is not
        // queued.
        if (NotesFolder.folder == null || !loaded.isCompleted) return
        NotesFolder.write(paper, annotations.highlights, askZotero)
    }

    companion object {
        private const val TAG = "BradaniaPaper"
    }
}
