package com.bradania.desktop.reader

import kotlin.jvm.internal.Ref

internal fun PaperSession.undoEditApplier(action: String, moved: Ref.BooleanRef, inkMoved: Ref.BooleanRef) =
  UndoEditApplier(this, action, moved, inkMoved)

internal class UndoEditApplier(
  private val session: PaperSession,
  private val action: String,
  private val moved: Ref.BooleanRef,
  private val inkMoved: Ref.BooleanRef,
) : suspend (UndoHistory.Edit) -> UndoHistory.Edit? {
  override suspend operator fun invoke(edit: UndoHistory.Edit): UndoHistory.Edit? =
    when (edit) {
      is UndoHistory.Edit.Annotations -> {
        val current = session.annotations.doc
        // Unhook the undo recorder for the duration of the revert, and always put it back.
        session.annotations.onBeforeEdit = null
        // The recorder is cleared first so the revert itself is not pushed as a new undo step.
        try {
          session.annotations.revert(edit.snapshot, action = action)
        } finally {
          session.annotations.onBeforeEdit = { session.pushUndo(it) }
        }
        // Identity check: the revert counts as a move only when it replaced the doc object, not
        // when contents happen to match.
        moved.element = session.annotations.doc !== current
        if (moved.element && current != null) {
          // Record the revert for replay, and hand back the pre-revert doc as the inverse edit.
          session.noteForReplay({ it.revert(edit.snapshot, action = action) }, current)
          UndoHistory.Edit.Annotations(current)
        } else {
          null
        }
      }
      is UndoHistory.Edit.Ink -> {
        // A null inverse means the ink change could not be reverted, so no redo edit is produced
        // and the flags stay unchanged.
        val inverse = InkEdits.revert(session.ink, edit.change, session.inkDocumentId)
        if (inverse == null) {
          null
        } else {
          // Keeps history in step with stroke ids the revert renamed, so later edits still find
          // their strokes.
          session.history.renameStrokes(inverse.renamed)
          inkMoved.element = true
          moved.element = true
          UndoHistory.Edit.Ink(inverse.inverse)
        }
      }
      // The history unwraps a bundle and hands its parts here one by one.
      is UndoHistory.Edit.Both -> null
    }
}
