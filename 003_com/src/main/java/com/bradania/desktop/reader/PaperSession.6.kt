package com.bradania.desktop.reader

import com.bradania.mendeley.ink.InkRemoteMerge
import com.bradania.mendeley.ui.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * A reading session over one paper: its ink, its annotations, the undo history
 * and the sync rounds they drive. Edits are serialized through the edit lock.
 */
class PaperSession(scope: CoroutineScope) {

    private val scope = scope

    /**
     * Whether the ink has local edits still owed to a sync round.
     */
    var inkDirty = false
        private set
    private var inkEdited = false
    private var inkSyncJob: Job? = null

    /**
     * Marks the ink as owing a round and, when ink sync is on, schedules one.
     * Each call restarts the wait, so a burst of edits syncs once.
     */
    private fun owesInkRound() {
        inkDirty = true
        inkEdited = true
        // Cancelling the pending wait restarts the 3000 ms delay, so only the last edit of a burst
        // launches a round.
        inkSyncJob?.cancel()
        // The flags above are set even when ink sync is off, so a later round still sees the owed
        // edits.
        if (syncs && AppPrefs.inkSyncEnabled) {
            inkSyncJob = scope.launch {
                delay(3000L)
                sync(writes = true)
            }
        }
    }

    /**
     * Keep a paper card's handwriting into the ink document.
     *
     * @return whether the card was held.
     */
    suspend fun keepPaperCard(cardJson: ByteArray): Boolean {
        var held = false
        // The lambda reports whether the card was held; maintainInk separately reports whether the
        // document changed.
        val changed = maintainInk { doc -> held = doc.keepCard(cardJson) }
        if (changed) {
            // The ink document changed; bump the version so open views reload it.
            inkVersion++
            inkDirty = true
            inkEdited = true
            // Push the change right away when ink sync is on.
            if (syncs && AppPrefs.inkSyncEnabled) sync(writes = true)
        }
        // Whether the card was held is returned even when the document did not change.
        return held
    }

    /**
     * Adopt the document an ink round produced, without losing an edit that
     * landed while the round was running. [sent] is the doc the round read and
     * [outcome] is what the round produced from it; if the live doc has since
     * moved past [sent] (an edit landed mid-round), the live doc is merged with
     * the outcome instead of being overwritten.
     */
    internal suspend fun adoptInkOutcome(sent: ByteArray, outcome: ByteArray) {
        run {
            editLock.withLock {
                // Compared by reference, not content: any edit that replaced the doc object counts
                // as mid-round, even if its bytes match what was sent.
                val live = ink.doc
                val adopted = when {
                    // No edit landed mid-round: the outcome is the whole truth.
                    live === sent -> outcome
                    // With no live doc there is nothing to merge into, so the outcome is taken as
                    // is.
                    live == null -> outcome
                    // A mid-round edit landed: merge the round's answer into it.
                    else -> runCatching { InkRemoteMerge.merge(live, outcome) }
                        .getOrElse { live } // a failed merge keeps the live doc
                }
                // A real edit happened iff the doc moved past what the round saw.
                if (live !== sent) {
                    inkDirty = true
                    inkEdited = true
                }
                // Adopting inside the lock keeps an edit from landing between reading the live doc
                // and replacing it.
                ink.adopt(adopted)
            }
            // The version bump and notification run after the lock is released.
            inkVersion++
            handwritingChanged()
        }
    }

    /** Whether there is an edit to undo. */
    val canUndo get() = history.canUndo
    /** Whether there is an undone edit to redo. */
    val canRedo get() = history.canRedo

    /**
     * Record an annotations edit as an undoable step, keeping the snapshot from
     * before the edit.
     */
    internal fun pushUndo(before: ByteArray) {
        history.record(UndoHistory.Edit.Annotations(before))
    }

    /**
     * Undo the newest edit. [step] names the action for the status line.
     */
    fun undo() = step(UndoHistory.Direction.UNDO, "undid")
    /** Redo the newest undone edit. */
    fun redo() = step(UndoHistory.Direction.REDO, "redid")

    /**
     * Runs on the edit dispatcher and returns the launched Job rather than waiting for the step.
     */
    private fun step(direction: UndoHistory.Direction, what: String) = scope.launch(editDispatcher) {
        // The stacks are meaningless until the load settles, so a step waits for
        // it rather than racing it.
        loaded.await()
        // Whether the step moved the ink, and whether it moved anything at all.
        var inkMoved = false
        var moved = false
        editLock.withLock {
            history.step(direction) { edit ->
                moved = true
                // Records whether this edit touched the ink, which decides which follow-up runs
                // below.
                inkMoved = restoreEdit(edit, what)
            }
            // An annotations-only step puts back the anchors the restored notes need.
            if (moved && !inkMoved) anchoring.backfillIn(annotations)
        }
        // An ink step goes through inkChanged; an annotations-only step syncs writes directly.
        if (inkMoved) {
            inkChanged()
        } else if (moved) {
            sync(writes = true)
        }
    }
}
