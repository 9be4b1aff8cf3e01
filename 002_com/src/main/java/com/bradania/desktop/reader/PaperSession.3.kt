package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnnotationDocModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PaperSession(
    private val scope: CoroutineScope,
    val annotations: AnnotationDocModel,
    val anchoring: PaperAnchoring,
    private val editDispatcher: CoroutineDispatcher,
    private val loaded: CompletableDeferred<Unit>,
) {
    /**
     * Guards the setOnBeforeEdit hook and the before/after doc comparison, so an edit and a
     * maintain never swap each other's hook mid-operation.
     */
    private val editLock = Mutex()

    /**
     * Applies [op] to the annotation doc on [editDispatcher].
     * The first mutation in [op] pushes an undo snapshot of the pre-[op] state before [op]
     * applies it; later mutations inside [op] don't push another.
     */
    fun edit(op: suspend (AnnotationDocModel) -> Unit): Job =
        scope.launch(editDispatcher) {
            // No edit runs against the doc until loading completes; edits queued earlier wait
            // here.
            loaded.await()
            // Serialize with maintain — see [editLock].
            val changed = editLock.withLock {
                val before = annotations.doc
                var pushed = false
                // A local flag per call, so one call to edit yields exactly one undo entry however
                // many mutations op makes.
                annotations.setOnBeforeEdit { previous ->
                    if (!pushed) {
                        pushed = true
                        pushUndo(previous)
                    }
                }
                try {
                    op(annotations)
                } finally {
                    // Restore the per-edit undo hook, also when op fails.
                    annotations.setOnBeforeEdit { burst -> pushUndo(burst) }
                }
                // An op that leaves the doc equal to its starting value still may have pushed
                // undo, but skips backfill, sync and glyph settling.
                if (annotations.doc == before) {
                    return@withLock false
                }
                anchoring.backfillIn(annotations)
                true
            }
            if (changed) {
                // Only on a real change. A failed [op] skips this — the exception still propagates
                // via [edit]'s Job.
                sync(true)
                settleGlyphsSoon()
            }
        }

    private fun settleGlyphsSoon() {
        scope.launch {
            anchoring.settleGlyphs {
                undoRedo.setCanUndo(undoStacks.canUndo)
                undoRedo.setCanRedo(undoStacks.canRedo)
            }
        }
    }

    /**
     * Like [edit], but **doesn't** push an undo snapshot, and **doesn't** kick a sync.
     * Returns whether the doc changed.
     */
    internal suspend fun maintain(op: suspend (AnnotationDocModel) -> Unit): Boolean =
        withContext(editDispatcher) {
            loaded.await()
            editLock.withLock {
                val before = annotations.doc
                // With the hook cleared, mutations here never reach the undo stacks.
                annotations.setOnBeforeEdit(null)
                try {
                    op(annotations)
                } finally {
                    annotations.setOnBeforeEdit { burst -> pushUndo(burst) }
                }
                // True only when the doc differs from its value before op, compared by equality.
                annotations.doc != before
            }
        }
}
