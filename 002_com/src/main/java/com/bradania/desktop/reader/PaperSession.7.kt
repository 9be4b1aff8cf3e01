package com.bradania.desktop.reader

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.BookmarkStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PaperSession(
    private val backend: PaperSyncBackend?,
    private val scope: CoroutineScope,
    private val annotations: AnnotationDocModel,
    private val bookmarkStore: BookmarkStore,
    private val editDispatcher: CoroutineDispatcher,
) {
    companion object

    var syncStatus: ReaderState.SyncStatus by mutableStateOf<ReaderState.SyncStatus>(ReaderState.SyncStatus.Unsupported)
        private set

    var unsent: Unsent? by mutableStateOf<Unsent?>(null)
        private set

    var waiting: Waiting? by mutableStateOf<Waiting?>(null)
        private set

    /** Set once the reader dismisses the waiting conflict. */
    private var waitingDismissed: Boolean = false

    /**
     * waitingDismissed stays true after this call; nothing shown here clears it.
     */
    fun dismissWaiting() {
        waiting = null
        waitingDismissed = true
    }

    val retry: SyncRetryScheduler = SyncRetryScheduler(scope, {}, ::sync)

    /** Completed by sync() right away when there's no backend or sync is locked. */
    val firstPull: CompletableDeferred<Unit> = CompletableDeferred()

    val pullsReadingState: Boolean
        get() = backend != null && BillingStore.entitlements.isUnlocked

    // Read position pulled from the remote, if any; takeRemoteResumePage() consumes it.
    @Volatile
    var remoteResumePage: Int? = null
        private set

    fun takeRemoteResumePage(): Int? = remoteResumePage.also { remoteResumePage = null }

    // When the current sync pass started.
    var lastSyncStartedAt: Long = 0
        private set

    // Only one sync pass runs at a time; a sync requested meanwhile queues one follow-up pass.
    private val syncLock = Any()
    private var running = false
    private var queued = false

    val isSyncRunning: Boolean
        get() = synchronized(syncLock) { running }

    fun toggleBookmark(pageIndex: Int): kotlinx.coroutines.Job {
        // Toggling adds the page when absent and removes it when present.
        bookmarks = if (pageIndex in bookmarks) bookmarks - pageIndex else bookmarks + pageIndex
        val snapshot = bookmarks
        // Persist the snapshot on editDispatcher; a failed save is ignored.
        return scope.launch(editDispatcher) { runCatching { bookmarkStore.save(snapshot) } }
    }

    /**
     * Resolves the waiting conflict [id]: [keepLocal] keeps the local version, otherwise the
     * remote one is adopted. Returns false when there's no backend or the remote annotations
     * can't be loaded. The resolution runs as an edit.
     */
    suspend fun resolveConflict(id: String, keepLocal: Boolean): Boolean {
        val remote = try {
            backend?.remoteAnnotationsJson() ?: return false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("BradaniaPaper", "conflict list: ${e::class.simpleName}")
            return false
        }
        // The call suspends until the edit job finishes, so true means the resolution has been
        // applied.
        edit { model -> model.resolveConflict(id, keepLocal, remote) }.join()
        return true
    }

    fun sync(
        auto: Boolean = false,
        triggeredByRetry: Boolean = false,
        trigger: Analytics.SyncTrigger = if (auto) Analytics.SyncTrigger.EDIT else Analytics.SyncTrigger.MANUAL,
    ) {
        val backend = this.backend ?: run {
            firstPull.complete(Unit)
            return
        }
        val unlocked = BillingStore.entitlements.isUnlocked
        val lockedRetry = !unlocked && triggeredByRetry
        // A locked retry may still push pending annotation edits.
        if (!unlocked && !(lockedRetry && backend.canSyncAnnotations && annotations.pendingPushCount > 0)) {
            // The paywall is shown only for a manual request, never for an edit-triggered or retry
            // pass.
            if (!auto && !triggeredByRetry) {
                Paywall.require(Analytics.PaywallGate.SYNC)
            }
            // A locked retry leaves syncStatus as it was, so a background retry never switches the
            // reader to Locked.
            if (!triggeredByRetry) {
                syncStatus = ReaderState.SyncStatus.Locked
            }
            // firstPull is completed on every early return so callers awaiting the first pull are
            // not left suspended.
            firstPull.complete(Unit)
            return
        }
        // A call made while a pass runs only sets queued and returns; several such calls still
        // yield a single follow-up pass.
        synchronized(syncLock) {
            if (running) {
                queued = true
                return
            }
            running = true
        }
        // Only a fresh request resets the retry schedule; a retry-driven pass keeps its backoff
        // progress.
        if (!triggeredByRetry) {
            retry.reset()
        }
        lastSyncStartedAt = System.currentTimeMillis()
        syncStatus = ReaderState.SyncStatus.Running
        scope.launch {
            try {
                runPass(backend, lockedRetry, trigger)
            } finally {
                // running and queued are cleared under the lock in the finally block, so a failed
                // or cancelled pass still releases the slot.
                val again = synchronized(syncLock) {
                    running = false
                    queued.also { queued = false }
                }
                if (again) {
                    // The follow-up pass counts as a retry, so it skips the paywall and keeps the
                    // retry schedule.
                    sync(auto = true, triggeredByRetry = true, trigger = Analytics.SyncTrigger.EDIT)
                }
            }
        }
    }

}
