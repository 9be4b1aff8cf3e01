package com.bradania.desktop.companion

import android.util.Log
import com.bradania.desktop.observability.CrashReporting
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One document per file, however many surfaces are showing it.
 *
 * Documents are reference counted rather than closed by whoever happened to
 * hold them.
 */
object CompanionDocuments {

    /** How long [flushBlocking] waits by default. */
    const val EXIT_FLUSH_MILLIS = 3_000L

    private const val TAG = "BradaniaCompanion"
    /**
     * Released documents kept open for quick reuse. With 8 idle ones, [trim] drops the oldest 2.
     */
    private const val KEPT_RELEASED = 6

    /** Logs and reports anything a coroutine in [scope] throws. */
    private val uncaught = CoroutineExceptionHandler { _, error ->
        Log.e(TAG, "uncaught ${error::class.simpleName}", error)
        CrashReporting.capture(error, mapOf("stage" to "companion"))
    }

    /** Pdf decode and note writes, off the main thread. */
    val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineName("bradania-companion") + uncaught,
    )

    /**
     * LinkedHashMap for insertion order: [trim] evicts the oldest released
     * documents first. Guarded by this object's lock.
     */
    private val held = LinkedHashMap<String, Held>()

    /**
     * Read and written only under this object's lock, from [acquire], so the hook is registered at
     * most once.
     */
    private var exitHookInstalled = false

    private class Held(
        val document: CompanionDocument,
        var refs: Int,
    )

    /** Keyed by canonical path so `/a/../b` and a symlink land on one document. */
    private fun keyOf(file: File): String =
        runCatching { file.canonicalPath }.getOrDefault(file.absolutePath)

    /** Take a reference, creating the document the first time it is asked for. */
    fun acquire(file: File): CompanionDocument = synchronized(this) {
        val key = keyOf(file)
        // Removing first and re-inserting moves an existing entry to the back of the map's order.
        val entry = held.remove(key) ?: Held(
            if (CompanionKind.of(file) == CompanionKind.DOCUMENT) DocumentPreview(file)
            else NoteDocument(file, scope),
            refs = 0,
        )
        // Re-insert so eviction order tracks last use: [trim] drops from the front.
        held[key] = entry
        // Counts every acquire, so each one needs a matching [release].
        entry.refs++
        // Notes can hold unsaved work, so make sure it gets written on exit.
        if (entry.document is NoteDocument) installExitFlush()
        entry.document
    }

    /** The live document for [file], or null. Never creates one. */
    fun held(file: File): CompanionDocument? = synchronized(this) { held[keyOf(file)]?.document }

    /**
     * Drop [file] from the map even though the document may still be referenced.
     *
     * The object stays alive for whoever holds it, and the next [acquire]
     * under the same name builds a different one.
     */
    fun forget(file: File) {
        synchronized(this) { held.remove(keyOf(file)) }
    }

    /** Registers, once, a shutdown hook that flushes every held document. */
    private fun installExitFlush() {
        if (exitHookInstalled) return
        exitHookInstalled = true
        // Adding a hook can throw, for example once shutdown has begun. Failing to register must
        // not fail [acquire], but the flag stays set, so no retry happens.
        runCatching {
            Runtime.getRuntime().addShutdownHook(
                Thread({
                    if (!flushBlocking()) Log.w(TAG, "exit flush left a note unsaved")
                }, "bradania-companion-exit-flush"),
            )
        }
    }

    /**
     * Write everything, blocking the caller for at most [timeoutMillis].
     *
     * True only when the flush finished in time and no document is left
     * with unsaved work.
     */
    fun flushBlocking(timeoutMillis: Long = EXIT_FLUSH_MILLIS): Boolean {
        // Snapshot under the lock, then flush outside it, so a slow save never blocks [acquire] or
        // [release].
        val documents = synchronized(this) { held.values.map { it.document } }
        val finished = runCatching {
            // Bounded, so a save that never returns cannot hold this call forever.
            runBlocking {
                withTimeoutOrNull(timeoutMillis) {
                    documents.forEach { it.flush() }
                    true
                } ?: false
            }
        }.getOrDefault(false)
        // A timeout or thrown error gives false even if every document happens to be saved.
        return finished && documents.none { it.hasUnsavedWork }
    }

    /** The whole map, as a string, for asserting membership without reaching into it. */
    internal fun describeForTests(): String = synchronized(this) {
        held.entries.joinToString("; ") { (path, entry) ->
            "$path -> ${entry.document::class.simpleName}" +
                "@${System.identityHashCode(entry.document)} refs=${entry.refs}"
        }.ifEmpty { "empty" }
    }

    /** Forget the map, for tests that share one process. */
    internal fun resetForTests() = synchronized(this) { held.clear() }

    /**
     * Gives back one reference taken by [acquire]. Does nothing for a document not in the map,
     * such as one dropped by [forget].
     */
    fun release(document: CompanionDocument) {
        synchronized(this) {
            val entry = held.values.firstOrNull { it.document === document } ?: return
            // Clamped at zero, so an extra release cannot drive the count negative.
            if (entry.refs > 0) entry.refs--
        }
        // The flush and trim run on [scope], not under the lock. A document reacquired meanwhile
        // has refs above zero and survives [trim].
        scope.launch {
            document.flush()
            trim()
        }
    }

    /** Drops the oldest released documents with no unsaved work, keeping [KEPT_RELEASED] of them. */
    internal fun trim() = synchronized(this) {
        // Map order is last-use order, so this list runs oldest first.
        val idle = held.entries
            .filter { it.value.refs == 0 && !it.value.document.hasUnsavedWork }
        // A negative count becomes zero, so with six or fewer idle documents nothing is removed.
        idle.take((idle.size - KEPT_RELEASED).coerceAtLeast(0))
            .forEach { held.remove(it.key) }
    }
}
