/*
 * Keeps a registry of reading sessions, one per PDF path, and counts references so windows showing
 * the same file share one session. acquire creates and starts a session, or revives a registered
 * session that is not yet disposed. release lowers the count, and the last release begins a drain
 * whose callback disposes and unregisters the session unless an acquire came in meanwhile.
 * Registry changes happen under this object's monitor, while start and drain run outside it. flush
 * pushes pending work of every registered session within a time bound, and a shutdown hook,
 * installed for the first syncing session, runs it before the JVM exits.
 */
package com.bradania.desktop.reader

import android.util.Log
import com.bradania.desktop.observability.CrashReporting
import com.bradania.desktop.workspace.OpenPaper
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Process-wide paper sessions: one live [PaperSession] per
 * open PDF file, keyed by canonical path, refcounted across windows.
 *
 * Sessions are started on the first acquire and torn down after the
 * last release, once the session's closing drain has finished.
 *
 * The session's [kotlinx.coroutines.CoroutineScope] is this object's
 * one Dispatchers.Default scope with a crash-safe handler, so session
 * work never lands on the UI dispatcher. Dispose is handled by the
 * session itself; the process-wide scope stays up.
 */
object PaperSessions {
    private const val TAG = "BradaniaPaper"

    // Scope-level crash net: an uncaught throw in a session launch is
    // logged and reported instead of killing the process.
    private val uncaught = CoroutineExceptionHandler { _, error ->
        Log.e(TAG, "uncaught ${error::class.simpleName}", error)
        // The paper_session stage tag sets these reports apart from other capture sites.
        CrashReporting
            .capture(error, mapOf("stage" to "paper_session"))
    }
    /**
     * SupervisorJob keeps one failing session launch from cancelling the others sharing this
     * scope.
     */
    val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Default +
            CoroutineName("bradania-papers") +
            uncaught,
    )

    /**
     * Which remote backend a paper's session gets. Defaults to the
     * Zotero backend; replaceable (e.g. by tests).
     */
    @Volatile
    internal var backendFor: (OpenPaper) -> PaperSyncBackend? =
        ZoteroPaperBackend.Companion::forPaper

    /** Shared network-availability probe handed to every new session's
     *  sync scheduling. Replaceable (e.g. by tests). */
    @Volatile
    var onlineProbe: SyncRetryScheduler.OnlineProbe? = SyncRetryScheduler.OnlineProbe.interfaces

    /**
     * Keyed by keyOf and guarded by this object's monitor; it can still hold a disposed session
     * until the drain callback removes it or an acquire overwrites the key.
     */
    private val sessions = LinkedHashMap<String, PaperSession>()
    /**
     * Set once and never reset, so the shutdown hook is registered at most once per process.
     */
    private var exitHookInstalled = false

    /**
     * Falls back to the absolute path when canonicalization throws, so two spellings of one file
     * may then map to different keys.
     */
    fun keyOf(paper: OpenPaper): String =
        runCatching { paper.file.canonicalPath }.getOrDefault(paper.file.absolutePath)

    /** Acquire (refcount +1), creating + starting the session on the
     *  first reference. A session that is still registered and not yet
     *  disposed (e.g. while its closing drain runs) is revived and
     *  returned again, keeping its in-memory state. Every acquire must
     *  be matched by [release]. */
    fun acquire(paper: OpenPaper): PaperSession {
        val fresh: Boolean
        // Lookup, creation and the count change share one monitor block, so two first acquires for
        // one path create only one session.
        val session = synchronized(this) {
            val key = keyOf(paper)
            // A disposed entry still under this key is skipped and overwritten below, so a drain
            // that finished disposing never hands its session back out.
            val existing = sessions[key]?.takeIf { !it.disposed }
            fresh = existing == null
            // A new session is put in the map before it starts, so an acquire racing in finds it
            // and only raises its count.
            val target = existing
                ?: PaperSession(paper, backendFor(paper), scope, onlineProbe)
                    .also { sessions[key] = it }
            // The count rises before the lock is released, so a drain callback that runs
            // afterwards sees refs above zero and keeps the session.
            target.refs += 1
            target.revive()
            target
        }
        // Only the creating acquire starts the session; a revived one was already started, and
        // start runs outside the lock so other acquires and releases are not blocked by it.
        if (fresh) {
            session.start() // outside the lock
            if (session.syncs) {
                // Sync-eligible sessions need the exit flush so pending
                // work is written before the JVM exits.
                installExitFlush()
            }
        }
        return session
    }

    /** Release one reference: the LAST release starts the session's
     *  closing drain, after which it is disposed and removed from the
     *  registry. Re-acquiring before the drain completes keeps the
     *  session alive. Defensive against double-release. */
    fun release(session: PaperSession) {
        synchronized(this) {
            // A session already at zero references returns here, so a second release cannot drive
            // the count negative or start a second drain.
            if (session.refs == 0) return
            session.refs -= 1
            // Only the call that takes refs from 1 to 0 gets past here; with two windows open, the
            // first release leaves 1 and returns.
            if (session.refs > 0) return
        }
        // The drain runs outside the lock; its callback retakes it and rechecks refs, since an
        // acquire may have revived the session meanwhile.
        session.beginClosing {
            // Drain finished: dispose and forget — unless an acquire
            // revived the session while the drain ran. Removal is by
            // identity so a newer session under the same key stays.
            synchronized(this) {
                if (session.refs > 0) return@beginClosing
                // dispose and removal happen in one monitor block, so an acquire never runs
                // between them.
                session.dispose()
                // Matches by identity rather than by key, so a newer session registered under the
                // same path is left in place.
                sessions.entries.removeAll { it.value === session }
            }
        }
    }

    /**
     * The open document's remembered password for a file, or null when
     * there is no live session or no remembered password.
     */
    fun passwordFor(file: File): String? = synchronized(this) {
        // Uses the same key rule as keyOf, so another spelling of the file finds the session when
        // canonicalization succeeds.
        val key = runCatching { file.canonicalPath }.getOrDefault(file.absolutePath)
        // A disposed session still in the map yields null, as does a missing one.
        sessions[key]?.takeIf { !it.disposed }?.pdfPassword
    }

    /** Snapshot of the registered sessions (flush driver). */
    val open: List<PaperSession>
        get() = synchronized(this) { sessions.values.toList() }

    /** The live session for a file, or null. */
    fun sessionFor(file: File): PaperSession? = synchronized(this) {
        val key = runCatching { file.canonicalPath }.getOrDefault(file.absolutePath)
        // Applies the same disposed filter as passwordFor, so a session whose drain already
        // disposed it is never returned.
        sessions[key]?.takeIf { !it.disposed }
    }

    /**
     * The explicit-flush barrier: push pending annotation writes and
     * write notes exports for ALL sessions, and return only once the
     * sessions are idle. Returns `true` when done, `false` when
     * [timeoutMillis] elapsed first.
     */
    suspend fun flush(timeoutMillis: Long = EXIT_FLUSH_MILLIS): Boolean {
        // Takes one snapshot up front; sessions acquired after this point are not flushed or
        // awaited by this call.
        val all = open
        // Every session in the snapshot gets a reading-state flush, whether or not it has pending
        // annotation pushes.
        all.forEach { it.flushReadingState() }
        // Start a push for sessions with pending annotation changes and
        // no sync already running.
        all.filter { it.annotations.pendingPushCount > 0 && !it.isSyncRunning }
            .forEach { it.sync() }
        // The timeout bounds only the notes writes and the idle wait; the reading-state flush and
        // sync starts above run unbounded.
        val settled = withTimeoutOrNull(timeoutMillis) {
            // Notes writes first, then wait for every session to settle.
            all.forEach { it.writeNotesFolderNow(false) }
            // Sessions are awaited one after another, so the time bound covers the sum of all
            // their waits.
            all.forEach { it.awaitIdle() }
            true
        }
        // Null from the timeout means the sessions did not settle in time and maps to false.
        return settled ?: false
    }

    /** The blocking variant for shutdown hooks: bounded, crash-safe. */
    fun flushBlocking(timeoutMillis: Long = EXIT_FLUSH_MILLIS): Boolean =
        runCatching { runBlocking { flush(timeoutMillis) } }.getOrDefault(false)

    /** Installed the FIRST time a sync-eligible paper acquires: pending
     *  work is flushed from a JVM shutdown hook. */
    private fun installExitFlush() {
        synchronized(this) {
            // The flag is set under the lock before registering, so concurrent first acquires
            // install at most one hook; if registration throws, no retry happens.
            if (exitHookInstalled) return
            exitHookInstalled = true
        }
        runCatching {
            // Registration can throw once the JVM is already shutting down; runCatching keeps that
            // from failing the acquire.
            Runtime.getRuntime().addShutdownHook(
                Thread({
                    // flushBlocking turns any throw into false, so a failed flush is logged here
                    // under the same timed-out message as a real timeout.
                    if (!flushBlocking()) Log.w(TAG, "exit flush timed out")
                }, "bradania-exit-flush"),
            )
        }
    }

    /** Default bound for the flush at exit. */
    const val EXIT_FLUSH_MILLIS = 5_000L
}
