package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnnotationSyncEngine
import com.bradania.mendeley.annotations.UndoSnapshots
import com.bradania.zotero.ui.singletonStateOf

/**
 * The reader's multi-step undo/redo history. The modes record into it as you work:
 *
 *  * **Ink** — each recorded ink change is one step.
 *  * **Erase** — every erase reported under the same non-zero gesture id folds into a single step,
 *    so one sweep undoes together even if it crossed several strokes; a new sweep clears redo like
 *    any fresh edit.
 *  * **Marks** — marks aren't held in memory, so a gesture that changed them records a snapshot of
 *    the store.
 *
 * State is a pair of stacks plus observable [canUndo] / [canRedo] flags, refreshed whenever the
 * stacks change.
 *
 * An edit is either ink, a marks snapshot, or a [Edit.Both] bundle of several parts that must be
 * reverted together.
 *
 * The *revert* step is injected as a suspend function by the caller, so this class only keeps the
 * bookkeeping.
 */
class UndoHistory(private val depth: Int = DEPTH) {
    sealed class Edit {
        class Annotations(val snapshot: ByteArray) : Edit()
        class Ink(val change: InkChange) : Edit()
        class Both(val edits: List<Edit>) : Edit()
    }

    private val undoStack = ArrayDeque<Edit>()
    private val redoStack = ArrayDeque<Edit>()
    private val canUndoState = singletonStateOf(false)
    private val canRedoState = singletonStateOf(false)

    /** Whether there is anything to undo. Backed by observable state. */
    var canUndo: Boolean
        get() = canUndoState.value
        private set(value) { canUndoState.value = value }

    /** Whether there is anything to redo. Backed by observable state. */
    var canRedo: Boolean
        get() = canRedoState.value
        private set(value) { canRedoState.value = value }

    /** Record a fresh edit — push onto undo, cap the depth, and clear any pending redo. */
    fun record(edit: Edit) {
        undoStack.addLast(edit)
        // Once the cap is exceeded, the oldest steps are evicted from the bottom. For example,
        // with depth 50 the 51st record drops the first step.
        while (undoStack.size > depth) undoStack.removeFirst()
        redoStack.clear()
        refreshFlags()
    }

    /** Record one erase — `erased` removed by the stroke-gesture `gesture`.
     *  Successive erases within the same gesture fold into one step (grown cumulatively) so a
     *  sweep undoes together even across strokes; a different gesture records a fresh step. */
    internal fun recordErase(erased: List<ErasedInk>, gesture: Long) {
        val top = undoStack.lastOrNull()
        // Gesture id 0 never folds, so each erase reported under id 0 becomes its own step.
        // Folding is checked against the top step only, so once any other edit lands on top, the
        // same gesture starts a fresh step.
        if (gesture != 0L && top is Edit.Ink && top.change is InkChange.Erased &&
            top.change.gesture == gesture
        ) {
            // This replaces the top step in place rather than going through record, so redo is not
            // cleared again and the depth cap is not re-applied. The stack size does not change.
            undoStack[undoStack.lastIndex] =
                Edit.Ink(InkChange.Erased(top.change.strokes + erased, gesture))
        } else {
            record(Edit.Ink(InkChange.Erased(erased, gesture)))
        }
    }

    /** Marks erased by a gesture — if the top step is that gesture's ink erase, the marks snapshot
     *  joins it in one bundle and redo is cleared; otherwise the snapshot is recorded on its own. */
    fun recordErasedMarks(snapshot: ByteArray, gesture: Long) {
        val top = undoStack.lastOrNull()
        if (gesture != 0L && top is Edit.Ink && top.change is InkChange.Erased &&
            top.change.gesture == gesture
        ) {
            // Bundle the sweep's ink step with the marks snapshot so one undo reverts both.
            undoStack[undoStack.lastIndex] = Edit.Both(listOf(top, Edit.Annotations(snapshot)))
            // This is cleared by hand because the step is replaced directly rather than going
            // through record.
            redoStack.clear()
            refreshFlags()
        } else {
            record(Edit.Annotations(snapshot))
        }
    }

    enum class Direction { UNDO, REDO }

    /**
     * Undo or redo one step. The step is reverted through [revert]; whatever it returns is pushed
     * onto the opposite stack as the inverting step, and a null result pushes nothing. Returns
     * whether any step was consumed.
     */
    suspend fun step(direction: Direction, revert: suspend (Edit) -> Edit?): Boolean {
        val (from, to) = when (direction) {
            Direction.UNDO -> undoStack to redoStack
            Direction.REDO -> redoStack to undoStack
        }
        // An empty stack returns false and leaves the flags untouched.
        val edit = from.removeLastOrNull() ?: return false
        // A null inverse drops the step for good. It is consumed from one stack and never appears
        // on the other.
        revertStep(edit, revert)?.let { to.addLast(it) }
        refreshFlags()
        return true
    }

