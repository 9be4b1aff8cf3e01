package com.bradania.desktop.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.bradania.zotero.annotations.AnnotationSyncEngine
import com.bradania.zotero.annotations.UndoSnapshots
import com.bradania.zotero.ui.singletonStateOf

import kotlin.collections.ArrayDeque

/**
 * Per-document undo/redo for a reader window — annotations and ink alike.
 *
 * Every kind of edit captures only its own delta — an ink change ([InkEdits]) or an
 * annotation set ([UndoSnapshots]).
 *
 * The host owns everything that actually *does* the work and hands it in as a [step]
 * `revert` callback that applies the change and returns its inverse (or `null`, in which
 * case nothing is parked on the opposite stack). That keeps this class a pure stack
 * structure: it never touches a pane, a PDF or the network.
 */
class UndoHistory(private val depth: Int = DEPTH) {
    /** One undoable change. */
    sealed class Edit {
        /** Replaces the document's annotations with [snapshot] ([UndoSnapshots] bytes). */
        class Annotations(val snapshot: ByteArray) : Edit()

        /** Reverses [change]. */
        class Ink(val change: InkChange) : Edit()
    }

    enum class Direction { UNDO, REDO }

    private val undoStack = ArrayDeque<Edit>()
    private val redoStack = ArrayDeque<Edit>()

    /** Observable so toolbar buttons enable and disable as the stacks change. */
    var canUndo by singletonStateOf(false)
        private set
    var canRedo by singletonStateOf(false)
        private set

    /**
     * Records [edit] as undoable and forgets whatever had been un-done — a fresh edit
     * cannot follow an undo. The oldest steps are dropped once [depth] is exceeded.
     */
    fun record(edit: Edit) {
        undoStack.addLast(edit)
        // With depth 0 or less every recorded step is dropped at once, so nothing is ever
        // undoable.
        while (undoStack.size > depth) undoStack.removeFirst()
        redoStack.clear()
        refreshFlags()
    }

    /**
     * Records one stroke-eraser drag as a single step, coalescing with an immediately
     * preceding erase step of the *same* non-zero [gesture] so a long drag still undoes in
     * one press. A different gesture id, or a gesture of `0`, is its own step.
     */
    fun recordErase(erased: List<ErasedInk>, gesture: Long) {
        val last = undoStack.lastOrNull()
        if (gesture != 0L && last is Edit.Ink && last.change is InkChange.Erased &&
            last.change.gesture == gesture
        ) {
            // Replaces the top step in place and leaves the redo stack alone: a continuing drag is
            // the same edit, already recorded by its first call.
            undoStack[undoStack.lastIndex] =
                Edit.Ink(InkChange.Erased(last.change.strokes + erased, gesture))
        } else {
            // A first erase, a gesture of 0 or a different gesture id takes this path, which also
            // clears the redo stack.
            record(Edit.Ink(InkChange.Erased(erased, gesture)))
        }
    }

    /**
     * Steps one direction: takes the top of that stack, runs [revert] on it, and parks the
     * inverse [revert] returns on the opposite stack. `false` when there is nothing to step.
     * When [revert] returns `null` the step is consumed and nothing is parked.
     */
    suspend fun step(direction: Direction, revert: suspend (Edit) -> Edit?): Boolean {
        val (from, to) = when (direction) {
            Direction.UNDO -> undoStack to redoStack
            Direction.REDO -> redoStack to undoStack
        }
        val edit = from.removeLastOrNull() ?: return false
        // The inverse goes on the opposite stack without the depth trim that record applies, so a
        // long undo/redo run can leave that stack above depth.
        revert(edit)?.let(to::addLast)
        refreshFlags()
        return true
    }

    /**
     * Applies a stroke rename to every ink step in both stacks, so undoing a later change
     * to that ink restores it under its new name.
     */
    fun renameStrokes(renamed: Map<String, String>) {
        // An empty rename map leaves the stacks unchanged, so the scan is skipped.
        if (renamed.isEmpty()) return
        for (stack in listOf(undoStack, redoStack)) {
            for (i in stack.indices) {
                val edit = stack[i]
                // Every ink step is rewritten through InkEdits.renamed, whether or not it mentions
                // a renamed stroke.
                if (edit is Edit.Ink) stack[i] = Edit.Ink(InkEdits.renamed(edit.change, renamed))
            }
        }
    }

    /**
     * Points every undoable *annotation* step at the synced state, so a sync applied after
     * the step was recorded is not undone by it.
     *
     * When [UndoSnapshots.spentBy] reports the sync outcome spent the snapshots, all
     * annotation steps are forgotten instead. Ink steps are left untouched.
     */
    fun rebaseAfterSync(outcome: AnnotationSyncEngine.Outcome) {
        // Nothing to rebase when neither stack holds an annotation step, so the outcome is never
        // inspected.
        if (undoStack.none { it is Edit.Annotations } && redoStack.none { it is Edit.Annotations }) return

        if (UndoSnapshots.spentBy(outcome.report)) {
            dropAnnotationSteps()
            return
        }

        val synced = UndoSnapshots.syncedRows(outcome.doc)
        // An empty synced set would leave every snapshot unchanged, so the rewrite is skipped.
        if (synced.isEmpty()) return

        for (stack in listOf(undoStack, redoStack)) {
            for (i in stack.indices) {
                val edit = stack[i]
                if (edit is Edit.Annotations) {
                    // Rebuilds the step rather than mutating its array, since Annotations holds
                    // the snapshot as an immutable val.
                    stack[i] = Edit.Annotations(UndoSnapshots.markSynced(edit.snapshot, synced))
                }
            }
        }
    }

    /** Forgets every annotation step, both directions. */
    fun dropAnnotationSteps() {
        // Ink steps keep their relative order; only annotation steps leave, so an undo may jump
        // straight to an older ink edit.
        undoStack.removeAll { it is Edit.Annotations }
        redoStack.removeAll { it is Edit.Annotations }
        refreshFlags()
    }

    /** Default maximum number of undo steps kept. */
    private companion object { const val DEPTH = 50 }

    private fun refreshFlags() {
        // Runs after every stack change except renames, which never change either size.
        canUndo = undoStack.isNotEmpty()
        canRedo = redoStack.isNotEmpty()
    }
}
