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
 * One live [CompanionDocument] per file, reference-counted.
 */
object CompanionDocuments {
    // A failing child is logged and reported; the supervisor keeps the other children running.
    private val uncaught = CoroutineExceptionHandler { _, error ->
        Log.e(TAG, "uncaught ${error::class.simpleName}", error)
        CrashReporting.capture(error, mapOf("stage" to "companion"))
    }
    val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineName("bradania-companion") + uncaught,
    )
    private val held = LinkedHashMap<String, Held>()
    private var exitHookInstalled = false

    private class Held(val document: CompanionDocument, var refs: Int)

    /**
     * Canonical paths make two spellings of one file share an entry; if resolving fails, the
     * absolute path is used instead.
     */
    private fun keyOf(file: File): String = runCatching { file.canonicalPath }.getOrDefault(file.absolutePath)

    /** Acquire (or reuse) the document for [file]; balance with exactly one [release]. */
    fun acquire(file: File): CompanionDocument = synchronized(this) {
        val key = keyOf(file)
        // Removing and re-inserting the entry moves the key to the end of the LinkedHashMap, so
        // iteration order runs from least to most recently acquired and trim drops the oldest idle
        // entries first.
        val entry = held.remove(key) ?: Held(
            when (CompanionKind.of(file)) {
                CompanionKind.DOCUMENT -> DocumentPreview(file)
                else -> NoteDocument(file, scope)
            },
            0,
        )
        held[key] = entry
        entry.refs++
        // Notes get flushed once more when the process exits.
        if (entry.document is NoteDocument) installExitFlush()
        entry.document
    }

    // Registers a shutdown hook, once, that flushes every held note.
    private fun installExitFlush() {
        if (exitHookInstalled) return
        // The flag is set before registering, so a failed registration is not retried.
        exitHookInstalled = true
        runCatching {
            Runtime.getRuntime().addShutdownHook(
                Thread(
                    {
                        if (!flushBlocking()) {
                            Log.w(TAG, "exit flush left a note unsaved")
                        }
                    },
                    "bradania-companion-exit-flush",
                ),
            )
        }
    }

    /** The live document for [file], when one is held, without taking a ref. */
    fun held(file: File): CompanionDocument? = synchronized(this) { held[keyOf(file)]?.document }

    /** Drop any held entry for [file]. */
    fun forget(file: File) {
        synchronized(this) { held.remove(keyOf(file)) }
    }

    fun release(document: CompanionDocument) {
        synchronized(this) {
            // Lookup is by identity, so a document that was forgotten or trimmed is ignored here
            // and gets no flush; refs never drop below zero.
            val entry = held.values.firstOrNull { it.document === document } ?: return
            if (entry.refs > 0) entry.refs--
        }
        // Save in the background, then prune idle entries.
        scope.launch {
            document.flush()
            trim()
        }
    }

    /** Drop the oldest entries nothing holds and nothing has to write, keeping the last [KEPT_RELEASED]. */
    private fun trim() = synchronized(this) {
        // Only entries with no refs and no unsaved work are candidates, so a held or dirty
        // document is never dropped.
        val idle = held.entries.filter { it.value.refs == 0 && !it.value.document.hasUnsavedWork }
        // With 9 idle entries and KEPT_RELEASED at 6, the 3 oldest are removed; with 6 or fewer,
        // none are.
        idle.take((idle.size - KEPT_RELEASED).coerceAtLeast(0)).forEach { held.remove(it.key) }
    }

    /**
     * Flush every held note, bounded by [timeoutMillis]; returns true only when the flush
     * finished AND left no note unsaved.
     */
    fun flushBlocking(timeoutMillis: Long = EXIT_FLUSH_MILLIS): Boolean {
        // The copy is taken under the lock and flushed without it, so entries added during the
        // flush are not covered.
        val snapshot = synchronized(this) { held.values.map { it.document } }
        val flushed = runCatching {
            runBlocking {
                withTimeoutOrNull(timeoutMillis) {
                    // A timeout yields null, which becomes false, as does any exception caught by
                    // runCatching.
                    snapshot.forEach { it.flush(true) }
                    true
                } ?: false
            }
        }.getOrDefault(false)
        return flushed && snapshot.none { it.hasUnsavedWork }
    }

    private const val TAG = "BradaniaCompanion"
    private const val KEPT_RELEASED = 6
    const val EXIT_FLUSH_MILLIS = 3_000L

    /** Test-only view of the registry's keys and instances. */
    internal fun describeForTests(): String = synchronized(this) {
        held.entries.joinToString("; ") { "${it.key} -> ${it.value.document::class.simpleName}@${System.identityHashCode(it.value.document)} refs=${it.value.refs}" }
            .ifEmpty { "empty" }
    }

    /**
     * Test-only: drop every held entry.
     */
    internal fun resetForTests() = synchronized(this) { held.clear() }
}
