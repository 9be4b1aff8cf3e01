package com.bradania.desktop.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.bradania.mendeley.ink.InkDocModel
import com.bradania.mendeley.observability.UsageMeter
import com.bradania.mendeley.ui.AppPrefs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class PaperSession(
    private val scope: CoroutineScope,
) {

    /** The paper's ink model; edits to it run through [inkEdit] and [eraseInk]
     *  under [editLock]. */
    val ink: InkDocModel = InkDocModel()

    // <h> Loaded state

    /** Bumped on every ink change (see [inkChanged]). */
    var inkVersion by mutableIntStateOf(0)
        /**
         * The setter is private so only inkChanged advances the version.
         */
        private set

    /** Completed once the paper has loaded; every edit waits on it first. */
    private val loaded: CompletableDeferred<Unit> = CompletableDeferred()

    /**
     * A single-thread view of Default, so launched edits start in launch order and never run in
     * parallel with each other.
     */
    private val editDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)

    // <h> Edits

    private val editLock: Mutex = Mutex()

    /** Set once the ink has been edited; part of [inkOwed]. */
    var inkEdited = false

    /** Undo history of finished ink edits. */
    val history: UndoHistory = UndoHistory()

    private var inkSyncSuspended = false

    /** Runs a drawing edit under the edit lock once the paper has loaded,
     *  records the drawn ink for undo, and reports the change. */
    private fun inkEdit(
        surface: UsageMeter.InkSurface,
        op: suspend () -> DrawnInk?,
    ): Job = scope.launch(editDispatcher) {
        // Edits launched before the paper loads suspend here and run only after loading completes.
        loaded.await()
        val stroke = editLock.withLock {
            // A null result leaves history untouched, and the return below skips the meter and the
            // change report.
            op()?.also { history.record(UndoHistory.Edit.Ink(InkChange.Drawn(listOf(it)))) }
        } ?: return@launch
        UsageMeter.inkStroke(surface)
        inkChanged()
    }

    /** Erase a set of strokes as ONE undoable edit ([InkEdits.erase]); nothing
     *  is recorded when no stroke was erased. [before] runs under the edit lock
     *  ahead of the erase. */
    fun eraseInk(ids: Collection<String>, gesture: Long, identityJson: String? = null, before: (suspend (InkDocModel) -> Unit)? = null): Job =
        scope.launch(editDispatcher) {
            loaded.await()
            val split = editLock.withLock {
                before?.invoke(ink)
                // Ids that InkEdits.erase maps to null are dropped, so unknown or already-erased
                // ids are skipped.
                ids.mapNotNull { InkEdits.erase(ink, it, identityJson) }.also {
                    // Leaving the whole coroutine here means an erase that removed nothing records
                    // no history and never calls inkChanged.
                    if (it.isEmpty()) return@launch
                    history.recordErase(it, gesture)
                }
            }
            inkChanged()
        }

    /** True when the ink was edited, ink sync is enabled and not suspended. */
    private val inkOwed: Boolean get() = inkEdited && AppPrefs.inkSyncEnabled && !inkSyncSuspended

    /** The shared tail of every ink change: bump [inkVersion], then notify the
     *  handwriting and owe an ink round. */
    private fun inkChanged() {
        // The version is bumped before the handwriting and ink-round hooks, so both see the new
        // value.
        inkVersion++
        handwritingChanged()
        owesInkRound()
    }
}
