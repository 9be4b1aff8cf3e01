/*
 * Holds the process-wide handwriting search state for the desktop app: the engine in use, its
 * cached status, the pages-read count, and an indexing instance bound to one low-priority
 * background thread. Reads go through readyRecognizer or recognizerIfReady, which turn a Ready
 * status into a recognizer choice based on the device languages. Before handing work to the
 * indexing instance, the indexing entry points check the engine, the user toggle and the
 * entitlement or a free-surface exception. They then refresh the pages-read count on the IO
 * dispatcher. Turning the toggle off cancels indexing and queues a purge on the same thread.
 */
package com.bradania.desktop.handwriting

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.desktop.crosspaper.InkPageIndex
import com.bradania.desktop.handwriting.win.WindowsInkEngine
import com.bradania.desktop.library.UserActivity
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.stubs.hosts.TesseractInkEngine
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.handwriting.HandwritingIndexer
import com.bradania.zotero.handwriting.HandwritingSearch
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs

import java.io.File
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handwriting search on the desktop. Windows uses [WindowsInkEngine]; every other OS
 * gets [HandwritingEngine.Unsupported] and the whole surface no-ops.
 *
 * - **Engine access** ([engine], [status], [noteUnavailable], [recognizerIfReady],
 *   [readyRecognizer]) — not gated on the Pro entitlement.
 *
 * - **Indexing paths** ([catchUp], [inkDidChange], [refresh]) — gated on the Pro
 *   entitlement, unless the caller reads from a free surface (see [mayRead]).
 */
object DesktopHandwriting {
    /**
     * Delay before the catch-up that follows launch, in milliseconds; 20_000 is twenty seconds.
     */
    private const val LAUNCH_DELAY_MILLIS = 20_000L

