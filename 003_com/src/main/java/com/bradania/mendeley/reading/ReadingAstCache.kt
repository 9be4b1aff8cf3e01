package com.bradania.mendeley.reading

import android.util.Log
import android.util.LruCache
import com.bradania.mendeley.pdf.OpenPdfDocument
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * On-disk cache of the AST JSON, keyed as
 * `{fileId}-{pdfLength}-{pdfLastModified}-e12-v7`, so a changed PDF misses
 * the cache and is re-extracted.
 */
object ReadingAstCache {
    const val VERSION = 7
    const val DIR = "reading-ast"
    private const val TAG = "ReadingAst"

    // Most cache files kept on disk; the oldest beyond this are pruned.
    private const val MAX_FILES = 60

    // In-process LRU in front of the disk cache. Keeping the last few payloads
    // as raw bytes lets re-opens skip the disk read entirely.
    private const val MEMORY_ENTRIES = 3
    private val memory = LruCache<String, ByteArray>(MEMORY_ENTRIES)
    // Per-key lock so concurrent first-builds for the same key don't both extract.
    private val locks = HashMap<String, Mutex>()

    /**
     * Stamp-pass bookkeeping: which page indices the stamp-like-image test matched, and how many
     * pages were analyzed.
     */
    class StampPages(val pages: Set<Int>, val scanned: Int)

    fun key(fileId: String, pdfFile: File?): String? {
        val f = pdfFile?.takeIf { it.isFile } ?: return null
        // Characters outside [A-Za-z0-9._-] become "_" and the id is cut to 120 chars, so "a/b c"
        // maps to "a_b_c"; distinct ids can collide.
        val safe = fileId.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120)
        return "$safe-${f.length()}-${f.lastModified()}-e12-v$VERSION"
    }

    /**
     * In-memory → disk cache → build (and write both) the AST JSON.
     */
    suspend fun astJson(
        doc: OpenPdfDocument,
        fileId: String,
        pdfFile: File?,
        cacheDir: File?,
        onPreview: (suspend (ByteArray) -> Unit)? = null,
    ): ByteArray {
        // With no readable PDF file there is no key, so every call extracts again and nothing is
        // cached.
        val key = key(fileId, pdfFile) ?: return build(doc, fileId, onPreview)

        // Fast path: a re-open of the file we just rendered.
        synchronized(memory) { memory.get(key) }?.let {
            Log.i(TAG, "memory hit $key"); return it
        }

        // One Mutex per key, created on first use; entries are never removed from the map, so it
        // grows by one for each distinct key seen.
        val lock = synchronized(locks) { locks.getOrPut(key) { Mutex() } }
        return lock.withLock {
            // Checked again under the lock: another caller holding this key's lock may have built
            // and stored the payload while this one waited, so it is reused without reading the
            // disk or extracting again.
            synchronized(memory) { memory.get(key) }?.let { return it }

            val jsonFile = cacheDir?.let { File(File(it, DIR), "$key.json") }
            jsonFile?.let { f ->
                withContext(Dispatchers.IO) {
                    runCatching { if (f.isFile) f.readBytes() else null }.getOrNull()
                }
            }?.let {
                // An empty file is treated as a miss and rebuilt instead of being returned as the
                // payload.
                if (it.isNotEmpty()) {
                    Log.i(TAG, "disk hit $key (${it.size} bytes)")
                    synchronized(memory) { memory.put(key, it) }
                    return@withLock it
                }
            }

            val built = build(doc, fileId, onPreview)
            synchronized(memory) { memory.put(key, built) }
            if (jsonFile != null) {
                withContext(Dispatchers.IO) {
                    runCatching {
                        jsonFile.parentFile?.mkdirs()
                        // Writes go to a sibling .tmp file first and are then renamed, so a reader
                        // never sees a half-written .json; if the rename fails, the target is
                        // overwritten directly.
                        val tmp = File(jsonFile.path + ".tmp")
                        tmp.writeBytes(built)
                        if (!tmp.renameTo(jsonFile)) jsonFile.writeBytes(built)
                        prune(jsonFile.parentFile)
                    }.onFailure { Log.w(TAG, "store failed: ${it.message}") }
                }
            }
            built
        }
    }

    private suspend fun build(
        doc: OpenPdfDocument,
        fileId: String,
        onPreview: (suspend (ByteArray) -> Unit)?,
    ): ByteArray = run {
        val t0 = System.currentTimeMillis()
        val b = AstExtractor.buildAstJson(doc, fileId, onPreview)
        Log.i(TAG, "built $fileId in ${System.currentTimeMillis() - t0} ms (${b.size} bytes)")
        b
    }

    /** Keep only the [MAX_FILES] most recent cache entries. */
    private fun prune(dir: File?) {
        val files = dir?.listFiles { f -> f.isFile && f.name.endsWith(".json") } ?: return
        if (files.size <= MAX_FILES) return
        // With 63 files, the 3 with the oldest modification times are deleted.
        files.sortedBy { it.lastModified() }.take(files.size - MAX_FILES).forEach { it.delete() }
    }
}
