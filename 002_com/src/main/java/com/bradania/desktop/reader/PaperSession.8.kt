package com.bradania.desktop.reader

import android.util.Log
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.ink.InkDeviceRecord
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.ink.InkSidecarRoundFailed
import com.bradania.zotero.ink.InkSyncEngine
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.sync.SyncFailureKind
import com.bradania.zotero.sync.SyncRetryPlan
import com.bradania.zotero.zotero.ZoteroRefusal
import com.bradania.zotero.zotero.zoteroRefusal
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PaperSession(
    file: File,
) {
    private val annotations = AnnotationDocModel()
    private val ink = InkDocModel()
    private val anchoring = PaperAnchoring(file)

    private val loaded = CompletableDeferred<Unit>()

    /**
     * Taken around every mutation of the annotation and ink models. A sync
     * pass holds it only for in-memory work between its network calls, never
     * across them.
     */
    private val editLock = Mutex()

    /** Set while ink has changed since the last round took the doc; set again when a round fails. */
    internal var inkDirty = false

    /** Whether the unsent ink carries edits; handed back when a round fails or is cancelled. */
    internal var inkEdited = false

    /** Consecutive passes that ended held behind the line or with an ink round cut off. */
    private var lineCutsInARow = 0

    /** Hides the waiting strip while nothing is unsent; cleared by a pass not held behind
     *  the line, or by a manual one. */
    private var waitingDismissed = false

    private val retry = SyncRetryScheduler()

    /** Completed once the first pass has tried to pull the remote reading position. */
    private val firstPull = CompletableDeferred<Unit>()

    @Volatile
    private var remoteResumePage: Int? = null

    private var inkSyncSuspended = false

    internal var positionDirty = false

    private var positionPulled = false

    @Volatile
    internal var agreedRemotePage: Int? = null

    companion object

    private suspend fun runPass(
        backend: PaperSyncBackend,
        lockedRetry: Boolean,
        trigger: Analytics.SyncTrigger,
    ) {
        loaded.await()

        // ── Ink sidecar ────────────────────────────────────────────────────────
        // Before the annotation half, and NOT inside its try: an ink failure
        // must not cost the annotations. A failure leaves the round owed.
        var inkLineCut = false
        if (!lockedRetry && !inkSyncSuspended) {
            prepareNoteInk(false)
            // The ink bytes are read and the dirty flag cleared in one locked step, so a stroke
            // landing mid-round is never lost: it sets inkDirty again after this point.
            val bytes = editLock.withLock {
                val doc = ink.doc
                // Cleared under the lock an edit also takes: a stroke landing
                // during the round below sets it again.
                if (doc != null) inkDirty = false
                doc
            }
            if (bytes != null) {
                // The edit flag is taken before the network call and handed back on any failure or
                // cancellation, so a failed round never drops the record that the unsent ink
                // carried edits.
                val carried = inkEdited
                inkEdited = false
                try {
                    val outcome = backend.syncInk(InkSyncEngine.Input(bytes), readingShare())
                    Analytics.syncSucceeded(Analytics.SyncScope.INK, trigger)
                    // The ink round sent the reading share, so a position change is treated as
                    // pushed once the round succeeds.
                    positionDirty = false
                    // During an erasure hold nothing is adopted and further ink rounds stop.
                    if (outcome.erasureHold != null) {
                        // Once set, this flag stops all later ink rounds and the note-ink
                        // preparation after annotation sync for the life of this session.
                        inkSyncSuspended = true
                    } else {
                        val round = InkDeviceRecord.Round(outcome.remote)
                        adoptInkOutcome(bytes, outcome.doc, outcome.itemTable, round)
                    }
                } catch (e: CancellationException) {
                    inkDirty = true
                    inkEdited = inkEdited || carried
                    throw e
                } catch (failed: InkSidecarRoundFailed) {
                    // The local part of the round happened; the upload didn't.
                    adoptInkOutcome(bytes, failed.doc, failed.itemTable)
                    inkDirty = true
                    inkEdited = inkEdited || carried
                    // Only failures that clear on their own count toward the run of line cuts;
                    // other ink failures leave the round owed without lengthening it.
                    inkLineCut = SyncFailureKind.of(failed.cause ?: failed).clearsOnItsOwn
                    Log.w("BradaniaPaper", "ink sidecar: ${failed.cause?.let { it::class.simpleName }}")
                    Analytics.syncFailed(failed.cause ?: failed, Analytics.SyncScope.INK, trigger)
                } catch (e: Exception) {
                    inkDirty = true
                    inkEdited = inkEdited || carried
                    inkLineCut = SyncFailureKind.of(e).clearsOnItsOwn
                    Log.w("BradaniaPaper", "ink sync: ${e::class.simpleName}")
                    Analytics.syncFailed(e, Analytics.SyncScope.INK, trigger)
                }
            }
        }

        // The remote position is pulled at most once per session, and locked retries never pull
        // it. A failed pull falls back to the last remote page seen or the backend's last seen
        // position.
        if (!lockedRetry && !positionPulled) {
            positionPulled = true
            val seen = runCatching { backend.pullPosition() }.getOrNull()
            if (seen != null) remoteResumePage = seen
            agreedRemotePage = remoteResumePage ?: backend.lastSeenPosition()
        }
        // Completed even when the pull above had nothing to say.
        firstPull.complete(Unit)

        var failed = false
        var pushFailures = 0
        var permanentFailures = 0
        var linePushFailures = 0
        var lineOffline = false
        var unsentWrites = 0
        var refusedWrites = 0
        var refusal: ZoteroRefusal? = null
        var failure: Analytics.FailureReason? = null
        var failureKind: SyncFailureKind? = null
        if (backend.canSyncAnnotations) {
            // A null base means there is nothing to sync. The annotation half is then skipped and
            // the counters keep their zero defaults, so the pass reports Done with no unsent
            // writes.
            val base = editLock.withLock { annotations.beginSync() }
            if (base != null) {
                try {
                    val outcome = backend.syncAnnotations(base, trigger == Analytics.SyncTrigger.MANUAL)
                    // Adoption and backfill share one locked section.
                    editLock.withLock {
                        adoptOutcome(outcome)
                        anchoring.backfillIn(annotations)
                    }
                    if (!inkSyncSuspended) prepareNoteInk(true)
                    settleGlyphsSoon()
                    val report = outcome.report
                    pushFailures = report.pushFailures
                    permanentFailures = report.permanentPushFailures
                    linePushFailures = report.linePushFailures
                    lineOffline = report.lineOffline
                    unsentWrites = report.unsentWrites
                    refusedWrites = report.refusedWrites
                    // The first rejection in this pass takes precedence over a refusal carried
                    // from earlier.
                    refusal = report.firstRejection?.let { zoteroRefusal(it) } ?: report.heldRefusal
                    Analytics.syncCompleted(
                        pushFailures,
                        permanentFailures,
                        Analytics.SyncScope.ANNOTATIONS,
                        trigger,
                        Analytics.SyncCounts(
                            report.pulled,
                            report.created + report.updated + report.deleted,
                            report.conflicts,
                            annotations.pendingPushCount,
                        ),
                        linePushFailures,
                        report.firstPushStatus,
                    )
                } catch (e: CancellationException) {
                    // Cancelled, not failed: unwind without recording a failure.
                    annotations.abortSync()
                    throw e
                } catch (e: Exception) {
                    annotations.abortSync()
                    failed = true
                    failure = Analytics.classify(e)
                    failureKind = SyncFailureKind.of(e)
                    Analytics.syncFailed(e, Analytics.SyncScope.ANNOTATIONS, trigger)
                }
            }
        }

        val pending = annotations.pendingPushCount
        val behindTheLine = SyncRetryPlan.behindTheLine(
            failed, failureKind, pushFailures, permanentFailures, linePushFailures, lineOffline,
        )
        // The run resets only when both halves cleared the line. For example, an annotation pass
        // that is fine but an ink round cut off still adds one.
        lineCutsInARow = if (behindTheLine == null && !inkLineCut) 0 else lineCutsInARow + 1
        // A held pass shows Waiting even if a failure reason was also classified, since Waiting is
        // checked first.
        syncStatus = when {
            behindTheLine != null -> ReaderState.SyncStatus.Waiting(behindTheLine)
            failure != null -> ReaderState.SyncStatus.Failed(failure)
            else -> ReaderState.SyncStatus.Done(unsentWrites)
        }
        retry.noteOutcome(failed, unsentWrites, pending > 0, refusedWrites, failureKind, linePushFailures)
        // A dismissal lasts only while passes keep ending behind the line. A clear pass or any
        // manual pass shows the strip again.
        if (behindTheLine == null || trigger == Analytics.SyncTrigger.MANUAL) {
            waitingDismissed = false
        }
        waiting = behindTheLine
            ?.let { Waiting(it, pending, inkOwed) }
            ?.takeUnless { waitingDismissed && !it.hasUnsent }
        // The unsent strip shows only when the pass was not held, writes are still pending, and
        // this pass either failed or left writes unsent.
        unsent = if (behindTheLine == null && pending > 0 && (failed || unsentWrites > 0)) {
            Unsent(pending, retry.status?.paused ?: false, refusal)
        } else {
            null
        }
    }
}
