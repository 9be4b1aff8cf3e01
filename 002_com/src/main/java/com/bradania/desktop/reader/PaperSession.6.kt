package com.bradania.desktop.reader

import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.observability.UsageMeter
import com.bradania.zotero.reading.ReadingInkStart
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class PaperSession(
    private val scope: CoroutineScope,
) {
    /** The working `.bradania`: this page's strokes, pins and notes. */
    val ink: InkDocModel = InkDocModel()

    /** Completes once [ink] is in place. */
    private val loaded = CompletableDeferred<Unit>()

    /** Runs ink edits one at a time. */
    private val editDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)

    /** Held while an edit changes [ink] and records it in [history]. */
    private val editLock = Mutex()

    internal var inkDirty = false

    /**
     * The sync round we owe this paper's ink, scheduled a few seconds out per edit and re-armed on
     * each one.
     */
    private var inkSyncJob: Job? = null

    /** Whether this session has drawn or erased on the paper's ink. */
    internal var inkEdited = false

    internal val history = UndoHistory()

    /** Whether ink was edited here and its sync is not held off. */
    private val inkOwed: Boolean get() = inkEdited && !inkSyncSuspended

    /** Whether ink sync is held off for this session. */
    private var inkSyncSuspended = false

    /**
     * Apply a finished ink edit and, if it changed the page, record it for undo, mark the ink for
     * sync and re-render.
     *
     * Only an edit that changed something earns any of that tail: when [op] returns null, nothing
     * else happens.
     */
    private fun inkEdit(surface: UsageMeter.InkSurface, op: suspend () -> DrawnInk?): Job = scope.launch(editDispatcher) {
        // Edits queued before loading finishes wait here, then apply in order on the
        // single-threaded dispatcher.
        loaded.await()
        editLock.withLock {
            // Returning from the launch also skips the usage count and change notification below.
            val drawn = op() ?: return@launch
            // Recorded under the lock, so undo entries follow the order strokes were committed.
            history.record(UndoHistory.Edit.Ink(InkChange.Drawn(listOf(drawn))))
        }
        UsageMeter.inkStroke(surface)
        inkChanged()
    }

    /**
     * Erase an already-chosen set of strokes and pins as one gesture's worth of edits: one
     * lock, one undo entry, one change notification.
     *
     * [gesture] is recorded with the erase in the undo stack. [reading] is passed to each erase
     * along with the ink as it stands.
     */
    internal fun eraseInk(
        ids: Collection<String>,
        gesture: Long,
        reading: ((InkDocModel) -> ReadingInkStart.Start?)? = null,
    ): Job =
        scope.launch(editDispatcher) {
            // The erase waits for the initial load, so it never runs against an empty ink model.
            loaded.await()
            val changed = editLock.withLock {
                // Ids that erase nothing are dropped, so a gesture over stale or duplicate ids
                // still yields one entry per real erase.
                val erased = ids.mapNotNull { id -> InkEdits.erase(ink, id, reading) }
                // An empty result records no undo entry and skips the change notification and
                // sync.
                if (erased.isEmpty()) return@withLock false
                history.recordErase(erased, gesture)
                true
            }
            if (changed) inkChanged()
        }

    /**
     * Runs outside the edit lock, after the undo entry is recorded.
     */
    private fun inkChanged() {
        inkVersion += 1
        handwritingChanged()
        owesInkRound()
    }

    /** Mark the ink dirty and re-arm the delayed ink-sync round. */
    private fun owesInkRound() {
        inkDirty = true
        inkEdited = true
        // Each edit cancels the pending round, so a burst of edits ends in one sync three seconds
        // after the last.
        inkSyncJob?.cancel()
        // The dirty flags are set even when no round is scheduled.
        if (!syncs) return
        inkSyncJob = scope.launch {
            delay(3000L)
            sync(true)
        }
    }

}
