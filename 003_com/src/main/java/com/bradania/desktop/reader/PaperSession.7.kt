package com.bradania.desktop.reader

import android.util.Log
import androidx.compose.runtime.MutableState
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.reader.BookmarkStore
import com.bradania.mendeley.ui.AppPrefs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PaperSession(
    private val paper: OpenPaper,
    private val backend: PaperSyncBackend?,
    private val scope: CoroutineScope,
    private val annotations: AnnotationDocModel,
    private val bookmarkStore: BookmarkStore,
    private val editDispatcher: CoroutineDispatcher,
    private val syncStatusState: MutableState<ReaderState.SyncStatus>,
    private val unsentState: MutableState<Unsent?>,
    private val waitingState: MutableState<Waiting?>,
    val retry: SyncRetryScheduler,
    val firstPull: CompletableDeferred<Unit>,
) {
    companion object

    /** Flip one page's bookmark and persist the whole set to the session's
     * own [bookmarkStore]. Returns the persist [Job]. */
    fun toggleBookmark(pageIndex: Int): Job {
        // bookmarks is replaced by a new set, never changed in place, so the snapshot handed to
        // the save stays fixed.
        bookmarks = if (pageIndex in bookmarks) {
            bookmarks - pageIndex
        } else {
            bookmarks + pageIndex
        }
        // Capturing the set here means a later toggle cannot change what this launch saves.
        val snapshot = bookmarks
        return scope.launch(editDispatcher) {
            // A failed save is swallowed; the in-memory set keeps the toggle anyway.
            runCatching { bookmarkStore.save(snapshot) }
        }
    }

    /**
     * Resolve one conflict (keep local or remote) against the remote
     * annotations. False when it cannot run: no backend, or fetching the
     * remote annotations failed.
     */
    suspend fun resolveConflict(id: String, keepLocal: Boolean): Boolean {
        val sync = backend ?: return false
        val book = try {
            sync.remoteAnnotationsJson()
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            Log.w("BradaniaPaper", "conflict list: ${t::class.simpleName}")
            return false
        }
        // join() waits for the edit so true is returned only after the op has run.
        edit { it.resolveConflictOp(id, keepLocal, book) }.join()
        return true
    }
    /** This pane's sync state, e.g. Running while a pass is in flight or
     *  Locked when the paywall gate is shut. */
    var syncStatus: ReaderState.SyncStatus
        get() = syncStatusState.value
        private set(v) {
            syncStatusState.value = v
        }
    /** Edits that did not reach the server, or null. */
    var unsent: Unsent?
        get() = unsentState.value
        private set(v) {
            unsentState.value = v
        }
    /** This pane's waiting notice, or null. */
    var waiting: Waiting?
        get() = waitingState.value
        private set(v) {
            waitingState.value = v
        }

    /**
     * Set once the notice is dismissed and never cleared here.
     */
    private var waitingDismissed = false

    /** Hide this pane's waiting notice and remember that it was dismissed. */
    fun dismissWaiting() { waiting = null; waitingDismissed = true }

    /** Reading state is pulled only with a backend, an unlocked entitlement,
     * ink sync on, and a paper outside any group. */
    val pullsReadingState: Boolean
        get() = backend != null && BillingStore.entitlements.isUnlocked() &&
            AppPrefs.inkSyncEnabled && paper.groupId == null

    /** Guards [running] and [queued]. */
    private val syncLock = Any()
    private var running = false
    private var queued = false

    /** Wall-clock time the latest sync pass started. */
    var lastSyncStartedAt: Long = 0L
        private set

    val isSyncRunning: Boolean
        get() = synchronized(syncLock) { running }

    /**
     * Start a sync pass. Without a backend it only completes [firstPull].
     * While locked, only a retry with pending pushes runs; a manual call
     * shows the paywall instead.
     *
     * A call during a running pass is queued and runs once after it, so no
     * two passes run at the same time.
     */
    fun sync(
        auto: Boolean = false,
        triggeredByRetry: Boolean = false,
        trigger: Analytics.SyncTrigger =
            if (auto) Analytics.SyncTrigger.EDIT else Analytics.SyncTrigger.MANUAL,
    ) {
        // firstPull is completed on every early return so anything awaiting it never hangs when no
        // pull will run.
        val sync = backend ?: run { firstPull.complete(Unit); return }
        val unlocked = BillingStore.entitlements.isUnlocked()
        // A retry may still push pending annotations while locked
        val allowLockedRetry = triggeredByRetry && !unlocked && sync.canSyncAnnotations && annotations.pendingPushCount > 0
        if (!unlocked && !allowLockedRetry) {
            // Only a manual call shows the paywall; automatic edits and retries fail silently.
            if (!auto && !triggeredByRetry) Paywall.require(Analytics.PaywallGate.SYNC)
            // Retries leave the current status as it is.
            if (!triggeredByRetry) syncStatus = ReaderState.SyncStatus.Locked
            firstPull.complete(Unit)
            return
        }
        synchronized(syncLock) {
            // Calls made during a pass collapse into one queued rerun; several requests still give
            // only one extra pass.
            if (running) {
                queued = true
                return
            }
            running = true
        }
        // Only a fresh request resets the backoff; a retry leaves it so the delay keeps growing.
        if (!triggeredByRetry) retry.reset()
        lastSyncStartedAt = System.currentTimeMillis()
        syncStatus = ReaderState.SyncStatus.Running
        scope.launch {
            try {
                runPass(sync, allowLockedRetry, trigger)
            } finally {
                // Run once more if a sync was requested while this pass ran.
                val again = synchronized(syncLock) {
                    running = false
                    queued.also { queued = false }
                }
                if (again) {
                    // A queued request reruns as a retry so it keeps the status, skips
                    // retry.reset(), and can still push pending annotations while locked.
                    sync(auto = true, triggeredByRetry = true, trigger = Analytics.SyncTrigger.EDIT)
                }
            }
        }
    }
}
