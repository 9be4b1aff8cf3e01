package com.bradania.zotero.pdf

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Caches the [OwnPdfShapeClassifier] verdict per downloaded file, so a PDF's
 * shape is read once in a single native pass rather than on every open.
 *
 * The shape is cached against a file *stamp* (byte size + modification time).
 * When the stamp changes the entry is discarded and the file re-read, keeping
 * the cache correct across an attachment replacement without ever serving a
 * stale shape.
 *
 * Process-scoped: one entry per attachment.
 */
internal object OwnPdfShapeCache {

    /** fileId -> (stamp, shape) ; the shape is non-null (unreadable PDFs are never cached). */
    private val shapes = ConcurrentHashMap<String, Pair<String, OwnPdfShape>>()

    /** fileId -> in-flight resolution, so concurrent callers share one pass instead of each re-reading the file. */
    private val reading = ConcurrentHashMap<String, CompletableDeferred<OwnPdfShape?>>()

    /** The cached shape for [fileId], or null if it was never resolved for this process. */
    fun shape(fileId: String): OwnPdfShape? = shapes[fileId]?.second

    /**
     * Resolves the [OwnPdfShape] of [file] under [fileId], reading it once
     * off the main thread on a cache miss. An unreadable PDF (wrong password,
     * corrupt) resolves to null and is not cached. A stamp mismatch rebuilds
     * the entry.
     */
    suspend fun resolve(fileId: String, file: File): OwnPdfShape? {
        // The stamp is taken before the read, so if the file changes mid-read, the stored stamp is
        // the older one and the next call reads the file again.
        val stamp = stamp(file)
        val cached = shapes[fileId]
        if (cached != null && cached.first == stamp) return cached.second

        val deferred = CompletableDeferred<OwnPdfShape?>()
        // putIfAbsent is atomic, so exactly one caller per fileId becomes the owner and does the
        // native pass.
        val owner = reading.putIfAbsent(fileId, deferred)
        // A waiter gets the owner's result as is, including null for an unreadable file, without
        // retrying.
        if (owner != null) return owner.await() // someone else is already reading this file
        var result: OwnPdfShape? = null
        try {
            result = withContext(Dispatchers.Default) {
                try {
                    val doc = PdfiumEngine.open(file)
                    try {
                        OwnPdfShapeClassifier.classify(doc)
                    } finally {
                        // Closed even when classify throws, so a failed read does not keep the
                        // native document open.
                        doc.close()
                    }
                } catch (c: CancellationException) {
                    // Rethrown so that cancellation is not reported as an unreadable PDF.
                    throw c
                } catch (e: Throwable) {
                    null // unreadable PDF
                }
            }
            result?.let { shapes[fileId] = stamp to it }
        } finally {
            // Removed before completing, so a caller arriving afterwards that misses the cache
            // starts its own read instead of joining a finished one.
            reading.remove(fileId, deferred)
            deferred.complete(result) // also resumes waiters a cancellation rethrows past
        }
        return result
    }

    /**
     * The entry stamp: byte size + modification time, both O(1) to read.
     */
    fun stamp(file: File): String = "${file.length()}:${file.lastModified()}"

    fun forgetForTests() {
        shapes.clear()
        reading.clear()
    }
}