    /**
     * SupervisorJob keeps one failed launch (a pages-read count, a purge) from cancelling the
     * scope for every later launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * A single thread runs both indexing and purge, so a purge queued by setEnabled(false) runs
     * after any indexing task already queued on this dispatcher.
     */
    private val dispatcher = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "handwriting-index").apply {
            // Daemon, so an idle indexing thread never keeps the JVM alive at exit; minimum
            // priority keeps recognition from competing with the UI.
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
    }.asCoroutineDispatcher()

    /**
     * The [HandwritingEngine] backing recognition on this OS. Returns
     * `WindowsInkEngine` on Windows (unless the `bradania.handwriting.engine`
     * system property is `off`), the tesseract stand-in where that property is
     * `tesseract`, and `Unsupported` anywhere else, so the rest
     * of the module short-circuits cleanly.
     */
    @Volatile
    var engine: HandwritingEngine = when (DesktopPlatform.os) {
        DesktopPlatform.Os.WINDOWS -> {
            // Any property value other than "off", including none at all, keeps the Windows
            // engine.
            val off = System.getProperty("bradania.handwriting.engine") == "off"
            if (off) HandwritingEngine.Unsupported else WindowsInkEngine()
        }
        else -> if (System.getProperty("bradania.handwriting.engine") == "tesseract") {
            // Off Windows, only this exact property value selects an engine; any other value, or
            // no property, leaves the feature unsupported.
            TesseractInkEngine()
        } else {
            HandwritingEngine.Unsupported
        }
    }
        private set

    /**
     * Compose state, so UI that reads it updates when refreshStatus caches a new value. Null means
     * the engine has not been probed yet.
     */
    var status by mutableStateOf<EngineStatus?>(null)
        private set

    /**
     * Compose state shown in the UI. It is written by updatePagesRead and by purge, and the purge
     * write happens on the indexing thread.
     */
    var pagesRead by mutableIntStateOf(0)
        internal set

    /**
     * Each lambda does its lookup again on every call. The recognizer goes through
     * readyRecognizer, so every pass rechecks the toggle and the status. The store and page
     * sources are created for whichever profile id the indexing instance passes in, and pause
     * waits on UserActivity.awaitPause.
     */
    val indexing = HandwritingIndexing(
        scope = scope,
        dispatcher = dispatcher,
        recognizer = { beforeLine -> readyRecognizer(beforeLine) },
        store = { profile -> InkPageIndex(DesktopPlatform.context, profile) },
        sources = { profile, pdf -> HandwritingIndexer.pageSources(DesktopPlatform.context, profile, pdf) },
        pause = { UserActivity.awaitPause() },
    )

    /** Whether the current OS has any handwriting engine path at all. */
    val onThisOs: Boolean get() = engine !== HandwritingEngine.Unsupported

    /** The user's toggle for the whole feature. */
    val enabled: Boolean get() = AppPrefs.handwritingSearchEnabled

    /** Whether the Pro entitlement is unlocked; the indexing paths check it. */
    val libraryUnlocked: Boolean get() = BillingStore.entitlements.isUnlocked

    /** Re-checks the engine and caches the result in [status]. */
    suspend fun refreshStatus(forceRefresh: Boolean = false): EngineStatus {
        // forceRefresh is passed through to the engine. Whatever comes back overwrites the cache,
        // including a non-Ready status.
        val current = engine.status(forceRefresh)
        status = current
        return current
    }

    /** Recognizer choice for [status] and the device languages, or null when not ready. */
    fun choice(status: EngineStatus? = this.status): RecognizerChoice? =
        (status as? EngineStatus.Ready)?.let {
            // Only a Ready status reaches this point; a null or non-Ready status makes choice
            // return null before any languages are read.
            RecognizerChoice.choose(it.recognizers, HandwritingSearch.deviceLanguages())
        }

    /** Whether the recognizer can actually read a page right now (any tier). */
    val canRead: Boolean get() = choice()?.primary != null

    /**
     * Set once the single report allowed per session has been sent, and never cleared.
     */
    @Volatile private var unavailableNoted = false

    /**
     * Reports the reason handwriting search is unavailable, at most once per
     * app session.
     */
    fun noteUnavailable(notice: HandwritingNotice?) {
        val reason = when (notice) {
            // MissingLanguages is never reported, and neither is a null notice.
            null, is HandwritingNotice.MissingLanguages -> return
            HandwritingNotice.NoPlatform -> Analytics.HandwritingUnavailable.NO_ENGINE
            is HandwritingNotice.NoRecognizer -> Analytics.HandwritingUnavailable.LANGUAGE_MISSING
            is HandwritingNotice.Failed -> Analytics.HandwritingUnavailable.FAILED
        }
        // Checked after the when, so null and MissingLanguages notices return early and never use
        // up the one report allowed per session.
        if (unavailableNoted) return
        unavailableNoted = true
        Analytics.handwritingUnavailable(reason)
    }

    /** Whether the entry points should appear at all (toggle on and hardware can read). */
    val available: Boolean get() = enabled && canRead

    /**
     * Reading-surface gate. Premium users always pass; callers on a free surface
     * pass [freeSurface] = true so handwriting stays readable without the
     * entitlement. Indexing call sites pass `freeSurface = false`.
     */
    fun mayRead(freeSurface: Boolean): Boolean = freeSurface || libraryUnlocked

    /** The recognizer when the engine can read a page, else null. */
    suspend fun readyRecognizer(
        beforeLine: suspend () -> Unit = {},
    ): WindowsHandwritingRecognizer? {
        // Returns before any probe when the toggle is off or the OS has no engine, so
        // refreshStatus is never called in those cases.
        if (!enabled || !onThisOs) return null
        // Probes the engine only the first time; after that it reuses the cached status until
        // refreshStatus or the test hook replaces it.
        val current = status ?: refreshStatus()
        val tier = choice(current) ?: return null
        // A Ready status can still give a choice with no primary recognizer; that counts as unable
        // to read.
        if (tier.primary == null) return null
        // beforeLine is handed to the recognizer. The indexing path passes its pause hook here, so
        // recognition can wait for user activity to settle.
        return WindowsHandwritingRecognizer(engine, tier, beforeLine)
    }

    /**
     * Sync hook: returns a recognizer if [choice] says it can read right now,
     * without probing the engine.
     */
    fun recognizerIfReady(): WindowsHandwritingRecognizer? {
        // Unlike readyRecognizer, this never probes the engine. While status is still null, choice
        // returns null, so nothing is returned until some earlier call has cached a Ready status.
        if (!enabled) return null
        val tier = choice() ?: return null
        if (tier.primary == null) return null
        return WindowsHandwritingRecognizer(engine, tier)
    }

    /** Runs [catchUp] after [delayMillis]. */
    suspend fun catchUpAfterLaunch(delayMillis: Long = LAUNCH_DELAY_MILLIS) {
        if (!onThisOs || !enabled) return
        // The delay may suspend for a long time, so catchUp re-checks the toggle and the OS itself
        // instead of relying on this earlier check.
        delay(delayMillis)
        catchUp()
    }

    fun catchUp() {
        // Indexing is Pro-only here; catchUp has no free-surface exception.
        if (!onThisOs || !enabled || !libraryUnlocked) return
        // Both arguments are lambdas, so the loop reads the active profile and rechecks the toggle
        // and the entitlement every round. Losing either one idles the loop instead of cancelling
        // it.
        indexing.catchUp(
            profileId = { AccountStore.activeIdOrAnonymous },
            allowed = { enabled && libraryUnlocked },
        )
        // Runs alongside the sweep just started, so the count reflects pages read so far, not the
        // finished sweep.
        scope.launch { updatePagesRead() }
    }

    /**
     * A free surface may index ink changes without the entitlement. The same gate is evaluated
     * again when the debounce fires.
     */
    fun inkDidChange(pdf: File, freeSurface: Boolean) {
        if (!onThisOs || !enabled || !mayRead(freeSurface)) return
        // The profile is fixed when the change arrives, unlike catchUp, which reads the profile
        // each round.
        indexing.inkDidChange(
            profileId = AccountStore.activeIdOrAnonymous,
            pdf = pdf,
            allowed = { enabled && mayRead(freeSurface) },
        )
    }

    /**
     * Re-indexes [pdf] now and returns the recognized count. Returns 0 with no
     * work done when the call site lacks read access — see [mayRead].
     */
    suspend fun refresh(pdf: File, freeSurface: Boolean): Int {
        if (!onThisOs || !enabled || !mayRead(freeSurface)) return 0
        // Runs on the calling coroutine until the pass switches to the indexing thread, and waits
        // for any sweep that holds the indexing lock.
        val summary = indexing.refresh(AccountStore.activeIdOrAnonymous, pdf)
        // Skips the disk count when nothing new was recognized.
        if (summary.recognized > 0) updatePagesRead()
        return summary.recognized
    }

    /**
     * Set the user toggle. Turning on queues a Catch-up sweep (skipped while
     * the entitlement is locked); turning off cancels any running indexing and
     * purges on the indexing thread.
     */
    fun setEnabled(value: Boolean) {
        // The preference is written first, so catchUp, which checks enabled, and every later
        // allowed check see the new value.
        AppPrefs.updateHandwritingSearchEnabled(value)
        if (value) {
            catchUp()
        } else {
            // Cancels first so no running sweep keeps writing while the purge is queued behind it.
            indexing.cancel()
            scope.launch(dispatcher) { purge() }
        }
    }

    suspend fun updatePagesRead() {
        // The count touches storage, so it runs on IO. Only the state write happens back in the
        // caller's context.
        pagesRead = withContext(Dispatchers.IO) { countPagesRead() }
    }

    /** Pages of the current profile that have been read into the index. */
    private fun countPagesRead(): Int =
        InkPageIndex(DesktopPlatform.context, AccountStore.activeIdOrAnonymous).pageCount()

    /** Drops the current profile's handwriting index and zeroes the count. */
    private fun purge() {
        // Uses the profile that is active when the purge runs on the indexing thread, which may
        // not be the profile active when the toggle was switched.
        InkPageIndex(DesktopPlatform.context, AccountStore.activeIdOrAnonymous).removeAll()
        pagesRead = 0
    }

    /**
     * Test hook: redirect the whole surface at a fake [HandwritingEngine]. The
     * cached [status] is cleared and any pending indexing is canceled so each
     * test starts from a known state.
     */
    internal fun useEngineForTests(fake: HandwritingEngine) {
        // Cancels before swapping the engine so pending work never mixes the old engine with the
        // new one.
        indexing.cancel()
        engine = fake
        // Clearing the cache makes the next readyRecognizer probe the fake engine.
        status = null
    }
}
