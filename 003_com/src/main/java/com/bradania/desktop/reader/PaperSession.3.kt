package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnnotationDocModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Edits run on a SupervisorJob scope, so one failing edit job does not cancel the others.
 */
class PaperSession {
    /** Scope the session's edit jobs run in. */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob())

    /** The shared annotation model for this paper. */
    val annotations: AnnotationDocModel

    /** One mutex shared by edits and maintenance ops, so they never interleave. */
    private val editLock = Mutex()

    /** Completed once the initial load settles; edits and maintenance wait for it. */
    private val loaded = CompletableDeferred<Unit>()

    /** Single-threaded dispatcher for edits. */
    private val editDispatcher: CoroutineDispatcher =
        kotlinx.coroutines.Dispatchers.IO.limitedParallelism(1)

    /** Anchor machinery; its backfill runs under [editLock] after a changing edit.
     *  See [PaperAnchoring]. */
    val anchoring: PaperAnchoring

    /** Runs [op] on the shared [AnnotationDocModel] under [editLock], serialized
     *  on [editDispatcher]. A change pushes one undo snapshot, is noted for
     *  replay, backfills anchors and then triggers a sync. */
    fun edit(op: suspend (AnnotationDocModel) -> Unit): Job = scope.launch(editDispatcher) {
        loaded.await()
        // The lock is taken only after the load settles, so a waiting edit holds no lock while it
        // blocks and maintenance can queue behind it in order.
        val changed = editLock.withLock {
            val before = annotations.getDoc()
            // Only the first change of this op pushes an undo snapshot.
            var first = true
            annotations.setOnBeforeEdit { snapshot ->
                if (first) {
                    first = false
                    pushUndo(snapshot)
                }
            }
            try {
                op(annotations)
            } finally {
                // Restored even when op throws, so later edits outside this method keep pushing
                // every snapshot to undo.
                annotations.setOnBeforeEdit(::pushUndo)
            }
            // Change is detected by reference identity of the doc, so an op that rebuilds an equal
            // doc still counts as a change.
            val changed = annotations.getDoc() !== before
            if (changed) {
                noteForReplay(op, before)
                // Backfill runs inside the lock so no other edit or maintenance op sees the doc
                // before its anchors are filled.
                anchoring.backfillIn(annotations)
            }
            changed
        }
        // The sync is started after the lock has been released.
        if (changed) sync(true)
    }

    /** Annotation maintenance. Shares [editLock] with [edit] and pushes no undo
     *  snapshot while [op] runs. Returns whether the op changed anything.
     *  Does not sync. */
    internal suspend fun maintain(op: suspend (AnnotationDocModel) -> Unit): Boolean =
        withContext(editDispatcher) {
            loaded.await()
            editLock.withLock {
                val before = annotations.getDoc()
                // Clearing the hook means maintenance changes never reach the undo stack, yet they
                // are still noted for replay below.
                annotations.setOnBeforeEdit(null)
                try {
                    op(annotations)
                } finally {
                    annotations.setOnBeforeEdit(::pushUndo)
                }
                val changed = annotations.getDoc() !== before
                if (changed) {
                    noteForReplay(op, before)
                }
                changed
            }
        }
}