    /** A [Edit.Both] reverts its parts newest-first and keeps the non-null results in recorded
     *  order; a single survivor is returned bare, none gives null. */
    private suspend fun revertStep(edit: Edit, revert: suspend (Edit) -> Edit?): Edit? {
        if (edit !is Edit.Both) return revert(edit)
        // Parts are reverted newest-first, the opposite of the order they were recorded in, so a
        // later part never gets reverted on top of state that an earlier part still has to
        // restore. The second asReversed puts the inverses back into recorded order.
        val reverted = edit.edits.asReversed().mapNotNull { revert(it) }.asReversed()
        return when (reverted.size) {
            0 -> null
            // A lone survivor is unwrapped, so a Both never holds just one part.
            1 -> reverted.single()
            else -> Edit.Both(reverted)
        }
    }

    /** Saved strokes were renamed — followed through to the recorded steps so they still name
     *  the current rows. */
    fun renameStrokes(renamed: Map<String, String>) {
        if (renamed.isEmpty()) return
        fun Edit.renamed(): Edit = mapped {
            // Only ink parts carry stroke names. Marks snapshots pass through unchanged.
            if (it is Edit.Ink) Edit.Ink(InkEdits.renamed(it.change, renamed)) else it
        }
        for (i in undoStack.indices) undoStack[i] = undoStack[i].renamed()
        for (i in redoStack.indices) redoStack[i] = redoStack[i].renamed()
    }

    /** Apply [map] to each part of a bundle, or to the edit itself when it isn't one. */
    private inline fun Edit.mapped(map: (Edit) -> Edit): Edit =
        if (this is Edit.Both) Edit.Both(edits.map(map)) else map(this)

    private fun Edit.hasAnnotations(): Boolean = when (this) {
        is Edit.Annotations -> true
        is Edit.Both -> edits.any { it is Edit.Annotations }
        else -> false
    }

    /**
     * After a sync: if the report says the recorded marks are spent, every marks step is dropped,
     * undo and redo alike. Otherwise each stored snapshot is updated with the rows the sync
     * reported as synced.
     */
    fun rebaseAfterSync(outcome: AnnotationSyncEngine.Outcome) {
        // If neither stack holds a marks step, nothing here can change, so the sync report is not
        // even consulted.
        if (undoStack.none { it.hasAnnotations() } && redoStack.none { it.hasAnnotations() }) return
        if (UndoSnapshots.spentBy(outcome.report)) {
            dropAnnotationSteps()
            return
        }
        val synced = UndoSnapshots.syncedRows(outcome.doc)
        // With no synced rows, the snapshots are left as they are.
        if (synced.isEmpty()) return
        fun Edit.synced(): Edit = mapped { edit ->
            if (edit is Edit.Annotations) Edit.Annotations(UndoSnapshots.markSynced(edit.snapshot, synced)) else edit
        }
        for (i in undoStack.indices) undoStack[i] = undoStack[i].synced()
        for (i in redoStack.indices) redoStack[i] = redoStack[i].synced()
    }

    /** Drop every marks part from the history; bundles left with one part collapse to the bare
     *  part, and bundles left empty are dropped. */
    fun dropAnnotationSteps() {
        fun List<Edit>.kept(): List<Edit> = mapNotNull { edit ->
            when {
                edit is Edit.Annotations -> null
                edit is Edit.Both -> {
                    val rest = edit.edits.filter { it !is Edit.Annotations }
                    when {
                        // The same collapse rule as revertStep applies, so bundles keep two or
                        // more parts.
                        rest.size == 1 -> rest.single()
                        rest.isEmpty() -> null
                        else -> Edit.Both(rest)
                    }
                }
                else -> edit
            }
        }
        // Both lists are built before either stack is cleared.
        val u = undoStack.kept()
        val r = redoStack.kept()
        undoStack.clear(); undoStack.addAll(u)
        redoStack.clear(); redoStack.addAll(r)
        refreshFlags()
    }

    private fun refreshFlags() {
        // The flags are derived only from stack emptiness, so every mutation that changes which
        // stacks are empty must call this.
        canUndo = undoStack.isNotEmpty()
        canRedo = redoStack.isNotEmpty()
    }

    private companion object {
        /** Default number of steps kept on the undo stack. */
        const val DEPTH = 50
    }
}
