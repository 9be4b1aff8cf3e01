package com.bradania.desktop.reader

import kotlin.jvm.internal.Ref

/**
 * Steps one edit of [edit]'s kind on this paper; [action] names the step.
 *
 * Returns the inverse edit for the opposite stack, or null when the step changed nothing: an annotation revert that
 * left the document as it was, or an ink revert that returned no result.
 *
 * The before-edit hook is cleared while the annotation revert runs and restored afterwards. When the document moved,
 * the step is noted for replay against the document it replaced.
 */
internal suspend fun PaperSession.stepEdit(
    edit: UndoHistory.Edit,
    action: String,
    moved: Ref.BooleanRef,
    inkMoved: Ref.BooleanRef,
): UndoHistory.Edit? = when (edit) {
    is UndoHistory.Edit.Annotations -> {
        val snapshot = edit.snapshot
        val current = annotations.doc
        annotations.onBeforeEdit = null
        try {
            annotations.revert(snapshot, action)
        } finally {
            // The finally restores the hook even when the revert throws, so later edits are still
            // recorded.
            annotations.onBeforeEdit = beforeEditHook(this)
        }
        // The document is compared by identity of the value before and after, which decides
        // whether any inverse is returned.
        moved.element = annotations.doc != current
        if (moved.element && current != null) {
            // A null previous document gives no inverse, even though moved is still set.
            noteForReplay({ doc -> doc.revert(snapshot, action) }, current)
            UndoHistory.Edit.Annotations(current)
        } else null
    }
    is UndoHistory.Edit.Ink -> {
        val reverted = InkEdits.revert(ink, edit.change, inkDocumentId)
        if (reverted == null) null
        else {
            // Renamed strokes are applied to the history so older entries keep pointing at the
            // right strokes.
            history.renameStrokes(reverted.renamed)
            inkMoved.element = true
            moved.element = true
            UndoHistory.Edit.Ink(reverted.inverse)
        }
    }
}
