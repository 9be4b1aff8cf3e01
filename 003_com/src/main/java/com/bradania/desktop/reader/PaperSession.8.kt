package com.bradania.desktop.reader

import android.util.Log
import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.ink.InkDocModel
import com.bradania.mendeley.ink.InkSyncEngine
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.sync.SyncFailureKind
import com.bradania.mendeley.ui.AppPrefs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PaperSession {
    private val annotations: AnnotationDocModel
    /** Back-fills anchors into the annotations after a sync merge. */
    private val anchoring: PaperAnchoring

    /** Completes once the doc loads, so a sync that starts first can wait. */
    private val loaded = CompletableDeferred<Unit>()
    /** The local ink doc. */
    private val ink: InkDocModel
    /** Guards reads and writes of the ink and annotation docs during sync. */
    private val editLock = Mutex()
    /**
     * Set to a fresh list while a sync pass merges annotations; cleared again
     * when the merge fails.
     */
    private var replay: MutableList<Replayed>? = null

    /** The ink changed locally since it was last pushed. */
    internal var inkDirty = false
    /** Ink was edited since a pass last took the doc; a failed push restores it. */
    internal var inkEdited = false

    /** Consecutive passes that ended cut off from the server. */
    private var lineCutsInARow = 0

    private var waitingDismissed = false

    /** Schedules automatic sync retries from each pass's outcome. */
    private val retry: SyncRetryScheduler

    /** Completes once the doc is loaded and the first ink pull has been tried, failed or not. */
    private val firstPull = CompletableDeferred<Unit>()

    /** Set once an ink sync comes back with an erasure hold; ink is not synced again while it is set. */
    private var inkSyncSuspended = false

    internal var positionDirty = false

    /**
     * One sync pass: pushes and pulls ink, then annotations, and records how
     * the pass ended.
     */
    private suspend fun runPass(backend: PaperSyncBackend, lockedRetry: Boolean, trigger: Analytics.SyncTrigger) {
        loaded.await()
        var inkLineCut = false
        var annotationsFailed = false
        var pushFailures = 0
        var linePushFailures = 0
        var noArchive = false
        var annotationFailure: Analytics.FailureReason? = null
        var annotationError: SyncFailureKind? = null
        when {
            // The ink share of sync stays off while the switch is. A pass still
            // takes the annotations below; only the local ink never leaves the
            // device.
            lockedRetry -> Unit // A locked retry syncs the annotations only.
            !AppPrefs.inkSyncEnabled || inkSyncSuspended -> Unit
            else -> {
                val pages = editLock.withLock {
                    // The doc is taken under the lock and the dirty flag is cleared with it, so an
                    // edit made during the push sets it again rather than being lost.
                    ink.doc?.also { inkDirty = false }
                } ?: null
                if (pages != null) {
                    // Ink edited before this point counts as already pushed once the doc is taken;
                    // keeping the old flag lets a failed push restore it alongside any edits made
                    // during the push.
                    val requestedDuringPush = inkEdited
                    inkEdited = false
                    try {
                        val outcome = backend.syncInk(InkSyncEngine.Input(pages), readingShare())
                        Analytics.syncSucceeded(Analytics.SyncScope.INK, trigger)
                        positionDirty = false
                        val conflict = outcome.erasureHold
                        when {
                            conflict != null -> inkSyncSuspended = true // An erasure hold suspends ink sync.
                            else -> adoptInkOutcome(pages, outcome.doc)
                        }
                    } catch (e: CancellationException) {
                        // Cancellation restores both flags before rethrowing, so the next pass
                        // pushes the same ink again.
                        inkDirty = true
                        inkEdited = inkEdited || requestedDuringPush
                        throw e
                    } catch (e: Exception) {
                        inkDirty = true
                        inkEdited = inkEdited || requestedDuringPush
                        // Only failures that clear on their own count toward the run of cut-off
                        // passes; other ink errors leave the count alone.
                        inkLineCut = SyncFailureKind.of(e).clearsOnItsOwn
                        // Logs the exception's class only, not its message.
                        Log.w("BradaniaPaper", "ink sync: ${e::class.simpleName}")
                        Analytics.syncFailed(e, Analytics.SyncScope.INK, trigger)
                    }
                }
            }
        }
        // The first ink pull has been tried, whatever its outcome.
        firstPull.complete(Unit)
        if (backend.canSyncAnnotations) {
            val merging = editLock.withLock {
                // A fresh replay list is started under the same lock that takes the doc, so edits
                // made during the merge are collected from that moment on.
                annotations.doc?.also { replay = mutableListOf() }
            } ?: null
            if (merging != null) {
                try {
                    val outcome = backend.syncAnnotations(merging)
                    // Adopt and back-fill under the lock, like every other access to the doc during sync.
                    editLock.withLock {
                        adoptOutcome(outcome)
                        anchoring.backfillIn(annotations)
                    }
                    pushFailures = outcome.report.pushFailures
                    linePushFailures = outcome.report.linePushFailures
                    noArchive = outcome.report.lineOffline
                    val report = outcome.report
                    Analytics.syncSucceeded(
                        Analytics.SyncScope.ANNOTATIONS, trigger,
                        Analytics.SyncCounts(
                            pulled = report.pulled, pushed = report.created + report.updated + report.deleted,
                            conflicts = report.conflicts, pending = annotations.pendingPushCount,
                        ),
                    )
                } catch (e: CancellationException) {
                    editLock.withLock {
                        // The replay list is dropped on cancellation too, so a pass that never
                        // finishes leaves no list collecting edits.
                        replay = null
                    }
                    throw e
                } catch (e: Exception) {
                    editLock.withLock {
                        replay = null
                    }
                    annotationsFailed = true
                    val failure = Analytics.classify(e)
                    annotationFailure = failure
                    annotationError = SyncFailureKind.of(e)
                    Analytics.syncFailed(e, Analytics.SyncScope.ANNOTATIONS, trigger)
                }
            }
        }
        val pushesWaiting = annotations.pendingPushCount
        val breakOff = when {
            annotationsFailed -> annotationError?.takeIf { it.clearsOnItsOwn }
            // When every failed push failed on the line, the pass counts as cut off even though
            // the merge itself succeeded; for example, 3 failures with 3 on the line give OFFLINE
            // or UNREACHABLE, while 3 with 2 on the line do not.
            pushFailures > 0 && linePushFailures >= pushFailures -> if (noArchive) SyncFailureKind.OFFLINE else SyncFailureKind.UNREACHABLE
            else -> null
        }
        // Any pass that is neither cut off nor an ink line cut resets the run to zero.
        lineCutsInARow = if (breakOff != null || inkLineCut) lineCutsInARow + 1 else 0
        syncStatus = when {
            breakOff != null -> ReaderState.SyncStatus.Waiting(breakOff)
            // Reached only when the failure does not clear on its own; a failure that does is
            // shown as Waiting instead.
            annotationFailure != null -> ReaderState.SyncStatus.Failed(annotationFailure!!)
            else -> ReaderState.SyncStatus.Done(pushFailures)
        }
        retry.noteOutcome(annotationsFailed, pushFailures, pushesWaiting > 0, annotationError, linePushFailures)
        // A pass that got through, or a tap that asked again, clears the
        // dismissal; otherwise a dismissed notice stays away.
        if (breakOff == null || trigger == Analytics.SyncTrigger.MANUAL) waitingDismissed = false
        // A dismissed notice comes back only when it has unsent work to show.
        waiting = breakOff?.let { Waiting(it, pushesWaiting, inkOwed).takeUnless { shown -> waitingDismissed && !shown.hasUnsent } }
        // Unsent is shown only for a pass that was not cut off but still left pushes waiting after
        // a failure, so Waiting and Unsent are never set together.
        unsent = if (breakOff == null && pushesWaiting > 0 && (annotationsFailed || pushFailures > 0)) {
            Unsent(pushesWaiting, retry.status?.paused ?: false)
        } else {
            null
        }
    }

    companion object
}
