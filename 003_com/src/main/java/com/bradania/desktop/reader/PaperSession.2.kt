package com.bradania.desktop.reader

import android.util.Log
import androidx.compose.runtime.snapshotFlow
import com.bradania.desktop.export.NotesFolder
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.ink.InkDocModel
import com.bradania.mendeley.library.ReadingStateStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.reader.BookmarkStore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PaperSession(
    val paper: OpenPaper,
    private val scope: CoroutineScope,
    val annotations: AnnotationDocModel,
    val ink: InkDocModel,
    private val bookmarkStore: BookmarkStore,
) {
    /** Completed once local annotations, ink and bookmarks are loaded. */
    private val loaded = CompletableDeferred<Unit>()
    private var notesFolderJob: Job? = null
    private var lineCutsInARow = 0
    private var periodicJob: Job? = null

    /** Load local data then run the first reconciliation pass. */
    internal fun start() {
        scope.launch {
            /** Runs [block], logging instead of throwing when it fails. */
            fun step(name: String, block: () -> Unit) = runCatching(block).onFailure { t ->
                Log.w("BradaniaPaper", "$name: ${t::class.simpleName}")
            }

            // Bind the reading-state store to the active account, or the anonymous one.
            step("reading state") {
                ReadingStateStore.bind(
                    DesktopPlatform.context,
                    AccountStore.activeIdOrAnonymous,
                )
            }
            // Each load is caught on its own, so one failure does not stop the others or the first
            // sync.
            try { annotations.load() } catch (t: Throwable) {
                Log.w("BradaniaPaper", "annotations load: ${t::class.simpleName}")
            }
            // inkVersion is bumped only when the ink load returns without throwing.
            try { ink.load(); inkVersion++ } catch (t: Throwable) {
                Log.w("BradaniaPaper", "ink load: ${t::class.simpleName}")
            }
            try { bookmarks = bookmarkStore.load() } catch (t: Throwable) {
                Log.w("BradaniaPaper", "bookmarks load: ${t::class.simpleName}")
            }
            // Completed even when a load above failed, since each failure is only logged, so the
            // notes writer and writeNotesFolderNow still run on partial data.
            loaded.complete(Unit)
            // The first sync pass, once local data is in.
            sync(force = true, trigger = Analytics.SyncTrigger.OPEN)
        }
        // The periodic sync tick: every five minutes while the paper is open.
        periodicJob = scope.launch {
            var skipped = 0
            // Starts false so the first iteration never syncs, leaving the opening pass to the
            // launch above.
            var passesDone = false
            while (true) {
                // The first tick waits a full period before syncing.
                if (passesDone && refs > 0 && BillingStore.entitlements.isUnlocked()) {
                    // The count of skipped ticks is passed in, so the back-off decision can depend
                    // on how many ticks in a row were skipped.
                    if (PeriodicSync.standsBack(retry.isWaiting(), inkOwed, lineCutsInARow, skipped)) {
                        // Backing off: count the skipped tick.
                        skipped++
                    } else {
                        // A tick that syncs resets the run of skipped ticks.
                        skipped = 0
                        sync(force = true,
                            trigger = Analytics.SyncTrigger.BACKGROUND)
                    }
                }
                if (!isActive) break
                // 300_000 ms is five minutes.
                delay(300_000L)
                passesDone = true
            }
        }
        // The notes-folder writer: once loading is done, react to each change of
        // the configured folder or of the paper's highlights.
        notesFolderJob = scope.launch {
            // Waiting here keeps the writer from writing highlights before they are loaded.
            loaded.await()
            // collectLatest cancels a write still in progress when the folder or highlights change
            // again, so only the newest pair is written.
            snapshotFlow { NotesFolder.folder to annotations.highlights }
                .collectLatest { onNotesFolderChanged() }
        }
    }

    /** Writes this paper's highlights into the notes folder, if one is set and
     *  the local data has finished loading. */
    suspend fun writeNotesFolderNow(askMendeley: Boolean): Unit {
        // Skips the write until loading has completed, matching the collector's wait.
        if (NotesFolder.folder != null && loaded.isCompleted) NotesFolder.write(paper, annotations.highlights, askMendeley)
    }

    companion object
}
