package com.bradania.zotero.pdf.ocr

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * Builds and caches the OCR text layer per key in the caller's scope.
 *
 * `start`/`evict` give the caller the lifecycle; the scope is owned by the caller.
 */
class OcrLayerCache(
    private val scope: CoroutineScope,
    private val notify: (assetId: String, OcrStatus) -> Unit,
    private val signal: (event: String, pages: Int, elapsedMs: Long) -> Unit = { _, _, _ -> },
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** Scan at most this many pages. */
    var pageLimit: Int = 300
    /** Per-page threshold: below this many visible text characters, a page needs OCR. */
    var minimumTextCharacters: Int = 40
    /** Persist progress every N pages. */
    var checkpointEvery: Int = 6

    private val lock = Any()
    private val entries = LinkedHashMap<String, OcrTextLayer>()      // insertion-ordered = LRU
    private val statuses = HashMap<String, OcrStatus>()
    private val inFlight = HashMap<String, Build>()

    fun cached(key: String): OcrTextLayer? = synchronized(lock) { entries[key] }

    fun status(key: String): OcrStatus = synchronized(lock) {
        statuses[key] ?: OcrStatus.Unknown
    }

    /** Launch a build off the caller thread if needed; returns immediately. */
    fun start(key: String, store: OcrStore?, source: () -> OcrPageSource): kotlinx.coroutines.Deferred<OcrTextLayer?> = synchronized(lock) {
        val ready = entries[key]
        // Entries can hold a partial layer (Recognizing or Failed), so only a Ready entry is
        // returned as the finished result.
        if (ready != null && statuses[key] == OcrStatus.Ready) {
            touch(key)
            return CompletableDeferred(ready)
        }
        inFlight[key]?.let { return it.job }

        // Each build gets its own token; publish, finish and the finally block act only while
        // inFlight still maps the key to this token, so a build that was evicted or replaced never
        // writes its results.
        val token = Any()
        val job = scope.async(start = CoroutineStart.LAZY) {
            var opened: OcrPageSource? = null
            try {
                opened = source()
                recognize(key, token, store, opened)
            } finally {
                // The source is closed however the build ends, releasing the document it opened.
                opened?.close()
                synchronized(lock) {
                    // This also clears the entry when source() or recognize throws before finish
                    // runs, without removing a newer build for the same key.
                    if (inFlight[key]?.token == token) inFlight.remove(key)
                }
            }
        }
        inFlight[key] = Build(job, token)
        // The build is registered before it starts, so even if the coroutine runs at once its
        // token check finds this entry.
        job.start()
        job
    }

    suspend fun build(key: String, store: OcrStore?, source: () -> OcrPageSource): OcrTextLayer? =
        start(key, store, source).await()

    fun evict(key: String) {
        val build = synchronized(lock) {
            entries.remove(key)
            statuses.remove(key)
            inFlight.remove(key)
        }
        // Once removed from inFlight, the cancelled build's publish and finish calls are no-ops.
        build?.job?.cancel()
    }

    /** Test-only seed. */
    fun insertForTesting(key: String, layer: OcrTextLayer, status: OcrStatus = OcrStatus.Ready) {
        synchronized(lock) {
            store(key, layer)
            statuses[key] = status
        }
    }

    /**
     * Which pages (within the page limit) have a text layer below the threshold
     * and therefore need recognition. Per-page, so scanned pages in an otherwise
     * digital PDF are recognized rather than skipped wholesale.
     */
    suspend fun pagesNeedingRecognition(source: OcrPageSource): List<Int> {
        val cap = minOf(source.pageCount(), pageLimit)
        val needing = ArrayList<Int>()
        for (page in 0 until cap) {
            coroutineContext.ensureActive()
            // A page whose text cannot be read counts as zero characters and is queued for
            // recognition.
            val chars = runCatching { source.visibleTextCharacters(page) }.getOrDefault(0)
            if (chars < minimumTextCharacters) needing.add(page)
        }
        return needing
    }

    internal suspend fun recognize(
        key: String,
        token: Any,
        store: OcrStore?,
        source: OcrPageSource,
    ): OcrTextLayer? {
        // An unreadable page count is treated as zero and ends as Failed.
        val pageCount = runCatching { source.pageCount() }.getOrDefault(0)
        if (pageCount <= 0) {
            finish(key, token, null, OcrStatus.Failed); return null
        }
        source.awaitIdle()
        val needing = pagesNeedingRecognition(source)
        if (needing.isEmpty()) {
            finish(key, token, null, OcrStatus.NotNeeded); return null
        }

        val sha1 = source.contentSha1()
        // Without a content hash there is no store key, so nothing is loaded or saved.
        val storeFor = if (sha1 != null) store else null

        var layer = sha1?.let { storeFor?.load(it) } ?: OcrTextLayer(pageCount = pageCount)
        val alreadyDone = layer.recognizedPageIndices
        // Pages already in a stored layer are skipped, so an interrupted build resumes.
        val targets = needing.filterNot { it in alreadyDone }
        if (targets.isEmpty()) {
            finish(key, token, layer, OcrStatus.Ready); return layer
        }
        publish(key, token, layer, OcrStatus.Recognizing(0, targets.size))
        val started = clock()
        var recognized = 0
        var consecutiveFailures = 0
        try {
            for ((i, page) in targets.withIndex()) {
                coroutineContext.ensureActive()
                source.awaitIdle()
                try {
                    val result = source.recognize(page)
                    layer = layer.merged(result).withLanguages(source.languages)
                    recognized++
                    consecutiveFailures = 0
                } catch (e: CancellationException) {
                    // Cancellation must propagate rather than count as a failed page.
                    throw e
                } catch (_: Exception) {
                    // A single failed page shouldn't forfeit the rest of the document:
                    // keep everything merged so far and give up only after three misses in a row.
                    if (++consecutiveFailures >= 3) {
                        sha1?.let { storeFor?.save(layer, it) }
                        signal("failed", targets.size, clock() - started)
                        // A failed build with no recognized pages caches nothing.
                        val partial = layer.takeIf { it.pages.isNotEmpty() }
                        finish(key, token, partial, OcrStatus.Failed)
                        return partial
                    }
                }
                // With checkpointEvery 6 and 14 targets, saves happen after pages 6 and 12; the
                // last batch is covered by the save after the loop.
                if ((i + 1) % checkpointEvery == 0 && (i + 1) < targets.size) {
                    sha1?.let { storeFor?.save(layer, it) }
                    publish(key, token, layer, OcrStatus.Recognizing(i + 1, targets.size))
                }
            }
            sha1?.let { storeFor?.save(layer, it) }
            signal("ok", recognized, clock() - started)
            finish(key, token, layer, OcrStatus.Ready)
            return layer
        } catch (e: CancellationException) {
            // Progress is saved on cancellation, then the status drops to Unknown without
            // notifying, so a later start resumes from the saved pages.
            sha1?.let { storeFor?.save(layer, it) }
            signal("cancelled", recognized, clock() - started)
            finish(key, token, null, OcrStatus.Unknown, notify = false)
            throw e
        } catch (e: Exception) {
            // A store or source error ends the build as Failed, keeping any recognized pages.
            finish(key, token, layer.takeIf { it.pages.isNotEmpty() }, OcrStatus.Failed)
            throw e
        }
    }

    private fun publish(key: String, token: Any, layer: OcrTextLayer, status: OcrStatus) {
        synchronized(lock) {
            if (inFlight[key]?.token != token) return
            store(key, layer); statuses[key] = status
        }
        notify.invoke(key, status)
    }

    internal fun finish(key: String, token: Any, layer: OcrTextLayer?, status: OcrStatus, notify: Boolean = true) {
        synchronized(lock) {
            if (inFlight[key]?.token != token) return
            inFlight.remove(key)
            if (layer != null) store(key, layer) else entries.remove(key)
            statuses[key] = status
        }
        if (notify) this.notify.invoke(key, status)
    }

    private fun store(key: String, layer: OcrTextLayer) {
        entries.remove(key)
        entries[key] = layer
        // Evicted keys also lose their status, so status() reports Unknown for them.
        while (entries.size > MAX_ENTRIES) { val eldest = entries.keys.first(); entries.remove(eldest); statuses.remove(eldest) }
    }

    private fun touch(key: String) { entries.remove(key)?.let { entries[key] = it } }

    private class Build(val job: kotlinx.coroutines.Deferred<OcrTextLayer?>, val token: Any)

    companion object {
        private const val MAX_ENTRIES = 3
    }
}
