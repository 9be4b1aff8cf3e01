package com.bradania.desktop.reader

import com.bradania.desktop.reader.UndoHistory.Edit

import kotlin.jvm.internal.Ref

/**
 * Applies a revert step — undo's or redo's restored state: the annotation
 * edit-hook is lifted for the apply and put back afterwards, and a failed ink
 * revert yields no inverse.
 */
internal class RevertEdit(
    private val session: PaperSession,
    private val action: String,
    private val moved: Ref.BooleanRef,
    private val inkMoved: Ref.BooleanRef,
) {
    suspend operator fun invoke(edit: Edit): Edit? = when (edit) {
        is Edit.Annotations -> {
            val snapshot = edit.snapshot
            val current = session.annotations.doc
            // The hook is lifted so the revert's own apply is not recorded as a fresh edit;
            // finally restores it even on failure.
            session.annotations.onBeforeEdit = null
            val applied = try {
                session.annotations.revert(snapshot, action)
            } finally {
                session.annotations.onBeforeEdit = { session.pushUndo(it) }
            }
            // Moved is set from applied, so a no-op annotation revert clears it.
            moved.element = applied
            // The inverse captures the doc as it was before the revert.
            if (applied && current != null) Edit.Annotations(current) else null
        }
        is Edit.Ink -> InkEdits.revert(session.ink, edit.change, session.inkDocumentId)?.let {
            // History is renamed so later undo steps point at the stroke ids the revert produced.
            session.history.renameStrokes(it.renamed)
            inkMoved.element = true
            moved.element = true
            Edit.Ink(it.inverse)
        }
    }
}
