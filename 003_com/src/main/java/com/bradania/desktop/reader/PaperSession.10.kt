package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.sync.SyncFailureKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PaperSession(
    private val scope: CoroutineScope,
    val retry: SyncRetryScheduler,
) {
    private var periodicJob: Job? = null
    private var notesFolderJob: Job? = null
    private var inkSyncJob: Job? = null
    private var closingJob: Job? = null
    private var disposed = false

    internal fun beginClosing(onIdle: () -> Unit) {
        // Cancelling first keeps only one closing pass alive, so onIdle runs at most once for the
        // latest request.
        closingJob?.cancel()
        closingJob = scope.launch {
            writeNotesFolderNow(askMendeley = true)
            // The join waits for the reading-state flush to finish before polling, so a sync it
            // starts is counted as running; a null result skips the wait.
            flushReadingState()?.join()
            // Wait until no sync is running or scheduled for a retry.
            while (isActive && (isSyncRunning() || retry.isScheduled())) delay(250)
            onIdle()
        }
    }

    internal fun revive() {
        // Cancelling the pending close means onIdle never fires for a session that was reopened.
        closingJob?.cancel()
        closingJob = null
    }

    internal fun dispose() {
        disposed = true
        periodicJob?.cancel()
        notesFolderJob?.cancel()
        inkSyncJob?.cancel()
        // The retry scheduler is closed with the session, so no retry outlives it.
        retry.close()
    }

    /** What this title has locally that the library has not received. */
    data class Unsent(val count: Int, val paused: Boolean)

    /** A sync failure together with what is still unsent. */
    data class Waiting(val kind: SyncFailureKind, val pending: Int, val inkOwed: Boolean = false) {
        /** True when changes are pending or ink is still owed. */
        val hasUnsent: Boolean get() = pending > 0 || inkOwed
    }

    /** An annotation operation kept for replay, along with the ids it created. */
    private class Replayed(val op: suspend (AnnotationDocModel) -> Unit, val created: List<String>)

    companion object
}
