package com.bradania.zotero.reading

import android.util.Log
import android.util.LruCache
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.util.AtomicFiles
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ReadingAstCache {
    // Numbered `<key>.<n>.json` siblings, oldest first.
    internal fun staleSiblings(dir: File, key: String): List<Pair<Int, File>> =
        dir.listFiles().orEmpty().mapNotNull { f ->
            if (!f.name.startsWith("$key.") || !f.name.endsWith(".json")) return@mapNotNull null
            // Only an integer between the key prefix and ".json" counts as a version, so
            // "key.json" or "key.tmp.json" are skipped.
            val version = f.name.removePrefix("$key.").removeSuffix(".json").toIntOrNull()
                ?: return@mapNotNull null
            Pair(version, f)
        }.sortedBy { it.first }

    internal suspend fun stampPages(dir: File, key: String): StampPages? = withContext(Dispatchers.IO) {
        // A missing, unreadable or unparsable stamp-pages file yields null rather than an error.
        runCatching {
            File(File(dir, "reading-ast"), "$key.stamp-pages")
                .takeIf { it.isFile }
                ?.readBytes()
                ?.let { StampPages.parse(it) }
        }.getOrNull()
    }

    // A stale AST is only reused when the PDF carries reading ink.
    internal suspend fun keepStale(pdfFile: File, dir: File, key: String): ByteArray? {
        // Without reading ink no stale AST is returned, even when siblings exist.
        if (!withContext(Dispatchers.IO) { StaleStructureTables.hasReadingInk(pdfFile) }) return null
        val siblings = withContext(Dispatchers.IO) {
            runCatching { staleSiblings(dir, key) }.getOrDefault(emptyList())
        }
        // Siblings are sorted ascending, so the last one is the highest-numbered version, e.g.
        // "k.3.json" over "k.1.json".
        val file = siblings.lastOrNull()?.second ?: return null
        return withContext(Dispatchers.IO) { file.readBytes() }
    }

    internal suspend fun astJson(file: File, built: ByteArray, stampPages: StampPages?) {
        withContext(Dispatchers.IO) {
            stampPages?.let { pages ->
                runCatching { store(stampPagesFile(file), pages.json()) }
                    .onFailure { Log.w("ReadingAst", "stamp pages not stored: ${it.message}") }
            }
            // Stamp pages are written first and their failure only logs; the AST store and prune
            // still run.
            runCatching {
                store(file, built)
                // Pruning runs only after a successful store, and any failure in either is logged,
                // not thrown.
                prune(file.parentFile)
            }.onFailure { Log.w("ReadingAst", "store failed: ${it.message}") }
        }
    }

    private const val TAG = "ReadingAst"

    /** In-memory copies of the most recently built or accepted ASTs. */
    private const val MEMORY_ENTRIES = 3

    private val memory = LruCache<String, ByteArray>(MEMORY_ENTRIES)

    /** Upper bound on AST files kept on disk. */
    private const val MAX_FILES = 60

    private val locks = HashMap<String, Mutex>()

    const val VERSION = 39

    const val DIR = "reading-ast"

    /** Suffix of the sibling file holding the persisted stamp page set. */
    const val STAMP_PAGES_SUFFIX = ".stamp-pages"

    /** How that set was computed. Bump to invalidate stamp-pages files on the device. */
    const val STAMP_PAGES_RULE = 1

    /**
     * Persisted stamp-pass bookkeeping: which page indices the stamp-like-image test matched,
     * and how many pages were analyzed.
     */
    class StampPages(val pages: Set<Int>, val scanned: Int) {
        internal fun json(): ByteArray = JSONObject()
            .put("rule", STAMP_PAGES_RULE)
            .put("pages", JSONArray(pages.sorted()))
            .put("scanned", scanned)
            .toString()
            .toByteArray(Charsets.UTF_8)

        companion object {
            internal fun parse(bytes: ByteArray): StampPages? = try {
                val json = JSONObject(String(bytes, Charsets.UTF_8))
                // A rule mismatch or missing "scanned" gives null, so files from an older
                // STAMP_PAGES_RULE read as not persisted.
                if (json.optInt("rule", -1) != STAMP_PAGES_RULE || !json.has("scanned")) {
                    null
                } else {
                    val pages = json.getJSONArray("pages")
                    StampPages(HashSet<Int>().apply { repeat(pages.length()) { add(pages.getInt(it)) } }, json.getInt("scanned"))
                }
            } catch (_: Throwable) {
                null
            }
        }
    }

    /** The stamp-pages artifact beside an AST file. */
    private fun stampPagesFile(ast: File): File =
        File(ast.path.removeSuffix(".json") + ".stamp-pages")

    /**
     * Cache key for a PDF: the sanitized file id (at most 120 chars), the file's size and
     * modification time, and the cache version. Null when there is no readable file.
     */
    fun key(fileId: String, pdfFile: File?): String? {
        if (pdfFile == null || !pdfFile.isFile) return null
        // Characters outside letters, digits, dot, underscore and dash become "_" so the key is
        // usable as a file name; ids sharing a sanitized 120-char prefix also share size and mtime
        // only by chance.
        val safeId = fileId.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120)
        // Size and modification time are part of the key, so a changed PDF misses the old entry
        // rather than reading a stale AST.
        return "$safeId-${pdfFile.length()}-${pdfFile.lastModified()}-e12-v$VERSION"
    }

    /**
     * Loads the complete AST bytes for `doc`: memory, then disk, else a single coroutine builds
     * the AST, publishes it to memory, and writes the disk entry.
     */
    suspend fun astJson(
        doc: OpenPdfDocument,
        fileId: String,
        pdfFile: File?,
        cacheDir: File?,
        onPreview: (suspend (ByteArray) -> Unit)? = null,
    ): ByteArray? {
        // Without a readable PDF file there is no key, so the AST is built every time and neither
        // memory nor disk is touched.
        val key = key(fileId, pdfFile) ?: return build(doc, fileId, onPreview)
        synchronized(memory) { memory[key] }?.let {
            Log.i(TAG, "memory hit $key")
            return it
        }
        // One mutex per key, kept for the process lifetime, serializes builds of the same PDF
        // while different PDFs build in parallel.
        val mutex = synchronized(locks) { locks.getOrPut(key) { Mutex() } }
        return mutex.withLock {
            // Re-checked under the lock because another caller may have built and published this
            // key while this one waited on the mutex, so only the first waiter builds.
            synchronized(memory) { memory[key] }?.let { return@withLock it }
            val file = cacheDir?.let { File(File(it, DIR), "$key.json") }
            val stored = file?.let { f -> withContext(Dispatchers.IO) { if (f.isFile) f.readBytes() else null } }
            // An empty file counts as a miss and falls through to a rebuild instead of returning
            // zero bytes as an AST.
            stored?.takeIf { it.isNotEmpty() }?.let {
                Log.i(TAG, "disk hit $key (${it.size} bytes)")
                synchronized(memory) { memory.put(key, it) }
                return@withLock it
            }
            // Before rebuilding, give older-version entries of the same PDF a chance to be kept.
            if (file != null && pdfFile != null) keepStale(file.parentFile, key, pdfFile)
            var stampPages: StampPages? = null
            val bytes = if (file == null) {
                build(doc, fileId, onPreview)
            } else {
                // Stamp pages are collected only when a disk entry will be written, since they are
                // persisted beside that file and nowhere else.
                build(doc, fileId, onPreview, onStampPages = { stampPages = it })
            }
            synchronized(memory) { memory.put(key, bytes) }
            if (file != null) try {
                withContext(Dispatchers.IO) {
                    store(file, bytes)
                    // Written after the AST so a stamp-pages file does not sit alone beside a missing
                    // AST; if no callback fired, no sibling is written.
                    stampPages?.let { store(stampPagesFile(file), it.json()) }
                    prune(file.parentFile)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "store failed: ${e.javaClass.simpleName}")
            }
            bytes
        }
    }

    private suspend fun build(
        doc: OpenPdfDocument,
        fileId: String,
        onPreview: (suspend (ByteArray) -> Unit)?,
        onStampPages: ((StampPages) -> Unit)? = null,
    ): ByteArray {
        val start = System.currentTimeMillis()
        val bytes = AstExtractor.buildAstJson(doc, fileId, onPreview, onStampPages)
        Log.i(TAG, "built $fileId in ${System.currentTimeMillis() - start} ms (${bytes.size} bytes)")
        return bytes
    }

    /** Entries for the same PDF written by other cache versions, as (version, file) pairs. */
    @JvmName("staleSiblingsOfVersions")
    internal fun staleSiblings(dir: File?, key: String): List<Pair<Int, File>> {
        // Only keys ending in the current version suffix have siblings to look for; any other key
        // yields an empty list.
        val stem = key.removeSuffix("-e12-v$VERSION")
        if (stem == key) return emptyList()
        // Matches the same id, size and modification time under any e-number and version, e.g.
        // "a-10-5-e11-v38.json" gives version 38.
        val pattern = Regex("^" + Regex.escape(stem) + "-e\\d+-v(\\d+)\\.json$")
        return dir?.listFiles()?.mapNotNull { f ->
            if (!f.isFile || f.name == "$key.json") return@mapNotNull null
            val version = pattern.find(f.name)?.groupValues?.get(1)?.toIntOrNull() ?: return@mapNotNull null
            version to f
        }?.sortedBy { it.first } ?: emptyList()
    }

    private suspend fun keepStale(dir: File?, key: String, pdfFile: File) {
        val siblings = withContext(Dispatchers.IO) { staleSiblings(dir, key) }
        if (siblings.isEmpty()) return
        if (!withContext(Dispatchers.IO) { pdfFile.isFile }) return
        for ((version, file) in siblings) {
            try {
                val bytes = withContext(Dispatchers.IO) { file.readBytes() }
                StaleStructureTables.keepIfInked(pdfFile, bytes, version, file.lastModified().toDouble())?.let {
                    Log.i(TAG, "stale v$version kept as ${it.name}")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.w(TAG, "stale v$version not kept: ${e.javaClass.simpleName}")
            }
        }
    }

    private fun store(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        // If the atomic write reports failure, it falls back to a plain write under the file's
        // lock.
        if (!AtomicFiles.write(file, bytes)) {
            AtomicFiles.locked(file) { file.writeBytes(bytes) }
        }
    }

    fun sizeBytes(cacheDir: File): Long =
        File(cacheDir, DIR).listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L

    fun clear(cacheDir: File) {
        synchronized(memory) { memory.evictAll() }
        File(cacheDir, DIR).listFiles()?.forEach { if (it.isFile) it.delete() }
    }

    /** Keeps at most [MAX_FILES] AST files, deleting the oldest along with their stamp-pages files. */
    private fun prune(dir: File?) {
        dir ?: return
        val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".json") } ?: return
        if (files.size <= MAX_FILES) return
        // Oldest by modification time go first, e.g. 63 files deletes the 3 oldest; stamp-pages
        // files are not counted toward MAX_FILES.
        for (f in files.sortedBy { it.lastModified() }.take(files.size - MAX_FILES)) {
            f.delete()
            stampPagesFile(f).delete() // the artifact dies with its AST
        }
    }

    /**
     * The persisted stamp pages for a file. Null when nothing is persisted yet or when no
     * cache dir exists.
     */
    suspend fun stampPages(fileId: String, pdfFile: File?, cacheDir: File?): StampPages? {
        val key = key(fileId, pdfFile) ?: return null
        val dir = cacheDir ?: return null
        return withContext(Dispatchers.IO) {
            val f = stampPagesFile(File(File(dir, DIR), "$key.json"))
            if (f.isFile) StampPages.parse(f.readBytes()) else null
        }
    }
}
